/*
 * Checks the document channels. media-export asks the user for a destination through the system
 * create-document picker, then writes bytes there under the ticket that choose returned.
 * private-pdf keeps opened PDF bytes under an id and renders pages as PNG until close or pause.
 * documents hands bytes to another app's viewer through the app's own provider, or plays audio in
 * a dialog until it ends. Destinations come from the Documents provider, pickers are answered with
 * the answer helper, and slow replies are waited for with await or Host.eventually.
 */
package com.alnolia.zelychat

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.Mp4

@RunWith(RobolectricTestRunner::class)
class DocumentsTest {
    /**
     * The controller is kept so that a test can pause the activity.
     */
    private val controller = Host.start()
    private val activity = controller.get()
    /**
     * A UUID-shaped operation; the invalid case below uses "x" instead.
     */
    private val operation = "0f4c5a6e-1b2d-4c3e-8f90-a1b2c3d4e5f6"

    @Test
    fun mediaExportWritesTheChosenDocument() {
        // 70,000 bytes, more than 64 KiB, written in one call.
        val bytes = ByteArray(70_000) { it.toByte() }
        // An empty destination; its URI is what the picker will hand back.
        val destination = Documents.offer("facture.pdf", "application/pdf", ByteArray(0))
        val choose = activity.call("media-export", "choose", mapOf("operation" to operation, "mime" to "application/pdf", "name" to "facture.pdf"))
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(activity).peekNextStartedActivityForResult().intent.action)
        // Answering the create-document request with the destination completes choose with a
        // ticket string.
        activity.answer(Intent().setData(destination))
        val ticket = choose.await().value as String
        val write = activity.call("media-export", "write", mapOf("operation" to operation, "ticket" to ticket, "bytes" to bytes.copyOf()))
        // write needs both the operation and its ticket; it answers true, and the destination file
        // then holds every byte.
        assertEquals(true, write.await().value)
        assertArrayEquals(bytes, Documents.file(destination).readBytes())

        val cancelled = activity.call("media-export", "choose", mapOf("operation" to operation, "mime" to "image/png", "name" to "a/b"))
        // cancel answers null and the pending choose completes with null; the still-open picker
        // request is answered with RESULT_CANCELED afterwards.
        assertNull(activity.call("media-export", "cancel", mapOf("operation" to operation)).value)
        assertTrue(cancelled.done)
        assertNull(cancelled.value)
        activity.answer(null, android.app.Activity.RESULT_CANCELED)
        // A malformed operation and a text/html type are both refused with invalid.
        assertEquals("invalid", activity.call("media-export", "choose", mapOf("operation" to "x", "mime" to "image/png", "name" to "n")).code)
        assertEquals("invalid", activity.call("media-export", "choose", mapOf("operation" to operation, "mime" to "text/html", "name" to "n")).code)
    }

    @Test
    fun privatePdfOpensRendersPagesAndCloses() {
        // Two blank PDFBox pages, each of the default US Letter size, 612 by 792 points.
        val pdf = ByteArrayOutputStream().also { out -> PDDocument().use { it.addPage(PDPage()); it.addPage(PDPage()); it.save(out) } }.toByteArray()
        val id = "0123456789abcdef0123456789abcdef"
        // open answers the id together with the page count.
        assertEquals(mapOf("id" to id, "pages" to 2), activity.call("private-pdf", "open", mapOf("id" to id, "bytes" to pdf)).await().value)
        val png = (activity.call("private-pdf", "page", mapOf("id" to id, "page" to 1)).await().value as Map<*, *>)["png"] as ByteArray
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(png, 0, png.size, bounds)
        // The PNG's size is the one PrivatePdfPolicy.rasterSize gives for the page's points.
        assertEquals(PrivatePdfPolicy.rasterSize(612, 792), bounds.outWidth to bounds.outHeight)
        // Pages are numbered from 0, so index 2 of a two-page document is unavailable.
        assertEquals("private_pdf_unavailable", activity.call("private-pdf", "page", mapOf("id" to id, "page" to 2)).await().code)
        // After close, even page 0 is unavailable.
        assertNull(activity.call("private-pdf", "close", mapOf("id" to id)).await().value)
        assertEquals("private_pdf_unavailable", activity.call("private-pdf", "page", mapOf("id" to id, "page" to 0)).await().code)
        // Bytes that are not a PDF are refused with invalid.
        assertEquals("invalid", activity.call("private-pdf", "open", mapOf("id" to id, "bytes" to "PDF-1.7".toByteArray())).code)

        assertEquals(2, (activity.call("private-pdf", "open", mapOf("id" to id, "bytes" to pdf)).await().value as Map<*, *>)["pages"])
        // After reopening, a pause ends the document, and page then answers closed.
        controller.pause()
        assertEquals("closed", activity.call("private-pdf", "page", mapOf("id" to id, "page" to 0)).await().code)
    }

    @Test
    fun documentIsSharedWithAViewerThroughTheProvider() {
        val pdf = "%PDF-1.4 contrat".toByteArray()
        // With no app able to view the PDF, open answers no_viewer.
        assertEquals("no_viewer", activity.call("documents", "open", mapOf("bytes" to pdf, "mime" to "application/pdf")).await().code)
        val viewer = ComponentName("org.example.viewer", "org.example.viewer.View")
        shadowOf(activity.packageManager).addActivityIfNotPresent(viewer)
        // The DEFAULT category is needed for the viewer to match an implicit VIEW intent.
        shadowOf(activity.packageManager).addIntentFilterForActivity(viewer,
            IntentFilter(Intent.ACTION_VIEW, "application/pdf").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        assertEquals(true, activity.call("documents", "open", mapOf("bytes" to pdf, "mime" to "application/pdf")).await().value)
        // The viewer is reached through a chooser, whose EXTRA_INTENT carries the shared content
        // URI.
        val chooser = shadowOf(activity).nextStartedActivity
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.data!!
        assertEquals("com.alnolia.zelychat.native.documents", shared.authority)
        // Reading that URI through the content resolver gives back the exact bytes.
        assertArrayEquals(pdf, activity.contentResolver.openInputStream(shared)!!.use { it.readBytes() })
        // A text/html type is refused with invalid.
        assertEquals("invalid", activity.call("documents", "open", mapOf("bytes" to pdf, "mime" to "text/html")).code)
    }

    /**
     * A temporary M4A file that Mp4.write gives a 4,000 ms duration; Host.start also gives the
     * shadow media player 4,000 ms.
     */
    private fun audio() = File.createTempFile("vocal", ".m4a").also { Mp4.write(it, 4_000, ByteArray(500)) }.readBytes()

    @Test
    fun audioPlaysToEndInSecurePlayback() {
        val id = "fedcba9876543210fedcba9876543210"
        val play = activity.call("documents", "playToEnd", mapOf("bytes" to audio(), "mime" to "audio/mp4", "playbackId" to id))
        // The playback dialog is shown from other work, so the test waits until it is showing.
        Host.eventually { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        val label = shadowOf(dialog).view.let { (it as android.view.ViewGroup).getChildAt(0) as TextView }
        // The label shows the 4,000 ms duration in whole seconds: 4 s.
        assertEquals("Durée : 4 s", label.text.toString())
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))
        val state = activity.call("documents", "playbackState", mapOf("playbackId" to id)).value as Map<*, *>
        // After 1,000 ms of looper time, the position lies between 1,000 and 1,100 ms, the
        // duration is 4,000 ms and playback is on.
        assertTrue(state["positionMs"] as Int in 1_000..1_100)
        assertEquals(listOf(4_000, true), listOf(state["durationMs"], state["playing"]))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(3_500))
        // Another 3,500 ms brings the total to 4,500 ms, past the 4,000 ms end, so playToEnd
        // answers true and its state is gone.
        assertEquals(true, play.value)
        assertNull(activity.call("documents", "playbackState", mapOf("playbackId" to id)).value)

        val stopped = activity.call("documents", "playToEnd", mapOf("bytes" to audio(), "mime" to "audio/mp4", "playbackId" to id))
        // Waits for the second playback's own dialog before clearing; clear ends the playback with
        // false.
        Host.eventually { ShadowAlertDialog.getLatestAlertDialog() !== dialog }
        activity.call("documents", "clear")
        assertEquals(false, stopped.value)
    }
}
