// Stand-in for Flutter's FlutterLoader (its FlutterJNI).
package engine;

import io.flutter.embedding.engine.FlutterJNI;

public final class EngineLoader {
    public FlutterJNI flutterJni;
}
