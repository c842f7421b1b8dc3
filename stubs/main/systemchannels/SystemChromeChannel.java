// Stand-in for Flutter's io.flutter.embedding.engine.systemchannels.PlatformChannel.
package systemchannels;

import io.flutter.plugin.common.MethodChannel;

public final class SystemChromeChannel {
    public MethodChannel channel;
}
