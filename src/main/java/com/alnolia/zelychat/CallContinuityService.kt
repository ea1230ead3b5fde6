/*
 * Keeps a foreground service with an ongoing call notification running during a call, tied to one
 * owner string of 32 lowercase hex characters. start records the owner and a new revision, stores
 * the reply and launches the service. onStartCommand accepts only a matching, current intent,
 * checks permissions and notification settings, enters the foreground and replies true. The caller
 * must keep calling pulse: a 5-second watchdog shuts the service down after 45 seconds without
 * one. reject, stop and shutdown clear the pending owner and add it to closedBindings, and start
 * refuses any owner still remembered there.
 */
package com.alnolia.zelychat

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import java.util.LinkedHashSet

class CallContinuityService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True only once startForeground has succeeded. shutdown uses it to decide whether
     * stopForeground is needed, and pulse refuses until it is set.
     */
    private var foregroundStarted = false
    /**
     * Measured with elapsedRealtime, so changes to the wall clock do not affect the 45-second
     * limit.
     */
    private var lastPulse = 0L
    private var binding: String? = null

    // Shuts the service down once no pulse has arrived for 45 seconds.
    private val watchdog = object : Runnable {
        override fun run() {
            // Example: with the last pulse at 100_000 ms and now at 145_000 ms, the gap is 45_000
            // and the service shuts down; at 144_999 ms it re-arms for another 5 seconds.
            if (SystemClock.elapsedRealtime() - lastPulse >= 45_000L) {
                shutdown()
            } else handler.postDelayed(this, 5_000L)
        }
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): Nothing? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val owner = intent?.getStringExtra("binding")
        // A missing revision reads as -1, which cannot match pendingRevision while that counter is
        // non-negative.
        val revision = intent?.getIntExtra("revision", -1)
        // An intent from an older start carries an outdated owner or revision and is refused, so a
        // late delivery cannot revive a call that was already rejected or stopped.
        if (
            intent == null ||
            owner == null ||
            owner != pendingBinding ||
            revision != pendingRevision ||
            !visible ||
            owner in closedBindings
        ) {
            // The current intent, refused (the app is hidden), answers its start with false. The
            // service stops itself only when no start is awaiting its intent.
            if (owner != null && revision == pendingRevision) reject(owner)
            if (pendingBinding == null) stopSelf()
            return START_NOT_STICKY
        }
        // Each requested capability needs its runtime permission. Without it the start is refused
        // before any notification work.
        val microphone = intent.getBooleanExtra("microphone", false)
        val camera = intent.getBooleanExtra("camera", false)
        if (
            microphone && checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED ||
            camera && checkSelfPermission(Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED
        ) {
            reject(owner)
            stopSelf()
            return START_NOT_STICKY
        }
        try {
            val manager = getSystemService(NotificationManager::class.java)
            // The call notification must be able to show. Disabled notifications, or a missing
            // POST_NOTIFICATIONS grant on Android 13 and later, refuse the start.
            if (
                !manager.areNotificationsEnabled() ||
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                reject(owner)
                stopSelf()
                return START_NOT_STICKY
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists keeps the user's importance setting,
                // which is why the blocked-channel check follows.
                manager.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL,
                        "Appels en cours",
                        NotificationManager.IMPORTANCE_LOW
                    )
                )
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                manager.getNotificationChannel(CHANNEL)?.importance ==
                NotificationManager.IMPORTANCE_NONE
            ) {
                reject(owner)
                stopSelf()
                return START_NOT_STICKY
            }
            // Tapping the notification brings MainActivity back to the front, reusing the instance
            // already on top.
            val launch = Intent()
                .setClassName(packageName, "com.alnolia.zelychat.MainActivity")
                .addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
            val tap = PendingIntent.getActivity(
                this,
                ID,
                launch,
                PendingIntent.FLAG_UPDATE_CURRENT or
                    PendingIntent.FLAG_IMMUTABLE
            )
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(this, CHANNEL)
            } else Notification.Builder(this)
            val notification = builder
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle("ZeChat")
                .setContentText("Appel en cours · toucher pour revenir")
                .setContentIntent(tap)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_CALL)
                .setShowWhen(false)
                .build()
            // Media playback is always included; microphone and camera types are added only from
            // API 30. For example, both flags on API 30 give MEDIA_PLAYBACK | MICROPHONE | CAMERA.
            var type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            if (Build.VERSION.SDK_INT >= 30 && microphone) type =
                type or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            if (Build.VERSION.SDK_INT >= 30 && camera) type =
                type or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            // The overload that takes a type exists from API 29.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(ID, notification, type)
            } else startForeground(ID, notification)
            // State is published only after startForeground returns, so pulse cannot accept a
            // service that is not yet in the foreground.
            binding = owner
            active = this
            foregroundStarted = true
            lastPulse = SystemClock.elapsedRealtime()
            // Removing the callback first keeps a repeated onStartCommand from running two
            // watchdog loops.
            handler.removeCallbacks(watchdog)
            handler.postDelayed(watchdog, 5_000L)
            val result = pending
            pending = null
            result?.invoke(true)
        } catch (_: Exception) {
            reject(owner)
            shutdown()
        }
        return START_NOT_STICKY
    }

    /**
     * Called from the watchdog, stop, onTaskRemoved and onDestroy. Each step is guarded, so a
     * repeat call changes nothing beyond stopSelf.
     */
    private fun shutdown() {
        handler.removeCallbacks(watchdog)
        val owner = binding
        if (active === this) active = null
        // Bumping the revision only while this instance's owner is still pending makes any queued
        // intent for it outdated.
        if (owner != null && pendingBinding == owner) {
            pendingBinding = null
            pendingRevision++
            closedBindings.remember(owner)
        }
        binding = null
        if (foregroundStarted) stopForeground(STOP_FOREGROUND_REMOVE)
        foregroundStarted = false
        stopSelf()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        shutdown()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        shutdown()
        super.onDestroy()
    }

    companion object {
        private const val ID = 4708
        private const val CHANNEL = "zechat_ongoing_calls"
        /**
         * start and onStartCommand both refuse while this is false; it is public so other code can
         * set it.
         */
        var visible = false
        /**
         * The instance currently holding the call, which pulse and stop reach through this field.
         */
        private var active: CallContinuityService? = null
        private var pendingBinding: String? = null
        /**
         * Raised by each start and each release, so it tells apart the intent of the latest
         * attempt.
         */
        private var pendingRevision = 0
        private var pending: ((Boolean) -> Unit)? = null
        private val closedBindings = LinkedHashSet<String>()

        /**
         * The oldest entries are evicted first, which keeps at most 128.
         */
        private fun LinkedHashSet<String>.remember(value: String) {
            add(value)
            while (size > 128) remove(first())
        }

        /**
         * Exactly 32 characters, each 0-9 or a-f.
         */
        private fun valid(value: String) =
            value.matches(Regex("^[0-9a-f]{32}$"))

        /**
         * Does nothing unless owner is the pending one, so a reply is never answered twice or for
         * a different owner.
         */
        private fun reject(owner: String) {
            if (pendingBinding != owner) return
            pendingBinding = null
            pendingRevision++
            closedBindings.remember(owner)
            val result = pending
            pending = null
            result?.invoke(false)
        }

        fun start(
            activity: Activity,
            owner: String,
            microphone: Boolean,
            camera: Boolean,
            reply: (Boolean) -> Unit
        ) {
            // Only one reply may be outstanding, and another owner cannot take over while one is
            // pending. The same owner may call start again once its earlier reply has arrived.
            if (
                !visible ||
                !valid(owner) ||
                owner in closedBindings ||
                pending != null ||
                pendingBinding != null && pendingBinding != owner
            ) {
                reply(false)
                return
            }
            pendingBinding = owner
            pendingRevision++
            pending = reply
            val intent = Intent(activity, CallContinuityService::class.java)
                .putExtra("binding", owner)
                .putExtra("revision", pendingRevision)
                .putExtra("microphone", microphone)
                .putExtra("camera", camera)
            // If the system refuses to start the service, the owner is rejected and the reply gets
            // false at once.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.startForegroundService(intent)
                } else activity.startService(intent)
            } catch (_: Exception) {
                reject(owner)
            }
        }

        /**
         * Refreshes lastPulse and returns true only for the owner of a running foreground service.
         * Once 45 seconds have passed, a late pulse cannot revive it, even before the watchdog
         * fires.
         */
        fun pulse(owner: String): Boolean {
            val service = active
            if (
                service == null ||
                !valid(owner) ||
                pendingBinding != owner ||
                service.binding != owner ||
                !service.foregroundStarted ||
                SystemClock.elapsedRealtime() - service.lastPulse >= 45_000L
            ) {
                return false
            }
            service.lastPulse = SystemClock.elapsedRealtime()
            return true
        }

        /**
         * The owner is closed even if it never started, so a later start with it is refused.
         */
        fun stop(owner: String) {
            if (!valid(owner)) return
            closedBindings.remember(owner)
            if (pendingBinding == owner) reject(owner)
            if (active?.binding == owner) active?.shutdown()
        }
    }
}
