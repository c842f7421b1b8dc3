/*
 * Finishes a request only if it is still current, with the branch chosen by type. Type 0 is a
 * Bluetooth operation timeout checked against the controller's pending operation. Any other type
 * delivers a health read result: target is the channel reply, and arg is either a result map or a
 * Result.Failure. The controller constructor always sets type 0.
 */
package app.aldavia;

import java.util.Map;

import kotlin.Result;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Intrinsics;

/**
 * Type 0 fails a timed-out Bluetooth operation only when it is still the operation with the
 * matching generation; the other types deliver a health read result unless the request expired.
 */
public final class RequestExpiryTask implements Runnable {
    public RequestExpiryTask(final BluetoothController manager, final long expectedGeneration, final String operationType) {
        type = 0;
        target = manager;
        generation = expectedGeneration;
        arg = operationType;
    }

    public RequestExpiryTask(final HealthDataBridge bridge, final long expectedGeneration, final MethodChannel.Result result, final Object values, final int type) {
        this.type = type;
        target = result;
        generation = expectedGeneration;
        arg = values;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0:
                {
                    final BluetoothController controller = (BluetoothController) target;
                    String operationType = (String) arg;
                    PendingGattOperation pending = controller.pendingOp;
                    // All three must match; otherwise the operation already finished or was
                    // replaced, and the timeout does nothing. For example, a timeout for
                    // generation 4 is ignored while generation 5 is pending.
                    if (pending == null || pending.generation != generation
                            || !Intrinsics.areEqual(pending.type, operationType)) {
                        return;
                    }
                    controller.pendingOp = null;
                    // The operation type is embedded in the code, so a timed-out read gives
                    // bluetooth_read_timeout.
                    BluetoothController.replyError(pending.result, "bluetooth_" + operationType + "_timeout", "failed");
                    return;
                }
            case 1:
                {
                    MethodChannel.Result result = (MethodChannel.Result) target;
                    Object obj = arg;
                    // Expiry is checked first, so an expired request gets
                    // mobile_device_request_expired whether the read succeeded or failed.
                    if (HealthDataBridge.isRequestExpired(generation)) {
                        HealthDataBridge.sendError(result, "mobile_device_request_expired", "failed");
                    } else if (obj instanceof Result.Failure) {
                        HealthDataBridge.sendError(result, "flyme_pedometer_read_failed", "unavailable");
                    } else {
                        // Any value that is not a Result.Failure is cast to Map, so a successful
                        // result must be a Map.
                        HealthDataBridge.sendSuccess((Map) obj, result);
                    }
                    return;
                }
            default:
                {
                    MethodChannel.Result result = (MethodChannel.Result) target;
                    if (HealthDataBridge.isRequestExpired(generation)) {
                        HealthDataBridge.sendError(result, "mobile_device_request_expired", "failed");
                    } else if (arg instanceof Result.Failure) {
                        HealthDataBridge.sendError(result, "health_connect_read_failed", "failed");
                    } else {
                        HealthDataBridge.sendSuccess((Map) arg, result);
                    }
                    return;
                }
        }
    }

    public final long generation;
    public final Object arg;
    public final Object target;

    public final int type;
}
