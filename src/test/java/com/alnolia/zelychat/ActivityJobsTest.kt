/*
 * Drives the activity through its method channels the way Dart would, and checks how it answers
 * device jobs: location fixes, the call-continuity foreground service, invitation links, the
 * incoming-call ringtone, WebRTC audio ownership with Bluetooth permission, and contact picking or
 * scanning. Calls go out through the `call` extension and come back as a Reply. Its value or code
 * is read at once when the channel answers synchronously. Otherwise it is read after the test
 * supplies what the job is waiting for: a permission result, a simulated fix, a started service,
 * looper time or a picker result.
 */
package com.alnolia.zelychat

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.database.MatrixCursor
import android.location.Location
import android.location.LocationManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import com.cloudwebrtc.webrtc.audio.AudioSwitchManager
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The contacts provider's row for the picked contact. */
class Contacts : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every query gets one row holding the two values in projection order, so addRow throws unless
     * the activity asks for exactly two columns, name first and number second; a null projection
     * fails at `!!`.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, arguments: Array<out String>?, order: String?) =
        MatrixCursor(projection!!).apply { addRow(arrayOf("Awa Diallo", "+33 6 12 34 56 78")) }
    override fun getType(uri: Uri): String? = null
    /**
     * Writes are not supported: insert returns null, and delete and update report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, arguments: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, arguments: Array<out String>?) = 0
}

/**
 * JUnit builds a new instance for each test method, so every test gets its own freshly launched
 * activity from the fields below.
 */
@RunWith(RobolectricTestRunner::class)
class ActivityJobsTest {
    /**
     * Two random UUIDs and a 43-character last part make each test's link distinct; the invitation
     * test changes only that last part to tell an announced link from an ignored one.
     */
    private val link = "https://chat.app.example/invitation-appel/#${UUID.randomUUID()}:${UUID.randomUUID()}:" + "a".repeat(43)
    /**
     * The activity is set up with this link as its VIEW intent, so the link is already waiting to
     * be taken when a test begins.
     */
    private val controller = Host.start(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    private val activity = controller.get()
    /**
     * Shadow of the main looper, used to run posted work such as fix delivery and timed stops
     * before replies are read.
     */
    private val main = shadowOf(Looper.getMainLooper())

    /**
     * Walks the location outcomes in order: denial, busy while a request is pending, a fix,
     * cancellation, and a disabled provider.
     */
    @Test
    fun locationAnswersWithAFixOrTheReasonItCannot() {
        val manager = activity.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // No permission has been granted yet, so this request stays pending until the permission
        // result below answers it with permission_denied.
        val denied = activity.call("location", "currentPosition")
        activity.onRequestPermissionsResult(4723, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("permission_denied", denied.code)

        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // With the permission granted, the request waits for a fix, and a second request made
        // meanwhile is answered at once with busy, so only one request may be pending.
        val fix = activity.call("location", "currentPosition")
        assertEquals("busy", activity.call("location", "currentPosition").code)
        shadowOf(manager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 48.85; longitude = 2.35; accuracy = 12f
        })
        // The fix is delivered through the main looper, so the reply is read only after idling it.
        main.idle()
        // Each field comes back as a Double; the 12f accuracy widens to 12.0.
        assertEquals(mapOf("latitude" to 48.85, "longitude" to 2.35, "accuracy" to 12.0), fix.value)

        val cancelled = activity.call("location", "currentPosition")
        // cancelPosition answers null itself and ends the pending request with cancelled.
        assertNull(activity.call("location", "cancelPosition").value)
        assertEquals("cancelled", cancelled.code)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // With the network provider turned off, the request fails at once with location_disabled.
        assertEquals("location_disabled", activity.call("location", "currentPosition").code)
    }

    @Test
    fun callContinuityRunsTheServiceInTheForegroundUntilStopped() {
        // Lets the service post its foreground notification.
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val binding = "0123456789abcdef0123456789abcdef"
        val arguments = mapOf("binding" to binding, "microphone" to false, "camera" to false)
        // One key too many makes start answer false, so the argument map must hold exactly
        // binding, microphone and camera.
        assertEquals(false, activity.call("call-continuity", "start", arguments + ("extra" to 1)).value)
        val start = activity.call("call-continuity", "start", arguments)
        // The service is built from the intent the activity started and run through startCommand;
        // start is read only after that, and then answers true.
        val service = Robolectric.buildService(CallContinuityService::class.java,
            shadowOf(activity.application).nextStartedService).create().startCommand(0, 1).get()
        assertEquals(true, start.value)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // While the service runs, pulse with its binding answers true.
        assertEquals(true, activity.call("call-continuity", "pulse", binding).value)
        // stop answers null and makes the service stop itself; afterwards pulse and a new start
        // with that same binding both answer false.
        assertNull(activity.call("call-continuity", "stop", binding).value)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(false, activity.call("call-continuity", "pulse", binding).value)
        assertEquals(false, activity.call("call-continuity", "start", arguments).value)

        // The app goes to the background before the service receives its intent: the start is
        // refused, the service stops, and a later start waits for its service again.
        val hidden = activity.call("call-continuity", "start", arguments + ("binding" to "a".repeat(32)))
        controller.pause()
        val refused = Robolectric.buildService(CallContinuityService::class.java,
            shadowOf(activity.application).nextStartedService).create().startCommand(0, 1).get()
        assertEquals(false, hidden.value)
        assertTrue(shadowOf(refused).isStoppedBySelf)
        controller.resume()
        // After resume, a start with a new binding stays pending until its service runs, and here
        // the stop for that binding answers it with false instead.
        val later = activity.call("call-continuity", "start", arguments + ("binding" to "b".repeat(32)))
        assertFalse(later.done)
        activity.call("call-continuity", "stop", "b".repeat(32))
        assertEquals(false, later.value)
    }

    @Test
    fun invitationLinkIsTakenOnceAndNewOnesAreAnnounced() {
        // The launch link is handed out once; the second take answers null.
        assertEquals(link, activity.call("invitation-links", "take").value)
        assertNull(activity.call("invitation-links", "take").value)
        // assertSame shows the activity is not recreated by the rotation, and take still answers
        // null, so a taken link does not come back after the configuration change.
        controller.configurationChange(Configuration(activity.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
        })
        assertSame(activity, controller.get())
        assertNull(controller.get().call("invitation-links", "take").value)
        val heard = mutableListOf<String>()
        // Records each method the host sends to Dart on the invitation channel.
        activity.flutterEngine!!.dartExecutor.binaryMessenger.setDartHandler("com.alnolia.zelychat/invitation-links") { call, _ -> heard += call.method }
        // Appending one character makes the last part 44 characters long, and this link is not
        // announced.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link + "b")))
        assertEquals(emptyList<String>(), heard)
        // A different 43-character last part is announced with a single available call.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link.replace("a".repeat(43), "b".repeat(43)))))
        assertEquals(listOf("available"), heard)
        // clear drops the announced link, so the take that follows answers null.
        assertNull(activity.call("invitation-links", "clear").value)
        assertNull(activity.call("invitation-links", "take").value)
    }

    /**
     * Reads the activity's incomingAlert field and then that object's player field by reflection;
     * the result is null once the alert has let go of its player.
     */
    private fun alertPlayer(): MediaPlayer? {
        val alert = MainActivity::class.java.getDeclaredField("incomingAlert").apply { isAccessible = true }.get(activity)
        return IncomingAlert::class.java.getDeclaredField("player").apply { isAccessible = true }.get(alert) as MediaPlayer?
    }

    @Test
    fun incomingAlertLoopsTheRingtoneForItsCallWhileInTheForeground() {
        val id = UUID.randomUUID().toString()
        // Starting with an id and a duration of 2,000 ms answers true, and the player loops the
        // ringtone.
        assertEquals(true, activity.call("incoming-alert", "start", mapOf("id" to id, "durationMs" to 2_000)).value)
        assertTrue(alertPlayer()!!.isPlaying && alertPlayer()!!.isLooping)
        // A stop carrying another id leaves this alert playing.
        activity.call("incoming-alert", "stop", mapOf("id" to UUID.randomUUID().toString()))
        assertTrue(alertPlayer()!!.isPlaying)
        // When 2,000 ms of looper time have passed, the alert ends by itself and drops its player.
        main.idleFor(Duration.ofMillis(2_000))
        assertNull(alertPlayer())
        assertEquals(false, activity.call("incoming-alert", "start", mapOf("id" to "call-1", "durationMs" to 2_000)).value)
        // Once the activity is paused, start answers false, even for the id that was accepted
        // earlier.
        controller.pause()
        assertEquals(false, activity.call("incoming-alert", "start", mapOf("id" to id, "durationMs" to 2_000)).value)
    }

    @Test
    fun audioOwnerAndBluetoothAccess() {
        // Passing false turns off the WebRTC plugin's own audio session management and answers
        // null.
        assertNull(activity.call("audio-owner", "setWebRtcOwner", false).value)
        assertFalse(AudioSwitchManager.isAudioSessionManagementEnabled())
        // A non-boolean argument is answered with invalid.
        assertEquals("invalid", activity.call("audio-owner", "setWebRtcOwner", "yes").code)
        // The first request waits for the permission result and a second one made meanwhile gets
        // busy; the denial under request code 4781 answers the first with false, not an error.
        val denied = activity.call("audio-access", "requestBluetooth")
        assertEquals("busy", activity.call("audio-access", "requestBluetooth").code)
        activity.onRequestPermissionsResult(4781, arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(false, denied.value)
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // With the permission already held, the request answers true at once.
        assertEquals(true, activity.call("audio-access", "requestBluetooth").value)
    }

    @Test
    fun contactIsPickedOrScanned() {
        // Registers the Contacts provider under the contacts authority, so the query the activity
        // makes for the picked URI reaches its one row.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        val pick = activity.call("contact-tools", "pick")
        // The picker's answer is a data URI under the contacts authority; the pending pick
        // completes with that row's name and phone.
        activity.answer(Intent().setData(Uri.parse("content://com.android.contacts/data/7")))
        assertEquals(mapOf("name" to "Awa Diallo", "phone" to "+33 6 12 34 56 78"), pick.value)
        val cancelled = activity.call("contact-tools", "pick")
        // A cancelled picker completes the pick with null, not an error.
        activity.answer(null, Activity.RESULT_CANCELED)
        assertTrue(cancelled.done)
        assertNull(cancelled.value)

        GmsBarcodeScanning.show("zelychat:contact:42")
        // The value shown to the scanner comes back unchanged.
        assertEquals("zelychat:contact:42", activity.call("contact-tools", "scan").await().value)
        GmsBarcodeScanning.show("x".repeat(2_049))
        // A value of 2,049 characters is refused with invalid_qr.
        assertEquals("invalid_qr", activity.call("contact-tools", "scan").await().code)
        // With no value shown, the scan answers unavailable.
        assertEquals("unavailable", activity.call("contact-tools", "scan").await().code)
    }
}
