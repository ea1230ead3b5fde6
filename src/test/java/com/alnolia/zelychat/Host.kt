package com.alnolia.zelychat

import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.security.Security
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.host.DeviceKeyStore

/** The host's part: Android's side set up through Robolectric, and Dart's calls over the engine. */
object Host {
    fun start(intent: Intent? = null): ActivityController<MainActivity> {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(DeviceKeyStore())
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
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
fun MainActivity.call(channel: String, method: String, arguments: Any? = null): Reply =
    Reply().also {
        flutterEngine!!.dartExecutor.binaryMessenger
            .send("com.alnolia.zelychat/$channel", MethodCall(method, arguments), it)
    }
