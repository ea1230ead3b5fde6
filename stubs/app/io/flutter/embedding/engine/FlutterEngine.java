// Stand-in for Flutter's FlutterEngine (host program, not served): one Dart isolate's messenger and
// its plug-ins. A second engine is made the same way, as a second isolate would be.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();
  private final List<FlutterPlugin> plugins = new ArrayList<>();
  private final FlutterPlugin.FlutterPluginBinding binding;
  private ActivityPluginBinding activity;

  /**
   * No plug-ins are registered here; by default Flutter's constructor registers the generated ones
   * itself.
   */
  public FlutterEngine(Context context) {
    binding = new FlutterPlugin.FlutterPluginBinding(
        context.getApplicationContext(), dartExecutor.getBinaryMessenger());
  }

  public DartExecutor getDartExecutor() { return dartExecutor; }

  public PluginRegistry getPlugins() {
    return plugin -> {
      // A plug-in whose class is already added is added again here; Flutter's registry skips it.
      plugins.add(plugin);
      plugin.onAttachedToEngine(binding);
      if (activity != null && plugin instanceof ActivityAware) {
        ((ActivityAware) plugin).onAttachedToActivity(activity);
      }
    };
  }

  public void attachToActivity(Activity host) {
    activity = new ActivityPluginBinding(host);
    for (FlutterPlugin plugin : plugins) {
      if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onAttachedToActivity(activity);
    }
  }

  public void onNewIntent(Intent intent) {
    if (activity != null) activity.onNewIntent(intent);
  }

  public void detachFromActivity() {
    for (FlutterPlugin plugin : plugins) {
      if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onDetachedFromActivity();
    }
    activity = null;
  }

  public void destroy() {
    for (FlutterPlugin plugin : plugins) plugin.onDetachedFromEngine(binding);
    plugins.clear();
  }
}
