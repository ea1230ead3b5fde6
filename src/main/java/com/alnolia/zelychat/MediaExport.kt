/*
 * Exports one media file chosen by the caller to a destination the user picks through the system's
 * create-document picker. choose validates the request and launches the picker, activityResult
 * turns the picked content Uri into a random ticket, and write copies the bytes to that Uri on a
 * single background thread, then replies on the main thread. The fields operation, ticket, uri,
 * mime, picker and writer describe the one export in progress, and generation marks which
 * background write is still current. Calls must come in the order choose, activityResult, then
 * write once, while cancel or dispose can interrupt at any point.
 */
package com.alnolia.zelychat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import java.util.UUID
import java.util.concurrent.Executors

class MediaExport(private val activity: MainActivity) {
    private val requestCode = 4784
    private val handler = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Each chunk write holds this lock while it checks generation, and cancel bumps generation
     * under the same lock, so after cancel returns no further chunk of an older write begins.
     */
    private val guard = Any()
    // Bumped on every new export or cancel so stale background writes stop and are discarded.
    @Volatile private var generation = 0
    /**
     * Owner id of the current export, which write and cancel(owner) compare against.
     */
    private var operation: String? = null
    private var picker: MethodChannel.Result? = null
    private var writer: MethodChannel.Result? = null
    /**
     * Stays true from the picker launch until activityResult; together with ticket and writer it
     * makes choose refuse a second export.
     */
    private var pickerOutstanding = false
    private var ticket: String? = null
    private var uri: Uri? = null
    private var mime: String? = null
    private val types = setOf("image/jpeg", "image/png", "image/gif", "image/webp", "video/mp4", "video/webm", "video/quicktime", "audio/mp4", "audio/mpeg", "audio/ogg", "audio/webm", "audio/wav", "audio/aac", "application/pdf", "text/plain", "text/csv", "application/zip", "application/vnd.ms-excel", "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/vnd.openxmlformats-officedocument.presentationml.presentation")
    fun choose(owner: String?, type: String?, name: String?, result: MethodChannel.Result) {
        if (pickerOutstanding || ticket != null || writer != null) { result.error("busy", "Export active", null); return }
        // The pattern accepts any 36 characters drawn from lowercase hex digits and hyphens, so a
        // lowercase UUID string passes.
        if (owner == null || !Regex("^[0-9a-f-]{36}$").matches(owner) || type !in types || name.isNullOrBlank() || name.length > 240) { result.error("invalid", "Invalid media metadata", null); return }
        generation += 1; operation = owner; picker = result; mime = type; pickerOutstanding = true
        // Control characters, slashes and backslashes each become an underscore, then the title is
        // cut to 120 characters; for example "a/b.jpg" becomes "a_b.jpg".
        val safe = name.replace(Regex("[\\x00-\\x1f\\x7f/\\\\]"), "_").take(120)
        try { activity.startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type).putExtra(Intent.EXTRA_TITLE, safe), requestCode) } catch (_: Exception) { pickerOutstanding = false; picker = null; mime = null; result.error("unavailable", "No destination picker", null) }
    }
    fun activityResult(code: Int, status: Int, data: Intent?): Boolean {
        if (code != requestCode) return false
        pickerOutstanding = false
        val reply = picker; picker = null
        val selected = if (status == Activity.RESULT_OK) data?.data else null
        // No caller is waiting, because the picker was cancelled while open, so the document the
        // user just created is deleted.
        if (reply == null) { if (selected != null) removeEmpty(selected); return true }
        // The user backed out, so the caller gets null and no ticket is issued.
        if (selected == null) { mime = null; reply.success(null); return true }
        if (selected.scheme != "content") { mime = null; reply.error("invalid", "Invalid destination", null); return true }
        uri = selected; ticket = UUID.randomUUID().toString(); reply.success(ticket); return true
    }
    fun write(owner: String?, id: String?, bytes: ByteArray?, result: MethodChannel.Result) {
        // The size cap is 10 MiB for video types and 16 MiB for everything else, so a 12 MiB video
        // is rejected while a 12 MiB image passes.
        val target = uri; val max = if (mime?.startsWith("video/") == true) 10 else 16
        if (owner == null || owner != operation || id == null || id != ticket || target == null || writer != null || bytes == null || bytes.isEmpty() || bytes.size > max * 1024 * 1024) { result.error("invalid", "Invalid export", null); return }
        val captured = generation
        writer = result
        executor.execute {
            var saved = false
            try {
                // Mode "wt" truncates whatever the destination already held before writing.
                val opened = activity.contentResolver.openOutputStream(target, "wt")
                if (opened != null) opened.use { output ->
                    for (start in bytes.indices step 65536) {
                        synchronized(guard) {
                            // If cancel or a new choose has bumped generation, check throws, the
                            // catch below sets saved to false, and the remaining chunks are
                            // skipped.
                            check(captured == generation)
                            val end = minOf(start + 65536, bytes.size)
                            output.write(bytes, start, end - start)
                        }
                    }
                    output.flush(); saved = true
                }
            } catch (_: Exception) { saved = false } finally { bytes.fill(0) }
            handler.post {
                // A superseded write deletes its partial document and sends no reply, because
                // cancel has already answered that writer.
                if (writer != result || captured != generation) { removeEmpty(target); return@post }
                // Clearing the ticket and uri lets each ticket drive only one write.
                writer = null; ticket = null; uri = null; mime = null
                if (saved) result.success(true) else { removeEmpty(target); result.error("unavailable", "Export failed", null) }
            }
        }
    }
    // Deletes a created destination document that was never completed.
    private fun removeEmpty(target: Uri) { if (target.scheme == "content") try { activity.contentResolver.delete(target, null, null) } catch (_: Exception) {} }
    fun cancel(owner: String? = null) {
        // A mismatched owner is ignored, while a null owner cancels whatever export is active.
        if (owner != null && owner != operation) return
        operation = null
        synchronized(guard) { generation += 1 }
        val reply = picker; picker = null
        reply?.success(null)
        val pendingWrite = writer; writer = null
        pendingWrite?.error("cancelled", "Export cancelled", null)
        val selected = uri; uri = null; ticket = null; mime = null
        if (selected != null) removeEmpty(selected)
    }
    /**
     * shutdown lets an already queued write finish, but the generation bump from cancel makes that
     * write stop at its next chunk and discard its result.
     */
    fun dispose() { cancel(); executor.shutdown() }
}
