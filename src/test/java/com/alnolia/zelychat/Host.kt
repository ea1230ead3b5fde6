package com.alnolia.zelychat

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.security.Security
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.host.DeviceKeyStore

/** The host's part: Android's side set up through Robolectric, and Dart's calls over the engine. */
object Host {
    fun start(intent: Intent? = null): ActivityController<MainActivity> {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(DeviceKeyStore())
        Robolectric.setupContentProvider(Documents::class.java, "host.documents")
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(4_000, 0) }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Waits up to ten seconds, running the main looper, until the condition holds. */
    fun eventually(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) { idle(); Thread.sleep(5) }
    }

    /** Runs what the main looper holds, including replies posted from worker threads. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

/**
 * A reply as Dart sees it: a value, an error code, or "notImplemented". Bytes are copied when the
 * reply arrives, as Flutter's codec would encode them then.
 */
class Reply : MethodChannel.Result {
    var done = false
    var value: Any? = null
    var code: String? = null

    private fun copied(value: Any?): Any? = when (value) {
        is ByteArray -> value.copyOf()
        is Map<*, *> -> value.mapValues { copied(it.value) }
        else -> value
    }

    override fun success(result: Any?) { value = copied(result); done = true }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { code = errorCode; done = true }
    override fun notImplemented() { code = "notImplemented"; done = true }

    /** Waits up to ten seconds for worker threads to answer through the main looper. */
    fun await(): Reply {
        val end = System.currentTimeMillis() + 10_000
        while (!done && System.currentTimeMillis() < end) { Host.idle(); Thread.sleep(5) }
        return this
    }
}

/** Dart's side of one call on `com.alnolia.zelychat/<channel>`. */
fun FlutterEngine.call(channel: String, method: String, arguments: Any? = null): Reply =
    Reply().also {
        dartExecutor.binaryMessenger.send("com.alnolia.zelychat/$channel", MethodCall(method, arguments), it)
    }

fun MainActivity.call(channel: String, method: String, arguments: Any? = null) =
    flutterEngine!!.call(channel, method, arguments)

/** The system picker's answer to the activity's last request for a result. */
fun MainActivity.answer(data: Intent?, resultCode: Int = Activity.RESULT_OK) {
    val request = shadowOf(this).nextStartedActivityForResult
    shadowOf(this).receiveResult(request.intent, resultCode, data)
}

/** Another app's documents, as a picker hands them out: name, type and bytes behind a content URI. */
class Documents : ContentProvider() {
    companion object {
        private val types = mutableMapOf<String, String?>()
        private val names = mutableMapOf<String, String>()
        private val folder = File(System.getProperty("java.io.tmpdir"), "host-documents-${System.nanoTime()}")

        fun file(uri: Uri) = File(folder.apply { mkdirs() }, uri.lastPathSegment!!)

        fun offer(name: String, type: String?, bytes: ByteArray): Uri {
            val uri = Uri.parse("content://host.documents/${System.nanoTime()}")
            types[uri.toString()] = type
            names[uri.toString()] = name
            file(uri).writeBytes(bytes)
            return uri
        }
    }

    override fun onCreate() = true
    override fun getType(uri: Uri) = types[uri.toString()]
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       arguments: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(names[uri.toString()])) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, arguments: Array<out String>?) = if (file(uri).delete()) 1 else 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, arguments: Array<out String>?) = 0
}
