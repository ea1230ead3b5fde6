/*
 * Lets the user pick a video from the system document picker, copies it into a private no-backup
 * folder, and shows a dialog for choosing, previewing and compressing a clip of it. The prepared
 * file is then staged through PendingFiles, and the Flutter caller gets exactly one reply. pick
 * starts a session and activityResult copies the file and checks its length on a single background
 * thread. show builds the dialog on the main thread and passes the clip to VideoPreparation. Every
 * path ends in finish, which bumps generation so that late callbacks from the copy, the preview or
 * the engine see a changed value and drop their work.
 */
package com.alnolia.zelychat

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.VideoView
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

internal class VideoPreparationPicker(
    private val activity: MainActivity,
    private val files: PendingFiles,
) {
    val requestCode = 5732
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs copies and input deletions one at a time, in the order they were
     * queued.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val engine = VideoPreparation(activity)
    private val directory = File(activity.noBackupFilesDir, "native-video-preparation")
    private var result: MethodChannel.Result? = null
    private var binding: String? = null
    @Volatile
    private var generation = 0
    private var dialog: AlertDialog? = null
    private var video: VideoView? = null
    private var input: File? = null
    private var previewTick: Runnable? = null
    /**
     * Stays true from the picker's launch to its result, so background() does not cancel while the
     * system picker covers the app.
     */
    private var waitingForPicker = false

    init {
        directory.mkdirs()
        // Only deletes regular files whose canonical parent is this folder, so a symlink resolving
        // elsewhere is left alone.
        directory.listFiles()
            ?.filter { it.isFile && it.canonicalFile.parentFile == directory.canonicalFile }
            ?.forEach { it.delete() }
    }

    fun pick(value: String, reply: MethodChannel.Result) {
        // A second caller gets "busy" without disturbing the session already in progress.
        if (result != null) return reply.error("busy", "Video selection active", null)
        // Accepts 1 to 512 characters from this set: "zechat.native.status-draft.v1.a1" passes,
        // while anything with a space or slash is rejected.
        if (!Regex("[A-Za-z0-9_.%:-]{1,512}").matches(value)) {
            return reply.error("invalid", "Invalid binding", null)
        }
        result = reply
        binding = value
        generation++
        waitingForPicker = true
        try {
            activity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("video/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), requestCode)
        } catch (_: Exception) {
            // If no activity can take the intent, the caller gets "unavailable" and the session
            // state is cleared.
            finish("unavailable")
        }
    }

    fun activityResult(code: Int, status: Int, data: Intent?): Boolean {
        if (code != requestCode) return false
        waitingForPicker = false
        // The session ended while the picker was open; the code is still consumed, so the caller
        // does not route it elsewhere.
        if (result == null) return true
        val selected = data?.data
        if (status != Activity.RESULT_OK || selected == null) {
            finish(null)
            return true
        }
        val captured = generation
        io.execute {
            var copied: File? = null
            try {
                require(selected.scheme == "content")
                // Requires the working folder to sit directly under noBackupFilesDir once symlinks
                // are resolved.
                require(directory.canonicalFile.parentFile == activity.noBackupFilesDir.canonicalFile)
                copied = File(directory, "input-${UUID.randomUUID()}.video")
                activity.contentResolver.openInputStream(selected)!!.use { source ->
                    copied.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var copiedBytes = 0L
                        while (true) {
                            // Checked once per 64 KiB chunk, so a cancelled session stops copying
                            // within one read.
                            require(captured == generation)
                            val read = source.read(buffer)
                            if (read < 0) break
                            copiedBytes += read
                            // The count is checked before writing, so a too-large file never grows
                            // past MAX_INPUT_BYTES on disk before it is deleted in the catch.
                            require(copiedBytes <= VideoPreparation.MAX_INPUT_BYTES)
                            output.write(buffer, 0, read)
                        }
                    }
                }
                val duration = MediaMetadataRetriever().let { retriever ->
                    try {
                        retriever.setDataSource(copied!!.path)
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                            ?.toLongOrNull() ?: 0
                    } finally {
                        retriever.release()
                    }
                }
                require(duration >= 1000)
                // Back on the main thread, a copy that finished after the session ended is deleted
                // instead of shown.
                handler.post {
                    if (captured != generation) {
                        copied!!.delete()
                    } else {
                        input = copied
                        show(copied!!, duration, captured)
                    }
                }
            } catch (_: Exception) {
                copied?.delete()
                // This catches a non-content URI, a null stream, an oversize file, a stale
                // generation or a video under one second. It replies "invalid" only if this
                // session is still current.
                handler.post { if (captured == generation) finish("invalid") }
            }
        }
        return true
    }

    private fun show(source: File, duration: Long, captured: Int) {
        try {
            // Bindings with the status-draft prefix are capped at 60 seconds; all others use
            // MAX_CLIP_MS.
            val maximumClipMs = if (binding?.startsWith(
                    "zechat.native.status-draft.v1."
                ) == true
            ) {
                60_000L
            } else {
                VideoPreparation.MAX_CLIP_MS
            }
            val maximumSeconds = maximumClipMs / 1000
            val root = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(24, 16, 24, 16)
            }
            val scroll = ScrollView(activity).apply { addView(root) }
            val status = TextView(activity).apply {
                text = "Choisissez un extrait de 1 à $maximumSeconds secondes. " +
                    "Compression locale, résultat limité à 10 Mo. " +
                    "Aucun envoi automatique."
            }
            root.addView(status)
            val playback = VideoView(activity).also { available ->
                video = available
                root.addView(available, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (220 * activity.resources.displayMetrics.density).toInt(),
                ))
            }
            playback.setVideoPath(source.path)
            // Seeking to 1 ms makes the player render a first frame as a still preview.
            playback.setOnPreparedListener { playback.seekTo(1) }
            playback.setOnErrorListener { _, _, _ ->
                status.text = "Aperçu indisponible. Essayez une autre vidéo."
                true
            }
            val start = field(root, "Début en secondes", "0")
            // The default end is the shorter of the video and the cap. For example, a 95 400 ms
            // video with a 60 000 ms cap gives "60.0".
            val end = field(
                root,
                "Fin en secondes",
                (minOf(duration, maximumClipMs) / 1000.0).toString(),
            )
            val preview = Button(activity).apply { text = "Voir l’extrait" }.also(root::addView)
            val prepare = Button(activity).apply { text = "Préparer cette vidéo" }.also(root::addView)
            val progress = ProgressBar(
                activity,
                null,
                android.R.attr.progressBarStyleHorizontal,
            ).apply { max = 100 }.also(root::addView)
            preview.setOnClickListener {
                try {
                    val (startMs, endMs) = range(start, end, duration, maximumClipMs)
                    previewTick?.let(handler::removeCallbacks)
                    playback.seekTo(startMs.toInt())
                    playback.start()
                    // Polls every 100 ms and pauses once playback reaches endMs. The poll stops
                    // silently once the session has ended.
                    previewTick = object : Runnable {
                        override fun run() {
                            if (captured != generation) return
                            if (playback.currentPosition >= endMs) {
                                playback.pause()
                            } else {
                                handler.postDelayed(this, 100)
                            }
                        }
                    }.also(handler::post)
                } catch (_: Exception) {
                    status.text = "Indiquez un extrait valide de 1 à $maximumSeconds secondes."
                }
            }
            prepare.setOnClickListener {
                try {
                    val (startMs, endMs) = range(start, end, duration, maximumClipMs)
                    previewTick?.let(handler::removeCallbacks)
                    playback.stopPlayback()
                    start.isEnabled = false
                    end.isEnabled = false
                    preview.isEnabled = false
                    prepare.isEnabled = false
                    // Controls stay disabled while the engine runs. Each engine callback checks
                    // the captured generation, so output from a cancelled session is ignored or
                    // deleted.
                    engine.prepare(source, duration, startMs, endMs, { percent ->
                        if (captured == generation) {
                            // A null percent switches the bar to indeterminate.
                            progress.isIndeterminate = percent == null
                            percent?.let { progress.progress = it }
                            status.text = "Préparation locale en cours…"
                        }
                    }, { prepared ->
                        if (captured != generation) {
                            prepared.delete()
                            return@prepare
                        }
                        // The predicate lets staging ask whether the session still wants the file.
                        // The completion replies with either the staged value or the error code.
                        files.stagePreparedVideo(
                            binding!!,
                            prepared,
                            { captured == generation && result != null },
                        ) { staged, error ->
                            if (captured != generation) return@stagePreparedVideo
                            if (error != null) finish(error)
                            else finish(null, staged)
                        }
                    }, { message ->
                        if (captured == generation) {
                            // On engine failure the range fields and the prepare button are
                            // enabled again; preview stays disabled.
                            status.text = message
                            start.isEnabled = true
                            end.isEnabled = true
                            prepare.isEnabled = true
                            progress.isIndeterminate = false
                        }
                    })
                } catch (_: Exception) {
                    status.text = "Indiquez un extrait valide de 1 à $maximumSeconds secondes."
                }
            }
            dialog = AlertDialog.Builder(activity)
                .setTitle("Préparer une vidéo")
                .setView(scroll)
                .setNegativeButton("Annuler") { _, _ -> finish(null) }
                .create()
            // Back presses and touches outside the dialog end the session with a null success
            // reply.
            dialog!!.setOnCancelListener { finish(null) }
            dialog!!.show()
            // FLAG_SECURE keeps the dialog out of screenshots and non-secure displays.
            dialog!!.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } catch (_: Exception) {
            finish("unavailable")
        }
    }

    private fun field(root: LinearLayout, label: String, value: String): EditText {
        root.addView(TextView(activity).apply { text = label })
        return EditText(activity).apply {
            hint = label
            contentDescription = label
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
            setText(value)
        }.also(root::addView)
    }

    private fun range(
        start: EditText,
        end: EditText,
        duration: Long,
        maximumClipMs: Long,
    ): Pair<Long, Long> {
        // A comma is read as the decimal point, so "12,5" becomes 12.5. Empty or non-numeric text
        // throws, and the click handlers show the range hint.
        val startSeconds = start.text.toString().replace(',', '.').toDouble()
        val endSeconds = end.text.toString().replace(',', '.').toDouble()
        // NaN and infinity are rejected. The end must not pass the video's duration and must fit
        // in an Int, because seekTo and currentPosition use Int milliseconds.
        require(
            startSeconds.isFinite() && endSeconds.isFinite() && startSeconds >= 0 &&
                (endSeconds * 1000).toLong() <= duration && endSeconds * 1000 <= Int.MAX_VALUE,
        )
        val startMs = (startSeconds * 1000).toLong()
        val endMs = (endSeconds * 1000).toLong()
        // The clip must last between one second and the cap. For example, 2.5 to 3.2 gives 700 ms
        // and is rejected.
        require(endMs - startMs in 1000..maximumClipMs)
        return startMs to endMs
    }

    private fun finish(error: String?, value: Map<String, Any>? = null) {
        // Bumping generation first makes every pending callback of this session see a stale value.
        generation++
        val reply = result
        result = null
        binding = null
        waitingForPicker = false
        engine.cancel()
        previewTick?.let(handler::removeCallbacks)
        previewTick = null
        try {
            video?.stopPlayback()
        } catch (_: Exception) {
        }
        video = null
        // The listener is cleared before dismissing, so closing the dialog cannot call finish a
        // second time.
        dialog?.setOnCancelListener(null)
        dialog?.dismiss()
        dialog = null
        // The copied input is deleted on the io thread, behind any work already queued there.
        input?.let { staged -> io.execute { staged.delete() } }
        input = null
        // A cancelled selection replies success with a null value; a prepared video replies with
        // its staged map.
        if (error == null) reply?.success(value)
        else reply?.error(error, "Video preparation unavailable", null)
    }

    fun background() {
        // Going to the background cancels an active selection, except while
        // the system picker itself is open and its result is still pending.
        if (!waitingForPicker && result != null) finish("cancelled")
    }

    fun cancel() {
        // Does nothing when no session is active, so repeated calls are harmless.
        if (result != null) finish("cancelled")
    }

    fun dispose() {
        cancel()
        // shutdown still runs deletions already queued but accepts no new tasks, so the picker
        // cannot be used after this call.
        io.shutdown()
    }
}
