// Stand-in for Flutter's FlutterEngine: it holds the Dart executor whose messenger carries
// method-channel calls between the Dart side and the handlers registered here.
package io.flutter.embedding.engine;

import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    /** Stand-in for io.flutter.embedding.engine.dart.DartExecutor: only its messenger is used. */
    public static class DartExecutor {
        private final BinaryMessenger messenger = new BinaryMessenger();

        public BinaryMessenger getBinaryMessenger() {
            return messenger;
        }
    }
}
