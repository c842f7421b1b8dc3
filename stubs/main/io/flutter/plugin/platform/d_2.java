// Stand-in for Flutter's PlatformPlugin system-UI visibility listener (its PlatformPlugin).
package io.flutter.plugin.platform;

public final class d_2 {
    public PlatformPlugin b;
}
