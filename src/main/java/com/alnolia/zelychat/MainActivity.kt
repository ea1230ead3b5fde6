/*
 * Hosts the Flutter UI and connects many named method channels to native helper objects, passing
 * them activity lifecycle, permission and activity-result callbacks. It also runs a one-shot
 * location lookup itself, with at most one pending Flutter result at a time. A generation counter
 * makes callbacks from a cancelled or finished lookup do nothing. Helpers are built in
 * configureFlutterEngine, and channel handlers reach them with !!, while lifecycle methods use
 * safe calls. Invitation links are offered from the launch intent and from later intents, and Dart
 * is told only about the later ones.
 */
package com.alnolia.zelychat

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import com.cloudwebrtc.webrtc.audio.AudioSwitchManager
import io.flutter.FlutterInjector
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import kotlin.math.abs

class MainActivity : FlutterActivity() {
    /**
     * Listener for the pre-API-30 single-update path, kept so clear can unregister it.
     */
    private var listener: LocationListener? = null
    /**
     * Cancellation handle for the API 30+ getCurrentLocation path; clear cancels it.
     */
    private var cancellation: CancellationSignal? = null
    private var contactTools: ContactTools? = null
    /**
     * Timeout task for the active lookup; clear removes it from the handler.
     */
    private var deadline: Runnable? = null
    private var documents: DocumentFiles? = null
    private var incomingAlert: IncomingAlert? = null
    private var bluetoothAudio: BluetoothAudioAccess? = null
    private var mediaExport: MediaExport? = null
    private var privatePdf: PrivatePdfFiles? = null
    private var voice: VoiceCapture? = null
    private var videoPreparation: VideoPreparationPicker? = null
    private var pendingFiles: PendingFiles? = null
    /**
     * Flutter result of the active location lookup; non-null means a lookup is in progress and new
     * requests get "busy".
     */
    private var pending: MethodChannel.Result? = null
    /**
     * Each async location callback captures this value and does nothing if it has changed; it is
     * incremented when a lookup starts and in clear.
     */
    private var generation = 0
    /**
     * Kept so onNewIntent can push "available" to Dart.
     */
    private var invitationChannel: MethodChannel? = null
    private val invitationLinks = InvitationLinks()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Request code for location permissions only; the Bluetooth and voice helpers have their own
     * codes, compared in onRequestPermissionsResult.
     */
    private val permissionRequest = 4723

    private fun manager() = getSystemService(LOCATION_SERVICE) as LocationManager
    /**
     * Either coarse or fine permission is enough to try a lookup; fine only adds GPS to the
     * provider list.
     */
    private fun hasPermission(): Boolean =
        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    /**
     * Passes the permission result to whichever helper owns the request code, then resumes or
     * fails the location lookup.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // If bluetoothAudio is null, the safe call gives null, which never equals an Int code, so
        // nothing is forwarded.
        if (requestCode == bluetoothAudio?.requestCode) bluetoothAudio?.permissionResult()
        if (requestCode == voice?.permissionRequest) voice?.permissionResult()
        // Ignores a location permission result when the lookup was already cancelled while the
        // dialog was open.
        if (requestCode != permissionRequest || pending == null) return
        if (hasPermission()) acquire(generation) else fail("permission_denied")
    }

    /**
     * Chooses the first provider that exists and is enabled, in the order network, "fused", then
     * GPS when fine permission is held. Example: with coarse only, network disabled and fused
     * enabled, the list is [network, fused] and fused is used. It arms a 15-second timeout and
     * then requests one fix through the API-appropriate call.
     */
    private fun acquire(version: Int) {
        // A stale version means this call belongs to a lookup that was already finished or
        // replaced.
        if (pending == null || version != generation) return
        if (!hasPermission()) return fail("permission_denied")
        val fine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val providers = buildList {
            add(LocationManager.NETWORK_PROVIDER); add("fused")
            if (fine) add(LocationManager.GPS_PROVIDER)
        }
        try {
            val provider = providers.firstOrNull {
                it in manager().allProviders && manager().isProviderEnabled(it)
            } ?: return fail("location_disabled")
            // The version check stops an old timeout from failing a newer lookup, in case it runs
            // despite being removed.
            deadline = Runnable { if (version == generation) fail("unavailable") }
            handler.postDelayed(deadline!!, 15_000)
            // API 30+ gets one fix with a cancellation signal, delivered on the main executor. A
            // null location counts as "unavailable".
            if (Build.VERSION.SDK_INT >= 30) {
                cancellation = CancellationSignal()
                manager().getCurrentLocation(provider, cancellation, mainExecutor) { location ->
                    if (version != generation || pending == null) return@getCurrentLocation
                    location?.let(::accept) ?: fail("unavailable")
                }
            } else {
                // Before API 30, one update is requested through a listener on the main looper.
                val update = object : LocationListener {
                    override fun onLocationChanged(value: Location) {
                        if (version == generation && pending != null) accept(value)
                    }
                    // Turning the chosen provider off while waiting ends the lookup at once
                    // instead of waiting for the timeout.
                    override fun onProviderDisabled(name: String) {
                        if (version == generation) fail("location_disabled")
                    }
                    override fun onProviderEnabled(name: String) = Unit
                    @Deprecated("Deprecated in Java")
                    override fun onStatusChanged(
                        name: String?,
                        status: Int,
                        extras: Bundle?
                    ) = Unit
                }
                listener = update
                @Suppress("DEPRECATION")
                manager().requestSingleUpdate(provider, update, Looper.getMainLooper())
            }
        } catch (_: SecurityException) {
            fail("permission_denied")
        } catch (_: Exception) {
            fail("unavailable")
        }
    }

    /**
     * Detaches the pending result and tears down the timer, cancellation signal and listener. It
     * increments generation so any callback still in flight is ignored. The first caller gets the
     * result and later callers get null, so a result is completed at most once.
     */
    private fun clear(): MethodChannel.Result? {
        val result = pending; pending = null; generation++
        deadline?.let(handler::removeCallbacks); deadline = null
        cancellation?.cancel(); cancellation = null
        // Failures from removing the listener are swallowed so teardown always finishes.
        listener?.let { try { manager().removeUpdates(it) } catch (_: Exception) {} }
        listener = null
        return result
    }

    /**
     * Rejects non-finite or out-of-range coordinates; for example, latitude 91.0 or longitude
     * -181.0 gives "unavailable" instead of a success.
     */
    private fun accept(value: Location) {
        if (!value.latitude.isFinite() || !value.longitude.isFinite() ||
            abs(value.latitude) > 90 || abs(value.longitude) > 180
        ) return fail("unavailable")
        // Accuracy is null when the fix has none, so Dart must handle a missing value.
        val result = mapOf(
            "latitude" to value.latitude, "longitude" to value.longitude,
            "accuracy" to if (value.hasAccuracy()) value.accuracy.toDouble() else null
        )
        clear()?.success(result)
    }

    /**
     * Does nothing when no lookup is pending, because clear then returns null; lifecycle methods
     * rely on this when they call it unconditionally.
     */
    private fun fail(code: String) {
        clear()?.error(code, "Location acquisition stopped", null)
    }

    /**
     * Creates each helper and registers its channel. Helpers used by other callbacks are stored in
     * fields, and the rest stay local to their handler.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.alnolia.zelychat/call-continuity",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "start" -> {
                    // The argument map must have exactly the keys binding, microphone and camera,
                    // with the right types. For example, {binding, microphone} or an extra key
                    // gives false, not an error.
                    val arguments = call.arguments as? Map<*, *>
                    val binding = arguments?.get("binding") as? String
                    val microphone = arguments?.get("microphone") as? Boolean
                    val camera = arguments?.get("camera") as? Boolean
                    if (
                        arguments?.keys !=
                            setOf("binding", "microphone", "camera") ||
                        binding == null ||
                        microphone == null ||
                        camera == null
                    ) {
                        result.success(false)
                        return@setMethodCallHandler
                    }
                    // Answered later through the callback, not inside the handler.
                    CallContinuityService.start(
                        this,
                        binding,
                        microphone,
                        camera,
                    ) { result.success(it) }
                }
                "pulse" -> result.success(
                    (call.arguments as? String)?.let { CallContinuityService.pulse(it) } ?: false,
                )
                "stop" -> {
                    (call.arguments as? String)?.let { CallContinuityService.stop(it) }
                    // Stop always reports success, even when the argument is not a String and
                    // nothing is stopped.
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        // The launch intent is only stored here; Dart fetches it with "take", and no "available"
        // event is sent for it.
        invitationLinks.offer(intent)
        invitationChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.alnolia.zelychat/invitation-links",
        ).also { channel ->
            channel.setMethodCallHandler { call, pendingResult ->
                when (call.method) {
                    "take" -> pendingResult.success(invitationLinks.take())
                    "clear" -> {
                        invitationLinks.clear()
                        pendingResult.success(null)
                    }
                    else -> pendingResult.notImplemented()
                }
            }
        }

        val loader = FlutterInjector.instance().flutterLoader()
        // Resolves the Flutter asset key so native code can open the bundled alert sound.
        val alertAsset = loader.getLookupKeyForAsset("assets/audio/incoming.wav")
        incomingAlert = IncomingAlert(this, alertAsset)
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.alnolia.zelychat/incoming-alert",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "start" -> {
                    // Id and duration are passed on as given, possibly null; the helper decides
                    // what the result is.
                    val started = incomingAlert!!.start(
                        call.argument<String>("id"),
                        call.argument<Int>("durationMs"),
                    )
                    result.success(started)
                }
                "stop" -> {
                    incomingAlert!!.stop(call.argument<String>("id"))
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }


        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.alnolia.zelychat/audio-owner",
        ).setMethodCallHandler { call, result ->
            if (call.method != "setWebRtcOwner") return@setMethodCallHandler result.notImplemented()
            // Any non-Boolean argument is rejected with "invalid" before the WebRTC audio switch
            // manager is changed.
            val delegated = call.arguments as? Boolean
                ?: return@setMethodCallHandler result.error("invalid", "Boolean required", null)
            AudioSwitchManager.setAudioSessionManagementEnabled(delegated)
            result.success(null)
        }
        // Its permission results come back through onRequestPermissionsResult by request code.
        bluetoothAudio = BluetoothAudioAccess(this)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger,
            "com.alnolia.zelychat/audio-access",
        ).setMethodCallHandler { call, result ->
            if (call.method == "requestBluetooth") bluetoothAudio!!.request(result)
            else result.notImplemented()
        }


        // Picker and scan results come back through onActivityResult.
        contactTools = ContactTools(this)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger,
            "com.alnolia.zelychat/contact-tools",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "pick" -> contactTools!!.pick(result)
                "scan" -> contactTools!!.scan(result)
                else -> result.notImplemented()
            }
        }
        mediaExport = MediaExport(this)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger,
            "com.alnolia.zelychat/media-export",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "choose" -> mediaExport!!.choose(call.argument("operation"),
                    call.argument("mime"), call.argument("name"), result)
                "write" -> mediaExport!!.write(call.argument("operation"),
                    call.argument("ticket"), call.argument("bytes"), result)
                "cancel" -> {
                    // A missing operation id is passed as an empty string.
                    mediaExport!!.cancel(call.argument("operation") ?: "")
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
        privatePdf = PrivatePdfFiles(this)
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.alnolia.zelychat/private-pdf",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "open" -> privatePdf!!.open(
                    call.argument<String>("id"),
                    call.argument<ByteArray>("bytes"),
                    result,
                )
                "page" -> privatePdf!!.page(
                    call.argument<String>("id"),
                    call.argument<Int>("page"),
                    result,
                )
                "close" -> privatePdf!!.close(call.argument<String>("id"), result)
                else -> result.notImplemented()
            }
        }
        // The method name goes to the helper unfiltered, so that helper decides how to answer
        // unknown methods.
        val backup = BackupTransferFiles(this)
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.alnolia.zelychat/backup-transfer-files",
        ).setMethodCallHandler { call, result ->
            backup.operation(
                call.method,
                call.argument<String>("binding"),
                call.argument<String>("id"),
                call.argument<ByteArray>("bytes"),
                result,
            )
        }
        // A second instance, built with the extra true argument, backs the backup-set channel
        // below.
        val backupSets = BackupTransferFiles(this, true)
        val backupCrypto = BackupArchiveCrypto()
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.alnolia.zelychat/backup-archive-crypto",
        ).setMethodCallHandler(backupCrypto::operation)
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.alnolia.zelychat/backup-set-files",
        ).setMethodCallHandler { call, result ->
            backupSets.operation(
                call.method,
                call.argument<String>("binding"),
                call.argument<String>("id"),
                call.argument<ByteArray>("bytes"),
                result,
            )
        }
        // Voice and video preparation share this pendingFiles instance, so it must be created
        // before them.
        documents = DocumentFiles(this)
        pendingFiles = PendingFiles(this)
        voice = VoiceCapture(this, pendingFiles!!)
        videoPreparation = VideoPreparationPicker(this, pendingFiles!!)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger,
            "com.alnolia.zelychat/voice",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "record" -> {
                    val binding = call.argument<String>("binding")
                    if (binding == null) result.error("invalid", "Binding missing", null)
                    else voice!!.record(binding, result)
                }
                "stop" -> {
                    voice!!.stop()
                    result.success(null)
                }
                "cancel" -> {
                    voice!!.cancel()
                    result.success(null)
                }
                "isRecording" -> result.success(voice!!.recording)
                else -> result.notImplemented()
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.alnolia.zelychat/pending-files",
        ).setMethodCallHandler { call, result ->
            val binding = call.argument<String>("binding")
            when (call.method) {
                "pick" -> if (binding == null) {
                    result.error("invalid", "Binding missing", null)
                } else {
                    pendingFiles!!.pick(
                        binding,
                        call.argument<Boolean>("images") == true,
                        result,
                    )
                }
                "prepareMomentPhoto" -> if (binding == null) {
                    result.error("invalid", "Binding missing", null)
                } else {
                    // Uses the same picker with images forced on and the extra fourth argument
                    // set.
                    pendingFiles!!.pick(binding, true, result, true)
                }
                "prepareVideo" -> if (binding == null) {
                    result.error("invalid", "Binding missing", null)
                } else videoPreparation!!.pick(binding, result)
                "read", "delete", "describe" -> if (binding == null) {
                    result.error("invalid", "Binding missing", null)
                } else pendingFiles!!.operation(
                    call.method,
                    binding,
                    call.argument<String>("id"),
                    result,
                )
                "cancelPicker" -> {
                    // Cancels both the file picker and the video preparation picker, since either
                    // may be open.
                    pendingFiles!!.cancelPicker()
                    videoPreparation?.cancel()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.alnolia.zelychat/documents",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "open" -> documents!!.open(
                    call.argument("bytes"), call.argument("mime"), result,
                )
                "playToEnd" -> documents!!.open(
                    call.argument("bytes"), call.argument("mime"), result, true,
                    call.argument("playbackId"),
                )
                "playbackState" -> result.success(
                    documents!!.playbackState(call.argument("playbackId")))
                "clear" -> {
                    documents!!.clear()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.alnolia.zelychat/location",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "currentPosition" -> {
                    // A second call while one is active is rejected and does not disturb the
                    // first.
                    if (pending != null) result.error("busy", "Location request already active", null)
                    else {
                        // The lookup continues in acquire right away, or in
                        // onRequestPermissionsResult after the dialog.
                        pending = result; generation++
                        if (hasPermission()) acquire(generation) else requestPermissions(
                            arrayOf(
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                            ), permissionRequest,
                        )
                    }
                }
                "cancelPosition" -> { fail("cancelled"); result.success(null) }
                else -> result.notImplemented()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Dart is notified only when offer accepts the intent, and then reads the link with
        // "take".
        if (invitationLinks.offer(intent)) {
            invitationChannel?.invokeMethod("available", null)
        }
    }

    /**
     * Leaving the screen ends video preparation, playback, recording and any pending location
     * lookup.
     */
    override fun onStop() {
        videoPreparation?.background()
        documents?.stopPlayback()
        voice?.cancel()
        fail("cancelled")
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        privatePdf?.resume()
        // Stays true until onPause sets it false.
        CallContinuityService.visible = true
        incomingAlert?.foreground = true
        // Clears documents each time the activity comes back to the foreground.
        documents?.clear()
    }

    override fun onPause() {
        privatePdf?.background()
        CallContinuityService.visible = false
        incomingAlert?.foreground = false
        // All incoming alerts stop whenever the activity is paused.
        incomingAlert?.stopAll()
        super.onPause()
    }

    /**
     * Each helper claims only its own request codes; the first one that returns true ends the
     * dispatch, and unclaimed results go to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (mediaExport?.activityResult(requestCode, resultCode, data) == true) return
        if (videoPreparation?.activityResult(requestCode, resultCode, data) == true) return
        if (contactTools?.activityResult(requestCode, resultCode, data) == true) return
        if (pendingFiles?.activityResult(requestCode, resultCode, data) == true) return
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        privatePdf?.dispose()
        privatePdf = null
        incomingAlert?.stopAll()
        bluetoothAudio?.dispose()
        videoPreparation?.dispose()
        contactTools?.dispose()
        // The pending location result is completed with "cancelled" before the activity goes away,
        // so Dart is never left waiting.
        voice?.dispose(); fail("cancelled"); documents?.dispose()
        mediaExport?.dispose()
        pendingFiles?.dispose()
        super.onDestroy()
    }
}
