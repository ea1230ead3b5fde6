// Stand-in for Flutter's DartExecutor: the engine's messenger to its Dart isolate.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public final class DartExecutor {
  private final BinaryMessenger messenger = new BinaryMessenger();

  public BinaryMessenger getBinaryMessenger() { return messenger; }
}
