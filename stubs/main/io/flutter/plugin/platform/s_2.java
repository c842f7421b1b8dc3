// Stand-in for an unidentified obfuscated class of Flutter's io.flutter.plugin.platform.
package io.flutter.plugin.platform;

public abstract class s_2 {
    public abstract void d(boolean value);
}
