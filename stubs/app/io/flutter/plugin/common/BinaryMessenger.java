// Stand-in for Flutter's BinaryMessenger (host program, not served). MethodCall objects pass in
// process with no codec. Whoever plays Dart sends calls with send and hears invokeMethod through
// setDartHandler.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public final class BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> platform = new HashMap<>();
  private final Map<String, MethodChannel.MethodCallHandler> dart = new HashMap<>();
  private static final MethodChannel.Result IGNORED = new MethodChannel.Result() {
    @Override public void success(Object result) {}
    @Override public void error(String code, String message, Object details) {}
    @Override public void notImplemented() {}
  };

  void setPlatformHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) platform.remove(channel); else platform.put(channel, handler);
  }

  void toDart(String channel, MethodCall call) {
    MethodChannel.MethodCallHandler handler = dart.get(channel);
    if (handler != null) handler.onMethodCall(call, IGNORED);
  }

  /** Dart's side: a call on a channel; a channel without a handler answers notImplemented. */
  public void send(String channel, MethodCall call, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = platform.get(channel);
    if (handler == null) result.notImplemented(); else handler.onMethodCall(call, result);
  }

  /** Dart's side: hears what the app sends on the channel with invokeMethod. */
  public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
    dart.put(channel, handler);
  }
}
