/*
 * Opens byte payloads from Flutter in other apps. Audio and video types that arrive with bytes are
 * passed to SecurePlayback. Other supported types are written on a background thread into a cache
 * subdirectory, shared through a FileProvider URI with a read grant, and opened with a chooser. A
 * generation counter, raised by every clear, lets main-thread callbacks see that their request was
 * superseded. clear also revokes the grant and deletes the cached files, and it runs at
 * construction and again five minutes after each viewer launch.
 */
package com.alnolia.zelychat

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class DocumentFiles(private val activity: MainActivity) {
    /**
     * Callbacks are posted here because results and startActivity are handled on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so file writes run one at a time in submission order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val directory = File(activity.cacheDir, "native-view")
    private val playback = SecurePlayback(activity)
    /**
     * A MIME type missing from this map is rejected as unsupported.
     */
    private val extensions = mapOf(
        "application/pdf" to ".pdf",
        "text/plain" to ".txt",
        "text/csv" to ".csv",
        "application/zip" to ".zip",
        "application/msword" to ".doc",
        "application/vnd.ms-excel" to ".xls",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document" to ".docx",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" to ".xlsx",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation" to ".pptx",
        "video/mp4" to ".mp4",
        "video/webm" to ".webm",
        "video/quicktime" to ".mov",
        "audio/webm" to ".webm",
        "audio/ogg" to ".ogg",
        "audio/mpeg" to ".mp3",
        "audio/mp4" to ".m4a",
        "audio/aac" to ".aac",
        "audio/wav" to ".wav",
    )
    /**
     * Request whose file is being prepared; cleared before success so a later clear does not
     * answer it a second time with cancelled.
     */
    private var pending: MethodChannel.Result? = null
    /**
     * URI last granted to a viewer, revoked by clear.
     */
    private var uri: Uri? = null
    private var deadline: Runnable? = null
    /**
     * Raised by every clear; a background job compares it with its captured value before using its
     * file.
     */
    private var generation = 0

    init {
        // Removes files left in the directory by an earlier run.
        clear()
    }

    fun stopPlayback() = playback.clear()
    fun playbackState(id: String?) = playback.snapshot(id)

    fun open(bytes: ByteArray?, mime: String?, result: MethodChannel.Result,
             waitForEnd: Boolean = false, playbackId: String? = null) {
        // mime!! cannot fail, because a null mime is never in the set.
        if (bytes != null && mime in setOf("audio/mp4", "audio/mpeg", "audio/ogg", "audio/webm", "audio/wav", "video/mp4", "video/webm", "video/quicktime")) {
            playback.open(bytes, mime!!, result, waitForEnd, playbackId)
            return
        }
        // waitForEnd only applies to playback, so a non-media request that sets it is refused.
        if (waitForEnd) { result.error("invalid", "Playback media required", null); return }
        if (pending != null) { result.error("busy", "Document already opening", null); return }
        val extension = extensions[mime]
        // Non-video types are limited to 16 MiB (16,777,216 bytes). Empty, oversized or unmapped
        // input is refused before any state changes.
        val limit = if (mime?.startsWith("video/") == true) 10 * 1024 * 1024 else 16 * 1024 * 1024
        if (bytes == null || bytes.isEmpty() || bytes.size > limit || extension == null) {
            result.error("invalid", "Unsupported document", null)
            return
        }
        // Revokes the previous grant, deletes older files and raises the generation, so any older
        // job still running discards its output.
        clear()
        pending = result
        val captured = generation
        executor.execute {
            var target: File? = null
            try {
                // Fails unless the directory resolves directly under cacheDir; the catch below
                // then reports unavailable.
                require(directory.canonicalFile.parentFile == activity.cacheDir.canonicalFile)
                directory.mkdirs()
                val file = File(directory, UUID.randomUUID().toString() + extension)
                target = file
                file.writeBytes(bytes)
                handler.post {
                    // If clear ran in the meantime, it has already answered cancelled, so the new
                    // file is only deleted.
                    if (captured != generation || pending != result) { file.delete(); return@post }
                    try {
                        // The authority must match a FileProvider configured for this directory,
                        // otherwise getUriForFile throws and the catch reports unavailable.
                        val grant = FileProvider.getUriForFile(activity, activity.packageName + ".native.documents", file)
                        val intent = Intent(Intent.ACTION_VIEW)
                            .setDataAndType(grant, mime)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        // Putting the URI in clipData as well lets the read grant travel with the
                        // intent through the chooser.
                        intent.clipData = ClipData.newRawUri("Document ZeChat", grant)
                        if (intent.resolveActivity(activity.packageManager) == null) {
                            pending = null; clear(); result.error("no_viewer", "No compatible viewer", null); return@post
                        }
                        uri = grant
                        activity.startActivity(Intent.createChooser(intent, "Ouvrir le document"))
                        pending = null
                        deadline = Runnable { clear() }
                        // The viewer can read the file for 300,000 ms, which is five minutes,
                        // before clear revokes the grant and deletes it.
                        handler.postDelayed(deadline!!, 300_000)
                        result.success(true)
                    } catch (_: Exception) { pending = null; clear(); result.error("unavailable", "Viewer unavailable", null) }
                }
            } catch (_: Exception) {
                // Runs on the background thread; the failure is reported only if this request is
                // still the current one.
                target?.delete()
                handler.post { if (captured == generation && pending == result) {
                    pending = null; clear(); result.error("unavailable", "Document unavailable", null)
                } }
            }
        }
    }

    /**
     * Stops playback, answers any pending request with cancelled, cancels the deadline, revokes
     * the grant and empties the directory.
     */
    fun clear() {
        playback.clear()
        generation++
        pending?.error("cancelled", "Document access closed", null)
        pending = null
        deadline?.let(handler::removeCallbacks)
        deadline = null
        uri?.let { activity.revokeUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        uri = null
        if (directory.canonicalFile.parentFile == activity.cacheDir.canonicalFile) directory.listFiles()?.forEach {
            // Entries whose canonical path leads outside the directory are skipped, not deleted.
            if (it.canonicalFile.parentFile == directory.canonicalFile) it.delete()
        }
    }

    /**
     * A write still queued can finish after shutdown, but its post sees a changed generation and
     * deletes the file.
     */
    fun dispose() { clear(); playback.dispose(); executor.shutdown() }
}
