/*
 * Asks for BLUETOOTH_CONNECT on Android 12 and later and answers one stored Flutter result with
 * whether it is granted. request stores the result and shows the system prompt under requestCode.
 * The activity then calls permissionResult when that code returns, or dispose on teardown, so the
 * stored result gets its answer.
 */
package com.alnolia.zelychat

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build

import io.flutter.plugin.common.MethodChannel

class BluetoothAudioAccess(private val activity: Activity) {
    private var pending: MethodChannel.Result? = null
    val requestCode = 4781

    /**
     * Below Android 12 this is not a runtime permission, so it counts as granted.
     */
    private fun granted(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    fun request(result: MethodChannel.Result) {
        // Only one prompt may be outstanding; a second caller gets "busy" and does not replace the
        // first.
        if (pending != null) {
            result.error("busy", "Bluetooth permission already pending", null)
            return
        }
        if (granted()) {
            result.success(true)
            return
        }
        pending = result
        try {
            activity.requestPermissions(
                arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
                requestCode
            )
        } catch (_: Exception) {
            finish(false)
        }
    }

    fun permissionResult() = finish(granted())

    /**
     * Clearing pending before replying means a later dispose or a repeated callback finds nothing
     * left to answer.
     */
    private fun finish(value: Boolean) {
        val result = pending
        pending = null
        result?.success(value)
    }

    fun dispose() = finish(false)
}
