/*
 * Plays an audio or video clip handed over as bytes inside a dialog that blocks screenshots. open
 * writes the bytes to a randomly named file on a single background thread and reads its duration
 * there, then posts to the main looper to build either a VideoView or a MediaPlayer with play,
 * speed and seek controls. A generation counter ties it together: clear bumps it, so every
 * callback, tick and posted task that captured an older value does nothing. The caller's result is
 * held in pending until the dialog shows, then answered at once or, with waitForEnd, kept in
 * completionResult until playback ends (true) or is cleared (false). clear undoes all of it: it
 * replies, releases audio focus, the receiver and the players, dismisses the dialog and deletes
 * the playback files.
 */
package com.alnolia.zelychat

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Holds at most one playback at a time, because open begins by calling clear on whatever was
 * playing.
 */
class SecurePlayback(private val activity: MainActivity) {
    private val directory = File(activity.noBackupFilesDir, "native-playback").apply { mkdirs() }
    /**
     * A single thread, so file writes and metadata reads from successive open calls run one after
     * another and never in parallel.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Main-looper handler used to post UI work back from the executor, to deliver focus changes
     * and to drive the 500 ms seek-bar tick.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var focusRequest: AudioFocusRequest? = null
    private var focusGranted = false
    private var receiverRegistered = false
    /**
     * Set only for audio playback; both focus loss and the noisy broadcast go through it to pause.
     */
    private var interrupted: (() -> Unit)? = null
    /**
     * Any change other than a plain gain, including transient loss and ducking, is treated as a
     * loss: the flag is reset so the next start asks for focus again.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        if (change != AudioManager.AUDIOFOCUS_GAIN) {
            focusGranted = false
            interrupted?.invoke()
        }
    }
    /**
     * ACTION_AUDIO_BECOMING_NOISY fires when output is about to move to the loudspeaker, for
     * example when headphones are unplugged.
     */
    private val noisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) interrupted?.invoke()
        }
    }

    /**
     * Removes files left by an earlier instance; only regular files whose canonical path still
     * sits directly in the directory are deleted.
     */
    init {
        directory.listFiles()?.filter { it.isFile && it.canonicalFile.parentFile == directory.canonicalFile }?.forEach { it.delete() }
    }
    private var pending: MethodChannel.Result? = null
    // Bumped on every clear so callbacks of an older playback can tell they are stale.
    @Volatile private var generation = 0
    private var dialog: AlertDialog? = null
    private var audio: MediaPlayer? = null
    private var tick: Runnable? = null
    private var video: VideoView? = null
    
    /**
     * Result of a waitForEnd call, answered true by completed or false by clear, whichever comes
     * first.
     */
    private var completionResult: MethodChannel.Result? = null
    /**
     * Non-null only for a waitForEnd playback with a valid id; snapshot compares against it.
     */
    private var playbackId: String? = null

    /**
     * Returns early while focus is held. On API 26+ the request is built once and reused until
     * abandonFocus drops it; any outcome other than REQUEST_GRANTED, including a delayed grant,
     * counts as refused.
     */
    private fun requestFocus(): Boolean {
        if (focusGranted) return true
        val result = if (Build.VERSION.SDK_INT >= 26) {
            val request = focusRequest ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(focusListener, handler).build()
                .also { focusRequest = it }
            audioManager.requestAudioFocus(request)
        } else {
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN)
        }
        focusGranted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        return focusGranted
    }
    /**
     * Safe to call when no focus was requested; clearing focusRequest makes the next requestFocus
     * build a fresh request.
     */
    private fun abandonFocus() {
        if (Build.VERSION.SDK_INT >= 26) focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(focusListener)
        }
        focusRequest = null
        focusGranted = false
    }
    /**
     * Registered once per audio open; receiverRegistered lets clear unregister exactly once.
     */
    private fun watchAudioRoute() {
        val filter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(noisyReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            activity.registerReceiver(noisyReceiver, filter)
        }
        receiverRegistered = true
    }
    /**
     * Speed is set after start so a rate chosen while paused, which the speed button only stores,
     * takes effect when playback resumes.
     */
    private fun startAudio(label: TextView, player: MediaPlayer, rate: Float, play: Button) {
        if (!requestFocus()) {
            label.text = "Audio utilisé ailleurs. Réessayez Lecture après l’interruption."
            return
        }
        player.start()
        player.playbackParams = player.playbackParams.setSpeed(rate)
        play.text = "Pause"
    }

    /**
     * Limits are 10 MiB (10,485,760 bytes) for video/ types and 16 MiB for everything else; an
     * empty array gets the same error. clear then ends any earlier playback, so its pending call
     * gets "cancelled" and its completionResult gets false.
     */
    fun open(bytes: ByteArray, mime: String, result: MethodChannel.Result, waitForEnd: Boolean = false, id: String? = null) {
        val maxSize = if (mime.startsWith("video/")) 10 * 1024 * 1024 else 16 * 1024 * 1024
        if (bytes.isEmpty() || bytes.size > maxSize) {
            result.error("invalid", "Media too large", null)
            return
        }
        clear()
        // The id is kept only as exactly 32 lowercase hex characters and only with waitForEnd;
        // otherwise snapshot will return null.
        playbackId = if (waitForEnd && id != null && id.matches(Regex("[a-f0-9]{32}"))) id else null
        // Captured after clear has bumped the counter, so this playback owns the new value.
        val version = generation
        pending = result
        executor.execute {
            var file: File? = null
            // Records the stage reached, so a failure reports playback_file before the write and
            // metadata step and playback_metadata after.
            var code = "playback_file"
            try {
                // A failed require throws, is caught below and is reported as playback_file.
                require(directory.canonicalFile.parentFile ==
                    activity.noBackupFilesDir.canonicalFile)
                // Any MIME type not starting with video/ gets the .m4a extension.
                file = File(directory, "${UUID.randomUUID()}${if (mime.startsWith("video/")) ".mp4" else ".m4a"}")
                file!!.writeBytes(bytes)
                val target = file!!
                code = "playback_metadata"
                // A missing or non-numeric duration becomes 0, which fails the require below and
                // is reported as playback_metadata.
                val duration = MediaMetadataRetriever().run {
                    try {
                        setDataSource(target.path)
                        extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                            ?.toLongOrNull() ?: 0L
                    } finally {
                        release()
                    }
                }
                require(duration > 0)
                handler.post {
                    // A later clear or open has taken over; clear already answered this result, so
                    // only the file is dropped.
                    if (version != generation || pending !== result) {
                        target.delete()
                        return@post
                    }
                    try {
                        val layout = LinearLayout(activity).apply {
                            orientation = LinearLayout.VERTICAL
                            setPadding(24, 16, 24, 16)
                        }
                        val label = TextView(activity).apply {
                            text = "Durée : ${duration / 1000} s"
                            layout.addView(this)
                        }
                        var toggleFullscreen: (() -> Unit)? = null
                        if (mime.startsWith("video/")) {
                            VideoView(activity).also { view ->
                                video = view
                                // Example: 2000 px tall at density 2.75 gives a maximum of 2000 −
                                // 632.5 → 1367 px and a minimum of 35 %, 700 px; on a short screen
                                // the minimum is cut down to the maximum.
                                val screenHeight = activity.resources.displayMetrics.heightPixels
                                // Keep 230 dp of the screen for the rest of the dialog.
                                val maxHeight = (screenHeight - 230f *
                                    activity.resources.displayMetrics.density).toInt().coerceAtLeast(1)
                                val minimumHeight =
                                    (screenHeight * 0.35f).toInt().coerceIn(1, maxHeight)
                                var fullscreen = false
                                layout.addView(view, LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, minimumHeight))
                                val full = Button(activity).apply {
                                    text = "Plein écran"
                                    minHeight = (48f * activity.resources.displayMetrics.density).toInt()
                                }
                                layout.addView(full)
                                // Switches between the two heights and between a full-height and a
                                // wrap-content window; does nothing once stale or before the
                                // dialog has a window.
                                toggleFullscreen = {
                                    if (version == generation) {
                                        val currentDialog = dialog
                                        val window = currentDialog?.window
                                        if (currentDialog != null && window != null) {
                                            fullscreen = !fullscreen
                                            view.layoutParams = LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                if (fullscreen) maxHeight else minimumHeight)
                                            window.setLayout(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                if (fullscreen) ViewGroup.LayoutParams.MATCH_PARENT
                                                else ViewGroup.LayoutParams.WRAP_CONTENT)
                                            full.text = if (fullscreen) "Quitter le plein écran" else
                                                "Plein écran"
                                        }
                                    }
                                }
                                full.setOnClickListener { toggleFullscreen?.invoke() }
                                view.setMediaController(
                                    MediaController(activity).also { it.setAnchorView(view) })
                                view.setOnPreparedListener { if (version == generation) view.start() }
                                view.setOnCompletionListener {
                                    if (version == generation && waitForEnd) completed()
                                }
                                // Returning true marks the error as handled, so the completion
                                // listener does not fire and an error never counts as reaching the
                                // end.
                                view.setOnErrorListener { _, _, _ ->
                                    label.text = "Lecture vidéo impossible sur cet appareil (AV04)."; true
                                }
                                view.setVideoURI(Uri.fromFile(file))
                            }
                        } else {
                            val player = MediaPlayer().also { audio = it }
                            player.setAudioAttributes(AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                            val seek = SeekBar(activity).apply {
                                // Duration is in milliseconds, clamped to Int so it fits the seek
                                // bar range.
                                max = duration.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                                layout.addView(this)
                            }
                            val row = LinearLayout(activity)
                            layout.addView(row)
                            val play = Button(activity).apply {
                                text = "Lecture"; isEnabled = false; row.addView(this)
                            }
                            val speed = Button(activity).apply {
                                text = "1×"; isEnabled = false; row.addView(this)
                            }
                            var rate = 1f
                            // Only pauses; playback resumes when the user taps Lecture again,
                            // which asks for focus anew.
                            interrupted = {
                                if (version == generation) {
                                    try {
                                        if (player.isPlaying) player.pause()
                                    } catch (_: Exception) {}
                                    play.text = "Lecture"
                                    label.text = "Lecture en pause. Touchez Lecture pour reprendre."
                                }
                            }
                            watchAudioRoute()
                            play.setOnClickListener {
                                try {
                                    if (player.isPlaying) {
                                        player.pause(); play.text = "Lecture"
                                    } else startAudio(label, player, rate, play)
                                } catch (_: Exception) { label.text = "Lecture indisponible." }
                            }
                            speed.setOnClickListener {
                                try {
                                    // Cycles 1 → 1.5 → 2 → 1. While paused only rate is stored; if
                                    // setSpeed throws, rate and the label stay as they were.
                                    val next = when (rate) {
                                        1f -> 1.5f; 1.5f -> 2f; else -> 1f
                                    }
                                    if (player.isPlaying)
                                        player.playbackParams = player.playbackParams.setSpeed(next)
                                    rate = next
                                    speed.text = "$rate×"
                                } catch (_: Exception) {
                                    label.text = "Vitesse indisponible sur cet appareil."
                                }
                            }
                            seek.setOnSeekBarChangeListener(object :
                                SeekBar.OnSeekBarChangeListener {
                                override fun onProgressChanged(
                                    bar: SeekBar,
                                    p: Int,
                                    fromUser: Boolean
                                ) {
                                    // Only user drags seek; the tick sets progress with fromUser
                                    // false, so it never seeks.
                                    if (fromUser) try {
                                        player.seekTo(p)
                                    } catch (_: Exception) {
                                    }
                                }

                                override fun onStartTrackingTouch(bar: SeekBar) = Unit
                                override fun onStopTrackingTouch(bar: SeekBar) = Unit
                            })
                            // Play and speed stay disabled until preparation finishes, then
                            // playback starts on its own.
                            player.setOnPreparedListener {
                                if (version == generation) {
                                    play.isEnabled = true; speed.isEnabled = true
                                    try {
                                        startAudio(label, player, rate, play)
                                    } catch (_: Exception) { label.text = "Lecture indisponible." }
                                }
                            }
                            player.setOnCompletionListener {
                                if (version == generation) {
                                    play.text = "Lecture"; if (waitForEnd) completed()
                                }
                            }
                            player.setOnErrorListener { _, _, _ ->
                                label.text = "Lecture audio impossible sur cet appareil (AV04)."; true
                            }
                            // Preparation runs asynchronously; the prepared or error listener
                            // fires later.
                            player.setDataSource(file!!.path); player.prepareAsync()
                            // Refreshes the seek bar every 500 ms, stops rescheduling once stale,
                            // and clear also removes it.
                            tick = object : Runnable {
                                override fun run() {
                                    if (version != generation) return
                                    try {
                                        seek.progress = player.currentPosition
                                    } catch (_: Exception) {}
                                    handler.postDelayed(this, 500)
                                }
                            }.also { handler.post(it) }
                        }
                        // Fermer calls clear, which dismisses the dialog; the dismiss listener
                        // then sees a bumped generation and skips a second clear.
                        val created = AlertDialog.Builder(activity)
                            .setTitle(if (mime.startsWith("video/")) "Vidéo ZeChat" else "Vocal ZeChat")
                            .setView(layout)
                            .setPositiveButton("Fermer") { _, _ -> clear() }
                            .create()
                        dialog = created
                        // Covers dismissal by the back key or an outside touch.
                        created.setOnDismissListener {
                            if (version == generation) clear()
                        }
                        created.show()
                        // FLAG_SECURE blocks screenshots and display on non-secure screens while
                        // the dialog is open.
                        created.window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
                        // Nulled before replying so a later clear does not also send "cancelled"
                        // to the same result.
                        pending = null
                        if (waitForEnd) {
                            completionResult = result
                        } else result.success(true)
                    } catch (_: Exception) {
                        // pending is nulled before clear so the result gets only this error, not
                        // clear's "cancelled" as well.
                        if (pending === result) {
                            pending = null
                            clear()
                            result.error("playback_setup", "Playback unavailable", null)
                        } else clear()
                    }
                }
            } catch (_: Exception) {
                // Failure in the write or metadata step; the reply is posted only if this playback
                // is still current and unanswered.
                file?.delete()
                handler.post {
                    if (version == generation && pending === result) {
                        pending = null
                        clear()
                        result.error(code, "Playback unavailable", null)
                    }
                }
            }
        }
    }

    /**
     * Returns null unless id matches a waitForEnd playback still awaiting its end. Video is
     * checked before audio; a duration of 0 or less (for example before preparation) gives null,
     * and the position is clamped into 0..duration.
     */
    fun snapshot(id: String?): Map<String, Any>? {
        if (id == null || id != playbackId || completionResult == null) return null
        return try {
            val duration = video?.duration ?: audio?.duration ?: return null
            if (duration <= 0) return null
            val position = (video?.currentPosition ?: audio?.currentPosition ?: 0)
                .coerceIn(0, duration)
            mapOf(
                "playbackId" to id,
                "positionMs" to position,
                "durationMs" to duration,
                "playing" to (video?.isPlaying ?: audio?.isPlaying ?: false)
            )
        } catch (_: Exception) { null }
    }

    /**
     * completionResult is taken and nulled before clear, so clear does not answer false and the
     * caller gets true exactly once.
     */
    private fun completed() {
        val result = completionResult ?: return
        completionResult = null
        clear()
        result.success(true)
    }

    /**
     * Replies go out first, then the generation bump stales every callback, then resources are
     * released; the directory check keeps deletion limited to files directly inside the playback
     * directory.
     */
    fun clear() {
        playbackId = null
        val ended = completionResult
        completionResult = null
        ended?.success(false)
        generation++
        val waiting = pending
        pending = null
        waiting?.error("cancelled", "Playback closed", null)
        interrupted = null
        if (receiverRegistered) {
            try { activity.unregisterReceiver(noisyReceiver) } catch (_: Exception) {}
            receiverRegistered = false
        }
        abandonFocus()
        tick?.let { handler.removeCallbacks(it) }
        tick = null
        try { audio?.release() } catch (_: Exception) {}
        audio = null
        try { video?.stopPlayback() } catch (_: Exception) {}
        video = null
        val old = dialog
        dialog = null
        old?.dismiss()
        if (directory.canonicalFile.parentFile == activity.noBackupFilesDir.canonicalFile) {
            directory.listFiles()?.filter { it.isFile && it.canonicalFile.parentFile == directory.canonicalFile }?.forEach { it.delete() }
        }
    }
    /**
     * Queued tasks still run after shutdown; their posted work then finds pending null and deletes
     * its file.
     */
    fun dispose() { clear(); executor.shutdown() }
}
