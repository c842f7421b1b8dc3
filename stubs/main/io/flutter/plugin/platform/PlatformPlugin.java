// Stand-in for Flutter's PlatformPlugin, with the R8 name of its platformChannel field.
package io.flutter.plugin.platform;

import systemchannels.SystemChromeChannel;

public final class PlatformPlugin {
    public SystemChromeChannel b;
}
