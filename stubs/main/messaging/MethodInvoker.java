// Stand-in for Flutter's MethodChannel.invokeMethod.
package messaging;

import io.flutter.plugin.common.MethodChannel;

public interface MethodInvoker {
    void invokeMethod(String method, Object arguments, MethodChannel.Result callback);
}
