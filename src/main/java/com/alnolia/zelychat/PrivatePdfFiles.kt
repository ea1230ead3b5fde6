/*
 * Writes PDF bytes received over a Flutter method channel into a private cache subdirectory, opens
 * them with PdfRenderer and renders single pages to PNG on request. All file and renderer work
 * runs on one single-thread executor, so the single open session is only touched there, while
 * replies are posted back to the main thread. The volatile epoch, bumped by background and
 * dispose, lets queued work spot that it is stale and answer with an error. foreground starts
 * false, so resume must be called before open or page can succeed.
 */
package com.alnolia.zelychat

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Executors

class PrivatePdfFiles(private val activity: Activity) {
  /**
   * Holds the one open document; closeSession closes its renderer and descriptor and deletes its
   * file together.
   */
  private data class Session(
    val id: String,
    val file: File,
    val descriptor: ParcelFileDescriptor,
    val renderer: PdfRenderer,
  )
  private val root = activity.cacheDir.canonicalFile
  private val directory = File(root, "private-backup-pdf")
  private val worker = Executors.newSingleThreadExecutor()
  private val handler = Handler(Looper.getMainLooper())
  @Volatile private var foreground = false
  @Volatile private var disposed = false
  @Volatile private var epoch = 0
  private var session: Session? = null
  init {
    // Remove PDFs left behind by an earlier run.
    worker.execute {
      // The subdirectory is built from a canonical root, so this fails if it is a symlink; each
      // file must also match its canonical path before deletion.
      if (directory.canonicalFile == directory && directory.isDirectory) {
        directory.listFiles()?.filter {
          it.name.matches(Regex("[a-f0-9]{32}\\.pdf")) &&
            it.canonicalFile.parentFile == directory &&
            it.canonicalFile == it.absoluteFile
        }?.forEach { it.delete() }
      }
    }
  }

  // True while the request started at the given epoch may still deliver results.
  private fun current(captured: Int): Boolean =
    !disposed && foreground && epoch == captured && !activity.isFinishing && !activity.isDestroyed

  /**
   * Runs only on the worker. The field is cleared first, so later tasks see no session even if a
   * close throws.
   */
  private fun closeSession() {
    val previous = session
    session = null
    try { previous?.renderer?.close() } catch (_: Exception) {}
    try { previous?.descriptor?.close() } catch (_: Exception) {}
    if (previous?.file?.canonicalFile?.parentFile == directory) previous?.file?.delete()
  }

  /**
   * Replies are posted because MethodChannel results are answered on the main thread.
   */
  private fun failure(result: MethodChannel.Result): Boolean = handler.post {
    result.error("private_pdf_unavailable", "Private PDF unavailable", null)
  }

  fun resume() { if (!disposed) foreground = true }

  fun background() {
    foreground = false
    // Bumping the epoch makes every request captured earlier fail current(), both in the worker
    // and when its reply is posted.
    epoch++
    if (!disposed) worker.execute { closeSession() }
  }

  fun open(id: String?, bytes: ByteArray?, result: MethodChannel.Result) {
    if (id == null || !id.matches(Regex("[a-f0-9]{32}")) ||
      !PrivatePdfPolicy.accepts(bytes) || !current(epoch)
    ) {
      result.error("invalid", "Private PDF unavailable", null)
      return
    }
    val captured = epoch
    // The copy lets the caller reuse its array; the copy is zeroed in finally whether or not
    // opening succeeds.
    val input = bytes!!.copyOf()
    worker.execute {
      var pending: File? = null
      var pendingDescriptor: ParcelFileDescriptor? = null
      var pendingRenderer: PdfRenderer? = null
      try {
        check(current(captured))
        // Opening always replaces any previous document, even one with a different id.
        closeSession()
        check(directory.canonicalFile == directory && directory.parentFile == root)
        check(directory.isDirectory || directory.mkdir())
        val file = File(directory, "$id.pdf")
        pending = file
        check(file.canonicalFile == file && !file.exists())
        file.writeBytes(input)
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        pendingDescriptor = descriptor
        val renderer = PdfRenderer(descriptor)
        pendingRenderer = renderer
        check(renderer.pageCount in 1..PrivatePdfPolicy.MAX_PAGES)
        // Checked again after the slow write and parse, so a background call during that time
        // makes the new file get deleted by finally.
        check(current(captured))
        session = Session(id, file, descriptor, renderer)
        // Ownership passes to the session here, so finally no longer closes or deletes these.
        pending = null
        pendingDescriptor = null
        pendingRenderer = null
        val count = renderer.pageCount
        handler.post {
          // A late staleness check only changes the reply; the session stays open until
          // background, close or dispose closes it.
          if (current(captured)) result.success(mapOf("id" to id, "pages" to count))
          else result.error("closed", "Private PDF closed", null)
        }
      } catch (_: Exception) {
        failure(result)
      } finally {
        input.fill(0)
        try { pendingRenderer?.close() } catch (_: Exception) {}
        try { pendingDescriptor?.close() } catch (_: Exception) {}
        pending?.let { if (it.canonicalFile.parentFile == directory && it.canonicalFile == it.absoluteFile) it.delete() }
      }
    }
  }

  fun page(id: String?, index: Int?, result: MethodChannel.Result) {
    val captured = epoch
    if (!current(captured) || id == null || index == null) {
      result.error("closed", "Private PDF closed", null); return
    }
    worker.execute {
      var bitmap: Bitmap? = null
      try {
        val current = session
        // The id must match the open session, so a page request for an older document fails.
        check(current(captured) && current != null && current.id == id)
        check(index in 0 until current.renderer.pageCount)
        val png = current.renderer.openPage(index).use { page ->
          val size = PrivatePdfPolicy.rasterSize(page.width, page.height)
          bitmap = Bitmap.createBitmap(size.first, size.second, Bitmap.Config.ARGB_8888)
          bitmap!!.eraseColor(Color.WHITE)
          // Pages are drawn onto white because PDF pages can be transparent.
          page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
          ByteArrayOutputStream().use { buffer ->
            check(bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, buffer))
            buffer.toByteArray()
          }
        }
        check(png.size in 1..PrivatePdfPolicy.MAX_PNG_BYTES)
        handler.post {
          if (current(captured)) result.success(mapOf("id" to id, "page" to index, "png" to png))
          else result.error("closed", "Private PDF closed", null)
          // The PNG buffer is zeroed after it has been handed to the reply.
          png.fill(0)
        }
      } catch (_: Exception) {
        failure(result)
      } finally {
        // Runs on success and failure alike, so no bitmap outlives its request.
        bitmap?.recycle()
      }
    }
  }

  fun close(id: String?, result: MethodChannel.Result) {
    if (disposed || id == null || !id.matches(Regex("[a-f0-9]{32}"))) {
      // Invalid ids and disposed state still reply success, so closing never reports an error.
      result.success(null); return
    }
    worker.execute { if (session?.id == id) closeSession(); handler.post { result.success(null) } }
  }

  fun dispose() {
    if (disposed) return
    // Flags are set before queuing, so tasks already queued fail their checks; shutdown still lets
    // the queued closeSession run.
    foreground = false; epoch++; disposed = true
    worker.execute { closeSession() }
    worker.shutdown()
  }
}
