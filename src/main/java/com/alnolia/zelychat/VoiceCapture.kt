/*
 * Records one voice clip from the microphone into a temporary m4a file and answers a pending
 * Flutter method-channel Result with what PendingFiles.stageVoice produces. record stores the
 * Result and binding, then starts at once or asks for RECORD_AUDIO, with permissionResult resuming
 * after the prompt. stop hands the finished file to staging, while cancel and fail release the
 * recorder, delete the file and answer the Result. A generation counter, bumped by record, cancel
 * and fail, makes late timer and staging callbacks from an older session do nothing.
 */
package com.alnolia.zelychat

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import io.flutter.plugin.common.MethodChannel
import java.io.File

class VoiceCapture(
    private val activity: MainActivity,
    private val files: PendingFiles,
) {
    /**
     * Request code that record passes to requestPermissions.
     */
    val permissionRequest = 5732

    private val handler = Handler(Looper.getMainLooper())
    private val directory = File(activity.noBackupFilesDir, "native-voice")

    // Bumped on every new session so callbacks from an older one are ignored.
    @Volatile
    private var generation = 0
    private var pending: MethodChannel.Result? = null
    private var binding: String? = null
    private var recorder: MediaRecorder? = null
    private var raw: File? = null
    private var started = 0L
    private var deadline: Runnable? = null
    private var finalizing = false
    var recording = false
        private set

    init {
        // Construction fails unless the folder resolves directly under noBackupFilesDir; leftover
        // voice-*.m4a files, the names createTempFile makes in begin, are then deleted.
        require(directory.canonicalFile.parentFile == activity.noBackupFilesDir.canonicalFile)
        directory.mkdirs()
        directory.listFiles()?.filter {
            it.isFile &&
                it.name.startsWith("voice-") &&
                it.name.endsWith(".m4a") &&
                it.canonicalFile.parentFile == directory.canonicalFile
        }?.forEach { it.delete() }
    }

    fun record(value: String, result: MethodChannel.Result) {
        // Only one session at a time; a second call while a Result is pending gets "busy".
        if (pending != null) return result.error("busy", "Recorder active", null)
        // For example "msg_1.a%3A" passes, while "a b" fails on the space and an empty or
        // 513-character value fails on length.
        if (value.length !in 1..512 || !Regex("[A-Za-z0-9_.%:-]+").matches(value)) {
            return result.error("invalid", "Invalid binding", null)
        }
        pending = result
        binding = value
        generation++
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED) begin()
        else activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), permissionRequest)
    }

    fun permissionResult() {
        if (pending == null) return
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED) begin()
        else fail("permission_denied")
    }

    private fun begin() {
        if (pending == null) return
        // Advanced before each risky call so a generic exception reports whether setup, prepare or
        // start failed.
        var stage = "recorder_setup_failed"
        try {
            val target = File.createTempFile("voice-", ".m4a", directory)
            raw = target
            val next = MediaRecorder()
            recorder = next
            next.setAudioSource(MediaRecorder.AudioSource.MIC)
            next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            next.setAudioChannels(1)
            next.setAudioSamplingRate(44_100)
            next.setAudioEncodingBitRate(96_000)
            // Limits are 180,000 ms (3 minutes) and 5,242,880 bytes; reaching either makes the
            // info listener call stop.
            next.setMaxDuration(180_000)
            next.setMaxFileSize(5L * 1024L * 1024L)
            next.setOutputFile(target.absolutePath)
            next.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ||
                    what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED
                ) stop()
            }
            next.setOnErrorListener { _, _, _ -> fail("unavailable") }
            stage = "recorder_prepare_failed"
            next.prepare()
            stage = "recorder_start_failed"
            next.start()
            started = SystemClock.elapsedRealtime()
            recording = true
            val captured = generation
            // Backup timer for the same 3-minute limit; the captured generation makes a timer from
            // an ended session a no-op.
            deadline = Runnable { if (captured == generation) stop() }
            handler.postDelayed(deadline!!, 180_000L)
        } catch (e: SecurityException) {
            fail("permission_denied")
        } catch (e: Exception) {
            fail(stage)
        }
    }

    private fun releaseRecorder() {
        // Listeners are detached before reset and release so they cannot call stop or fail on a
        // dead recorder, and errors from either call are ignored.
        deadline?.let(handler::removeCallbacks)
        deadline = null
        val old = recorder
        recorder = null
        recording = false
        old?.setOnInfoListener(null)
        old?.setOnErrorListener(null)
        try { old?.reset() } catch (e: Exception) {}
        try { old?.release() } catch (e: Exception) {}
    }

    fun stop() {
        // finalizing blocks a second stop while staging runs.
        if (pending == null || finalizing) return
        // A stop while still waiting for permission, before begin started recording, becomes a
        // cancel.
        if (!recording) { cancel(); return }
        var stage = "recorder_stop_failed"
        try {
            // Clips under 800 ms, say 500 ms, are discarded through fail("too_short").
            if (SystemClock.elapsedRealtime() - started < 800) { fail("too_short"); return }
            recorder!!.stop()
            releaseRecorder()
            finalizing = true
            stage = "voice_storage_failed"
            val file = raw!!
            raw = null
            val captured = generation
            // The predicate lets staging ask whether this session is still current; the callback
            // is ignored after cancel or fail, otherwise it clears state and answers with meta or
            // the error code.
            files.stageVoice(binding!!, file, { captured == generation }) { meta, error ->
                if (captured != generation) return@stageVoice
                val result = pending
                pending = null
                binding = null
                finalizing = false
                if (error != null) result?.error(error, "Recording could not be prepared", null) else result?.success(meta)
            }
        } catch (e: Exception) {
            fail(stage)
        }
    }

    fun cancel() {
        // Bumping first invalidates in-flight staging and timers; unlike fail, the caller gets
        // success(null).
        generation++
        finalizing = false
        releaseRecorder()
        raw?.delete()
        raw = null
        val result = pending
        pending = null
        binding = null
        result?.success(null)
    }

    private fun fail(code: String) {
        generation++
        finalizing = false
        releaseRecorder()
        raw?.delete()
        raw = null
        val result = pending
        pending = null
        binding = null
        result?.error(code, "Recording stopped", null)
    }

    /**
     * Disposing ends any active session the same way as a user cancel.
     */
    fun dispose() = cancel()
}
