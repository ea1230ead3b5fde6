// Stand-in for Flutter's ActivityAware: plug-ins told of the activity that hosts their engine.
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {
  void onAttachedToActivity(ActivityPluginBinding binding);
  void onDetachedFromActivityForConfigChanges();
  void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);
  void onDetachedFromActivity();
}
