// Stand-in for Flutter's FlutterJNI (the one call a loader fragment makes).
package io.flutter.embedding.engine;

public abstract class FlutterJNI {
    public abstract void prefetchDefaultFontManager();
}
