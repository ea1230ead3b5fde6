/*
 * Bridges Flutter to two native services: a process-wide session gate and message and call
 * notifications. Each plugin instance serves as its engine's key in the gate, so acquire, release
 * and detach all pass this. Notification taps arrive as activity intents and are checked against
 * the identifiers the notification carried. A valid tap is held in pendingTap until Dart fetches
 * it with takeTap after a tapReady signal. Detaching from the engine clears the handlers and hands
 * any held lease to the next waiting engine.
 */
package com.alnolia.zelychat.sessiongate;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

public final class ZeChatSessionGatePlugin implements
  FlutterPlugin,
  MethodChannel.MethodCallHandler,
  ActivityAware,
  PluginRegistry.NewIntentListener {
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * The gate is static, so every engine in the process shares it; waiter expiry is posted to the
   * main looper.
   */
  private static final ProcessSessionGate GATE = new ProcessSessionGate(
    (work, milliseconds) -> MAIN.postDelayed(work, milliseconds)
  );
  private MethodChannel channel;
  private MethodChannel notifications;
  private NativeNotifications presenter;
  private ActivityPluginBinding activity;
  private Map<String, String> pendingTap;
  private String packageName;
  private boolean attached;

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    attached = true;
    packageName = binding.getApplicationContext().getPackageName();
    channel = new MethodChannel(
      binding.getBinaryMessenger(),
      "com.alnolia.zelychat/session-gate"
    );
    channel.setMethodCallHandler(this);
    presenter = new NativeNotifications(binding.getApplicationContext());
    notifications = new MethodChannel(
      binding.getBinaryMessenger(),
      "com.alnolia.zelychat/notifications"
    );
    // Any exception, including IllegalArgumentException for a malformed map or recipient, becomes
    // the same 'unavailable' error.
    notifications.setMethodCallHandler((call, result) -> {
      try {
        if (call.method.equals("showMessage")) {
          result.success(presenter.show(call.arguments));
        } else if (call.method.equals("showCall")) {
          result.success(presenter.showCall(call.arguments));
        } else if (call.method.equals("takeTap") && call.arguments == null) {
          // takeTap hands over the stored tap once and clears it, so a second call returns null.
          Map<String, String> value = pendingTap;
          pendingTap = null;
          result.success(value);
        } else if (call.method.equals("cancelBinding")
            && call.arguments instanceof String) {
          presenter.cancel((String) call.arguments);
          result.success(null);
        } else {
          result.notImplemented();
        }
      } catch (Exception cause) {
        result.error("unavailable", "Notifications unavailable", null);
      }
    });
  }

  @Override
  public boolean onNewIntent(Intent intent) {
    // Returns false for any intent this plugin does not own, leaving it to other listeners.
    if (intent == null
        || !(packageName + ".OPEN_NOTIFICATION").equals(intent.getAction())) {
      return false;
    }
    String event = intent.getStringExtra("zechat_event");
    String recipient = intent.getStringExtra("zechat_recipient");
    if (!NativeNotifications.valid(event) || !NativeNotifications.valid(recipient)) {
      return false;
    }
    String kind = intent.getStringExtra("zechat_kind");
    // An intent without a kind extra is treated as a message tap.
    if (kind == null) kind = "message";
    if (!kind.equals("message") && !kind.equals("call")) return false;
    Uri expected = new Uri.Builder()
        .scheme("zechat-notification")
        .authority(kind)
        .appendPath(recipient)
        .appendPath(event)
        .build();
    // The URI rebuilt from the extras must equal the intent's data, so the extras and the data
    // have to name the same kind, recipient and event.
    if (!expected.equals(intent.getData())) return false;
    pendingTap = new HashMap<>();
    pendingTap.put("event_id", event);
    pendingTap.put("recipient", recipient);
    pendingTap.put("kind", kind);
    // With the extras removed, a later check of this same intent fails validation, so reattaching
    // to the activity does not report the tap again.
    intent.removeExtra("zechat_kind");
    intent.removeExtra("zechat_event");
    intent.removeExtra("zechat_recipient");
    if (notifications != null) {
      notifications.invokeMethod("tapReady", null);
    }
    return true;
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    activity = binding;
    binding.addOnNewIntentListener(this);
    // Checks the activity's current intent as well, so a tap that launched the app is also
    // captured.
    onNewIntent(binding.getActivity().getIntent());
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    detachActivity();
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    onAttachedToActivity(binding);
  }

  @Override
  public void onDetachedFromActivity() {
    detachActivity();
  }

  private void detachActivity() {
    if (activity != null) activity.removeOnNewIntentListener(this);
    activity = null;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // Once the plugin is detached from the engine, every gate call fails with 'closed'.
    if (!attached) {
      result.error("closed", "Session engine unavailable", null);
      return;
    }
    if (call.method.equals("acquire") && call.arguments == null) {
      // The reply can come at once, or later: from another engine's release or detach when the
      // gate passes on, or as a 'busy' error after 30 seconds or when the queue is full.
      GATE.acquire(this, new ProcessSessionGate.Reply() {
        @Override public void acquired(String lease) { result.success(lease); }
        @Override public void failed() {
          result.error("busy", "Session coordination unavailable", null);
        }
      });
    } else if (call.method.equals("release") && call.arguments instanceof String) {
      if (GATE.release(this, (String) call.arguments)) {
        result.success(null);
      } else {
        result.error("owner", "Session lease unavailable", null);
      }
    } else {
      result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    attached = false;
    detachActivity();
    pendingTap = null;
    channel.setMethodCallHandler(null);
    notifications.setMethodCallHandler(null);
    notifications = null;
    presenter = null;
    // Frees any lease this engine holds and fails its queued acquires, so other engines are not
    // kept waiting on a detached engine.
    GATE.detach(this);
    channel = null;
  }
}
