// Stand-in for Flutter's ActivityPluginBinding: the hosting activity and its new-intent listeners.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;
import io.flutter.plugin.common.PluginRegistry;
import java.util.ArrayList;
import java.util.List;

public final class ActivityPluginBinding {
  private final Activity activity;
  private final List<PluginRegistry.NewIntentListener> listeners = new ArrayList<>();

  public ActivityPluginBinding(Activity activity) { this.activity = activity; }

  public Activity getActivity() { return activity; }

  public void addOnNewIntentListener(PluginRegistry.NewIntentListener listener) {
    listeners.add(listener);
  }

  public void removeOnNewIntentListener(PluginRegistry.NewIntentListener listener) {
    listeners.remove(listener);
  }

  /** The first listener that takes the intent ends the round. */
  public boolean onNewIntent(Intent intent) {
    for (PluginRegistry.NewIntentListener listener : new ArrayList<>(listeners)) {
      if (listener.onNewIntent(intent)) return true;
    }
    return false;
  }
}
