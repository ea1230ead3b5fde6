/*
 * Tests two plug-in channels through a started activity: session-gate, whose one lease several
 * engines contend for, and notifications, which posts, cancels and reports taps. JUnit makes a
 * fresh instance for each test, so each test gets its own activity, which finish tears down unless
 * it is already destroyed. secondEngine plays another isolate with its own messenger.
 */
package com.alnolia.zelychat

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionGatePluginTest {
    private val controller = Host.start()
    private val activity = controller.get()
    private val recipient = "7d1e2f30-4a5b-4c6d-9e8f-0a1b2c3d4e5f"
    private val event = "0f4c5a6e-1b2d-4c3e-8f90-a1b2c3d4e5f6"
    private val manager = activity.getSystemService(NotificationManager::class.java)

    @After
    fun finish() { if (!activity.isDestroyed) controller.pause().stop().destroy() }

    /** A second Dart isolate's engine, with the app's plug-ins registered as Flutter would. */
    private fun secondEngine() = FlutterEngine(activity).also { GeneratedPluginRegistrant.registerWith(it) }

    @Test
    fun oneLeaseIsSharedByEveryEngine() {
        // acquire answers with a token, which release later takes.
        val first = activity.call("session-gate", "acquire").value as String
        val other = secondEngine()
        val waiting = other.call("session-gate", "acquire")
        // The second engine's acquire stays unanswered while the lease is held.
        assertFalse(waiting.done)
        // Releasing from an engine that does not hold the lease gives owner.
        assertEquals("owner", other.call("session-gate", "release", first).code)
        // A release by the holder passes the lease to the waiting acquire.
        assertNull(activity.call("session-gate", "release", first).value)
        assertTrue(waiting.value is String)
        // The lease now sits with the second engine, so this release gives owner.
        assertEquals("owner", activity.call("session-gate", "release", first).code)

        val queued = activity.call("session-gate", "acquire")
        val third = secondEngine()
        val failing = third.call("session-gate", "acquire")
        other.destroy()
        third.destroy()
        // With the holder's engine gone, the queued acquire gets the lease; the destroyed third
        // engine's acquire was answered busy.
        assertTrue(queued.value is String)
        assertEquals("busy", failing.code)

        val expiring = secondEngine().call("session-gate", "acquire")
        // Idling 30 seconds of main-looper time lets the pending acquire end with busy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals("busy", expiring.code)
    }

    private fun message(extra: Map<String, Any> = emptyMap()) =
        mapOf("kind" to "message", "event_id" to event, "recipient" to recipient) + extra

    @Test
    fun notificationsArePostedForValidPayloadsAndCancelledByRecipient() {
        assertEquals(false, activity.call("notifications", "showMessage", message()).value)
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(true, activity.call("notifications", "showMessage", message()).value)
        val call = mapOf("kind" to "call", "event_id" to event, "recipient" to recipient, "timeout_ms" to 30_000)
        assertEquals(true, activity.call("notifications", "showCall", call).value)
        val other = "11111111-2222-4333-8444-555555555555"
        assertEquals(true, activity.call("notifications", "showMessage", message() + ("recipient" to other)).value)
        // Tags read zechat.<kind>.<recipient>.<event_id>, so one event for two recipients makes
        // two notifications.
        assertEquals(setOf("zechat.message.$recipient.$event", "zechat.call.$recipient.$event", "zechat.message.$other.$event"),
            manager.activeNotifications.map { it.tag }.toSet())
        // timeout_ms 30 000 becomes the notification's timeoutAfter.
        assertEquals(30_000L, manager.activeNotifications.first { it.tag.startsWith("zechat.call.") }.notification.timeoutAfter)

        // An unknown key, an upper-case recipient or a Double timeout each give unavailable.
        assertEquals("unavailable", activity.call("notifications", "showMessage", message(mapOf("extra" to 1))).code)
        assertEquals("unavailable", activity.call("notifications", "showMessage", message() + ("recipient" to recipient.uppercase())).code)
        assertEquals("unavailable", activity.call("notifications", "showCall", call + ("timeout_ms" to 30_000.0)).code)

        // Both notifications of that recipient go; the other recipient's stays.
        assertNull(activity.call("notifications", "cancelBinding", recipient).value)
        assertEquals(listOf("zechat.message.$other.$event"), manager.activeNotifications.map { it.tag })
    }

    @Test
    fun aTappedNotificationComesBackOnce() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.call("notifications", "showMessage", message())
        // The shadow exposes the Intent inside the content PendingIntent, so the test can deliver
        // the tap itself.
        val tap = shadowOf(manager.activeNotifications.single().notification.contentIntent).savedIntent
        val heard = mutableListOf<String>()
        activity.flutterEngine!!.dartExecutor.binaryMessenger.setDartHandler("com.alnolia.zelychat/notifications") { call, _ -> heard += call.method }

        // With zechat_event naming another event, the tap is not taken and Dart hears nothing.
        controller.newIntent(Intent(tap).putExtra("zechat_event", "11111111-2222-4333-8444-555555555555"))
        assertEquals(emptyList<String>(), heard)
        // The unchanged tap is announced with tapReady and kept for takeTap.
        controller.newIntent(Intent(tap))
        assertEquals(listOf("tapReady"), heard)
        assertEquals(mapOf("event_id" to event, "recipient" to recipient, "kind" to "message"),
            activity.call("notifications", "takeTap").value)
        assertNull(activity.call("notifications", "takeTap").value)

        // A tap that launches a new activity is also kept for takeTap.
        val launched = Host.start(Intent(tap)).get()
        assertEquals("message", (launched.call("notifications", "takeTap").value as Map<*, *>)["kind"])
    }
}
