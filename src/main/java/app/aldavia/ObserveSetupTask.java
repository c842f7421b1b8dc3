/*
 * Which branch runs depends on type, and arg1 and code change meaning with it. For type 0, arg1 is
 * a BluetoothController and code is a GATT status. For any other type, arg1 is a platform view
 * object and code is a visibility flag set. Each branch casts arg1, so callers must pair the
 * object with the matching type.
 */
package app.aldavia;

import java.util.Arrays;

import messaging.MethodInvoker;
import kotlin.jvm.internal.Intrinsics;
import systemchannels.SystemChromeChannel;

/**
 * Type 0 finishes notification setup after the descriptor write callback reaches the main looper;
 * other types report a system UI change over the platform channel.
 */
public final class ObserveSetupTask implements Runnable {
    public ObserveSetupTask(Object target, int code, int type) {
        this.type = type;
        arg1 = target;
        this.code = code;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0:
                {
                    BluetoothController self = (BluetoothController) arg1;
                    int status = code;
                    PendingGattOperation pending = self.pendingOp;
                    // The callback is ignored unless the controller is still waiting on an
                    // observe_setup step, so a late or unrelated descriptor write changes nothing.
                    if (!Intrinsics.areEqual(pending == null ? null : pending.type, "observe_setup")) {
                        return;
                    }
                    // A nonzero status clears and fails the operation; for example, status 5
                    // yields bluetooth_observe_setup_failed_5.
                    if (status != 0) {
                        self.pendingOp = null;
                        BluetoothController.replyError(pending.result, "bluetooth_observe_setup_failed_" + status, "failed");
                        return;
                    }
                    // Success swaps in an observe operation that keeps the same reply,
                    // characteristic, limit, value list and generation. Notifications then collect
                    // into the list that started setup. No reply is sent at this point.
                    self.pendingOp = new PendingGattOperation(
                            "observe", pending.result, pending.characteristic, pending.limit, pending.values, pending.generation);
                    return;
                }
            default:
                {
                    SystemChromeChannel chromeChannel = ((io.flutter.plugin.platform.d_2) arg1).b.b;
                    // Bit 4 of code picks the flag: clear sends true, set sends false. For
                    // example, code 6 has bit 4 set and sends false, and code 2 sends true.
                    if ((code & 4) == 0) {
                        ((MethodInvoker) chromeChannel.channel)
                                .invokeMethod("SystemChrome.systemUIChange", Arrays.asList(new Boolean[]{Boolean.TRUE}), null);
                    } else {
                        ((MethodInvoker) chromeChannel.channel)
                                .invokeMethod("SystemChrome.systemUIChange", Arrays.asList(new Boolean[]{Boolean.FALSE}), null);
                    }
                    return;
                }
        }
    }
    public final Object arg1;
    public final int code;
    public final int type;
}
