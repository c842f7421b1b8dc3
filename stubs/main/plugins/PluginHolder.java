// Stand-in for Flutter's FlutterLoader.startInitialization Callable (its captured FlutterLoader).
package plugins;

public final class PluginHolder {
    public Object loader;
}
