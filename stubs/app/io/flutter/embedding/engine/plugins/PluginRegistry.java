// Stand-in for the engine's plug-in registry, which GeneratedPluginRegistrant fills.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
  void add(FlutterPlugin plugin);
}
