/*
 * Bridges two Flutter method-channel requests to Android UI: picking a phone contact through the
 * system picker, and scanning a QR code through the Play services code scanner. Each kind holds at
 * most one outstanding MethodChannel.Result, and a second request while one is held is answered
 * with "busy". The pick only completes when the activity's results are passed to activityResult.
 * dispose answers any held result with null.
 */
package com.alnolia.zelychat

import android.app.Activity
import android.content.Intent
import android.provider.ContactsContract
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import io.flutter.plugin.common.MethodChannel

internal class ContactTools(private val activity: MainActivity) {
    /**
     * Identifies the picker's result in activityResult; results with any other code are left to
     * other handlers by returning false.
     */
    val requestCode = 5734
    /**
     * Result of the contact pick in flight, or null when none is waiting.
     */
    private var pending: MethodChannel.Result? = null
    private var scan: MethodChannel.Result? = null

    fun pick(result: MethodChannel.Result) {
        if (pending != null) { result.error("busy", "Contact selection active", null); return }
        pending = result
        // If the picker cannot be started, the slot is freed so later picks are not refused as
        // busy.
        try {
            activity.startActivityForResult(
                Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI),
                requestCode,
            )
        } catch (_: Exception) { pending = null; result.error("unavailable", "Contact picker unavailable", null) }
    }

    fun activityResult(code: Int, status: Int, data: Intent?): Boolean {
        if (code != requestCode) return false
        // A matching code with nothing pending, for example after dispose, is still reported as
        // handled.
        val result = pending ?: return true
        pending = null
        // Cancellation or a missing URI gives success(null), so the Dart side sees a cancel rather
        // than an error.
        val uri = if (status == Activity.RESULT_OK) data?.data else null
        if (uri == null) { result.success(null); return true }
        if (uri.scheme != "content") { result.error("invalid", "Invalid contact selection", null); return true }
        try {
            activity.contentResolver.query(
                uri,
                arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER),
                null,
                null,
                null,
            )?.use { cursor ->
                if (!cursor.moveToFirst()) { result.error("unavailable", "Contact unavailable", null); return true }
                // Null columns become empty strings, and values are cut to 60 and 40 characters,
                // so a 50-digit number comes back as its first 40 digits.
                result.success(mapOf(
                    "name" to (cursor.getString(0) ?: "").take(60),
                    "phone" to (cursor.getString(1) ?: "").take(40),
                ))
                return true
            }
            // Reached when the query returns no cursor.
            result.error("unavailable", "Contact unavailable", null)
        } catch (_: Exception) { result.error("unavailable", "Contact unavailable", null) }
        return true
    }

    fun scan(result: MethodChannel.Result) {
        if (scan != null) { result.error("busy", "Scanner active", null); return }
        scan = result
        // Only QR codes are accepted.
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .enableAutoZoom()
            .build()
        try {
            GmsBarcodeScanning.getClient(activity, options).startScan()
                .addOnSuccessListener { barcode ->
                    if (scan == result) {
                        scan = null
                        // An IllegalArgumentException from ContactQrPayload.checked is reported as
                        // invalid_qr.
                        try { result.success(ContactQrPayload.checked(barcode.rawValue)) }
                        catch (_: IllegalArgumentException) { result.error("invalid_qr", "QR payload invalid", null) }
                    }
                }
                .addOnCanceledListener { if (scan == result) { scan = null; result.success(null) } }
                .addOnFailureListener {
                    if (scan == result) {
                        scan = null
                        result.error("unavailable", "Scanner unavailable. Google Play services and its scanner module are required.", null)
                    }
                }
        } catch (_: Exception) { scan = null; result.error("unavailable", "Scanner unavailable", null) }
    }

    /**
     * Held results are answered with null, which reads as a cancel; a later scanner callback then
     * fails its identity check and does nothing.
     */
    fun dispose() {
        pending?.success(null)
        pending = null
        scan?.success(null)
        scan = null
    }
}
