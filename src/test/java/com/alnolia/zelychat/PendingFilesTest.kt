/*
 * Checks the pending-files channel, which takes a file from a picker, a voice recording or a video
 * clip and keeps it for a binding, then serves it back by id through describe, read and delete.
 * Each stored file is answered with a meta map: name, mime, size, sha256, kind and id. The pick
 * helper starts a channel method, answers the picker with a Documents URI and awaits. The files
 * helper sends the binding together with an id. Video tests work through a dialog that is found by
 * walking its views, with its text fields filled and its prepare button pressed.
 */
package com.alnolia.zelychat

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.Mp4

@RunWith(RobolectricTestRunner::class)
class PendingFilesTest {
    private val activity = Host.start().get()
    /**
     * The binding is merged into each call's arguments.
     */
    private val binding = mapOf("binding" to "zechat.native.draft.1")

    /**
     * method defaults to pick; the photo test passes prepareMomentPhoto instead.
     */
    private fun pick(name: String, type: String?, bytes: ByteArray, method: String = "pick"): Reply {
        val reply = activity.call("pending-files", method, binding)
        activity.answer(Intent().setData(Documents.offer(name, type, bytes)))
        return reply.await()
    }

    /**
     * id may be null, as it is for describe.
     */
    private fun files(method: String, id: Any?) = activity.call("pending-files", method, binding + ("id" to id)).await()

    @Test
    fun pickedDocumentIsStoredEncryptedAndServedBack() {
        val bytes = "Compte rendu".toByteArray()
        val reply = activity.call("pending-files", "pick", binding)
        // A second pick while the first is still waiting is answered with busy.
        assertEquals("busy", activity.call("pending-files", "pick", binding).code)
        activity.answer(Intent().setData(Documents.offer("notes.txt", "text/plain", bytes)))
        val meta = reply.await().value as Map<*, *>
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        // A text/plain document is kept under its own name and type, with kind file and the
        // SHA-256 of its bytes.
        assertEquals(listOf("notes.txt", "text/plain", bytes.size, sha, "file"),
            listOf(meta["name"], meta["mime"], meta["size"], meta["sha256"], meta["kind"]))
        // describe, given no id, returns the binding's stored meta, identical to what pick
        // answered.
        assertEquals(meta, files("describe", null).value)
        val stored = File(activity.noBackupFilesDir, "native-pending").walk().first { it.name == "pending.bin" }
        // Decoding as ISO-8859-1 maps each byte to one character, so a plaintext copy would show
        // up in the search.
        assertFalse(String(stored.readBytes(), Charsets.ISO_8859_1).contains("Compte rendu"))
        assertArrayEquals(bytes, (files("read", meta["id"]).value as Map<*, *>)["bytes"] as ByteArray)
        // Reading with an id other than the stored one fails with storage.
        assertEquals("storage", files("read", "another-id").code)
        assertNull(files("delete", meta["id"]).value)
        assertNull(files("describe", null).value)
    }

    @Test
    fun unsupportedTypeAndCancelledPickAreNotStored() {
        // An executable type is refused with invalid and nothing is stored.
        assertEquals("invalid", pick("setup.exe", "application/x-msdownload", byteArrayOf(1, 2)).code)
        val reply = activity.call("pending-files", "pick", binding)
        activity.answer(null, android.app.Activity.RESULT_CANCELED)
        assertTrue(reply.await().done)
        // A cancelled picker completes with null.
        assertNull(reply.value)
        assertNull(files("describe", null).value)
    }

    @Test
    fun momentPhotoBecomesJpegWithinItsLongSide() {
        // A 2000 by 1000 red PNG, its long side above 1280.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val meta = pick("photo.png", "image/png", png, "prepareMomentPhoto").value as Map<*, *>
        // The photo is renamed to .jpg, typed image/jpeg and given kind image.
        assertEquals(listOf("photo.jpg", "image/jpeg", "image"), listOf(meta["name"], meta["mime"], meta["kind"]))
        val jpeg = (files("read", meta["id"]).value as Map<*, *>)["bytes"] as ByteArray
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, bounds)
        // The long side is scaled from 2000 down to 1280, a factor of 0.64, so the short side
        // becomes 1000 × 0.64 = 640.
        assertEquals(listOf(1280, 640), listOf(bounds.outWidth, bounds.outHeight))
        // The bytes begin with the JPEG start marker FF D8.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))
    }

    @Test
    fun voiceRecordingIsStagedAndTooShortOneRefused() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // record stays pending until stop or cancel, and isRecording answers true in the meantime.
        val recording = activity.call("voice", "record", binding)
        assertEquals(true, activity.call("voice", "isRecording").value)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        // After 900 ms of looper time, stop answers null and the recording completes with its
        // meta.
        assertNull(activity.call("voice", "stop").value)
        val meta = recording.await().value as Map<*, *>
        assertEquals(listOf("vocal.m4a", "audio/mp4", "voice"), listOf(meta["name"], meta["mime"], meta["kind"]))
        val bytes = (files("read", meta["id"]).value as Map<*, *>)["bytes"] as ByteArray
        // The stored file lasts 900 ms, the looper time that passed before stop.
        assertEquals(900L, Mp4.durationMs(bytes.inputStream()))
        assertNull(files("delete", meta["id"]).value)

        val short = activity.call("voice", "record", binding)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        activity.call("voice", "stop")
        // A 300 ms recording is refused with too_short.
        assertEquals("too_short", short.await().code)
        val cancelled = activity.call("voice", "record", binding)
        // cancel completes the pending recording with null.
        activity.call("voice", "cancel")
        assertTrue(cancelled.done)
        assertNull(cancelled.value)
    }

    /**
     * Lists a view and then all of its descendants, depth first, each parent ahead of its
     * children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Writes an MP4 of the given duration, offers it to prepareVideo, and waits for the clip
     * dialog to show.
     */
    private fun openVideoDialog(durationMs: Long = 3_000): Pair<Reply, AlertDialog> {
        val video = File.createTempFile("clip", ".mp4").also { Mp4.write(it, durationMs, ByteArray(2_000)) }
        val reply = activity.call("pending-files", "prepareVideo", binding)
        activity.answer(Intent().setData(Documents.offer("clip.mp4", "video/mp4", video.readBytes())))
        Host.eventually { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return reply to ShadowAlertDialog.getLatestAlertDialog()
    }

    /** Fills the dialog's fields with the given texts (none keeps what it shows) and prepares. */
    private fun prepare(dialog: AlertDialog, vararg texts: String): List<View> {
        val all = views(shadowOf(dialog).view)
        // zip stops at the shorter list, so each text goes to the field at the same position.
        all.filterIsInstance<EditText>().zip(texts).forEach { (field, text) -> field.setText(text) }
        // The prepare button is found by its label text.
        all.filterIsInstance<Button>().first { it.text == "Préparer cette vidéo" }.performClick()
        return all
    }

    @Test
    fun videoClipIsPreparedAndStaged() {
        val (reply, dialog) = openVideoDialog()
        // Decimal commas are accepted: the span from 0,5 to 2,5 gives a 2,000 ms clip.
        prepare(dialog, "0,5", "2,5")
        val meta = reply.await().value as Map<*, *>
        // The clip is renamed video.mp4 and given kind file.
        assertEquals(listOf("video.mp4", "video/mp4", "file"), listOf(meta["name"], meta["mime"], meta["kind"]))
        val bytes = (files("read", meta["id"]).value as Map<*, *>)["bytes"] as ByteArray
        assertEquals(2_000L, Mp4.durationMs(bytes.inputStream()))
        assertFalse(dialog.isShowing)

        // The first clip is deleted before the second one is staged.
        files("delete", meta["id"])
        // A 4001 ms source shows "4.001" as its end, whose product with 1000 rounds above 4001.
        val (prefilled, whole) = openVideoDialog(4_001)
        prepare(whole)
        val staged = prefilled.await().value as Map<*, *>
        val clip = (files("read", staged["id"]).value as Map<*, *>)["bytes"] as ByteArray
        // The prefilled fields keep the whole 4,001 ms source.
        assertEquals(4_001L, Mp4.durationMs(clip.inputStream()))
    }

    @Test
    fun videoDialogKeepsShortClipsAndAnnulerAnswersNull() {
        val (reply, dialog) = openVideoDialog()
        // The span from 1 to 1.5 is 500 ms, and it is refused inside the dialog.
        val all = prepare(dialog, "1", "1.5")
        Host.idle()
        assertTrue(dialog.isShowing)
        // The dialog stays open, the reply stays pending, and the first TextView shows the error.
        assertFalse(reply.done)
        assertTrue((all.first { it is TextView } as TextView).text.startsWith("Indiquez un extrait valide"))
        // The negative button closes the dialog and completes the reply with null.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Host.idle()
        assertTrue(reply.done)
        assertNull(reply.value)
    }
}
