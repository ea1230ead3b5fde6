/*
 * Plays a looping ringtone asset for one incoming call while the activity is in the foreground,
 * and stops it after a time limit. start checks the input and the activity state, ends any earlier
 * alert, and then arms a main-thread deadline that calls stop with the same call id. stop acts
 * only for the current id, while stopAll always releases the player.
 */
package com.alnolia.zelychat

import android.app.Activity
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper

internal class IncomingAlert(
    private val activity: Activity,
    private val assetPath: String,
) {
    private val handler = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    private var id: String? = null
    private var deadline: Runnable? = null
    /**
     * Set by the owner; start refuses while this is false.
     */
    var foreground = false

    fun start(callId: String?, milliseconds: Int?): Boolean {
        // The id must be UUID-shaped and the duration 1 to 45,000 ms, so a request for 60,000 ms
        // is refused.
        if (callId == null || !identifier.matches(callId) || milliseconds == null ||
            milliseconds !in 1..45_000 || !foreground || activity.isFinishing ||
            activity.isDestroyed
        ) return false
        // Runs before the ringer check, so a start refused in silent or vibrate mode still ends
        // the previous alert.
        stopAll()
        val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (audio.ringerMode != AudioManager.RINGER_MODE_NORMAL) return false
        id = callId
        val current = MediaPlayer()
        player = current
        current.apply {
            try {
                setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
                activity.assets.openFd(assetPath).use { asset ->
                    setDataSource(asset.fileDescriptor, asset.startOffset, asset.length)
                }
                isLooping = true
                setVolume(1f, 1f)
                prepare()
                start()
                deadline = Runnable { stop(callId) }
                // For example, 30,000 ms stops the ringtone after 30 seconds unless stop or
                // stopAll runs first.
                handler.postDelayed(deadline!!, milliseconds.toLong())
                return true
            } catch (_: Exception) {
                // Releases the partly built player and clears the id.
                stopAll()
                return false
            }
        }
        return false
    }

    fun stop(expected: String?) {
        // A null or outdated id is ignored, so a late stop for an earlier call leaves the current
        // one ringing.
        if (expected != null && expected == id) stopAll()
    }

    fun stopAll() {
        deadline?.let(handler::removeCallbacks)
        deadline = null
        id = null
        player?.let { playing ->
            player = null
            // Each step is wrapped on its own, so a failing stop still lets release run.
            try { playing.stop() } catch (_: Exception) {}
            try { playing.release() } catch (_: Exception) {}
        }
    }

    private companion object {
        val identifier = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
    }
}
