/*
 * Prints one line per call, built by the local show function: it awaits the call's reply and
 * writes channel/method followed by the error code when the reply has one, otherwise the value,
 * with a ByteArray given only as its length in bytes. The calls run in turn on the one activity,
 * which is destroyed once all have printed.
 */
package com.alnolia.zelychat

import android.Manifest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** README's example: starts MainActivity in its host, plays Dart on a few channels, prints each reply. */
@RunWith(RobolectricTestRunner::class)
class ReadmeExample {
    @Test
    fun run() {
        val controller = Host.start()
        val activity = controller.get()
        // Without this grant showMessage answers false instead of posting.
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        fun show(channel: String, method: String, arguments: Any? = null) {
            val reply = activity.call(channel, method, arguments).await()
            val value = reply.value.let { if (it is ByteArray) "${it.size} bytes" else it }
            println("$channel/$method -> " + (reply.code?.let { "error $it" } ?: value))
        }
        show("session-gate", "acquire")
        show("backup-archive-crypto", "seal",
            mapOf("clear" to "bonjour".toByteArray(), "key" to ByteArray(32) { 7 }, "iv" to ByteArray(12) { 1 }))
        show("notifications", "showMessage", mapOf("kind" to "message",
            "event_id" to "0f4c5a6e-1b2d-4c3e-8f90-a1b2c3d4e5f6", "recipient" to "7d1e2f30-4a5b-4c6d-9e8f-0a1b2c3d4e5f"))
        show("voice", "isRecording")
        show("location", "whereAmI") // a mistake: no such method, so notImplemented
        show("invitation-links", "take")
        controller.destroy()
    }
}
