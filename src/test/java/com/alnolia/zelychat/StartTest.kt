/*
 * Starts the activity and sends one method on each listed channel, checking that each reply has
 * finished and none is notImplemented, which is how a channel with no handler answers.
 * session-gate must also hand out a token string.
 */
package com.alnolia.zelychat

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startRegistersEveryChannelAndThePlugin() {
        val controller = Host.start()
        val activity = controller.get()
        // BLUETOOTH_CONNECT is granted first, so requestBluetooth finds it already held.
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals("com.alnolia.zelychat", activity.packageName)
        val calls = listOf(
            "location" to "cancelPosition", "call-continuity" to "pulse",
            "invitation-links" to "take", "incoming-alert" to "stop", "audio-owner" to "setWebRtcOwner",
            "audio-access" to "requestBluetooth", "contact-tools" to "scan", "media-export" to "cancel",
            "private-pdf" to "close", "backup-transfer-files" to "cleanup", "backup-set-files" to "cleanup",
            "backup-archive-crypto" to "seal", "voice" to "isRecording", "pending-files" to "cancelPicker",
            "documents" to "clear", "session-gate" to "acquire", "notifications" to "takeTap",
        )
        for ((channel, method) in calls) {
            // Only setWebRtcOwner gets an argument, true; every other method is sent null.
            val reply = activity.call(channel, method, if (method == "setWebRtcOwner") true else null).await()
            // Passing the channel as the assertion message names the failing channel.
            assertTrue(channel, reply.done)
            assertNotEquals(channel, "notImplemented", reply.code)
            if (channel == "session-gate") assertTrue(reply.value is String)
        }
        // No notification was tapped, so a second takeTap still answers null.
        assertTrue(activity.call("notifications", "takeTap").value == null)
        controller.destroy()
    }
}
