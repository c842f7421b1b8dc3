/*
 * Runs a delayed check posted with a token captured when the check was scheduled. Kinds 0 and 2
 * and the default branch compare that token with live controller state, so a check whose
 * connection, scan or operation has since moved on does nothing. Kind 1 hands its token to
 * finishObserve.
 */
package app.aldavia;

import kotlin.jvm.internal.Intrinsics;

/**
 * Runs one of the controller's delayed checks; {@code kind} selects which.
 */
public final class ConnectionTimeoutTask implements Runnable {
    public final int kind;
    public final long token;
    public final BluetoothController controller;

    /**
     * This constructor always builds kind 0.
     */
    public ConnectionTimeoutTask(long token, BluetoothController controller) {
        kind = 0;
        this.token = token;
        this.controller = controller;
    }

    public ConnectionTimeoutTask(BluetoothController controller, long token, int kind) {
        this.kind = kind;
        this.controller = controller;
        this.token = token;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    BluetoothController self = controller;
                    // Kind 0 closes the GATT only when no newer timeout token was issued and no
                    // operation is in flight. An idle connection is therefore dropped, but one
                    // with an operation under way is left alone.
                    if (token != self.timeoutToken || self.pendingOp != null) {
                        return;
                    }
                    self.closeGatt();
                    return;
                }
            case 1:
                controller.finishObserve(token);
                return;
            case 2:
                {
                    BluetoothController self = controller;
                    // A scan started after this check was scheduled has a different scanId, so
                    // only the scan that set this timer is stopped.
                    if (self.scanId == token) {
                        self.stopScan();
                    }
                    return;
                }
            default:
                {
                    BluetoothController self = controller;
                    PendingGattOperation pending = self.pendingOp;
                    // The default kind fails only a connect operation of the same generation; a
                    // connect started later carries a new generation. The null-safe type check
                    // short-circuits before pending.generation is read.
                    if (Intrinsics.areEqual(pending != null ? pending.type : null, "connect")
                            && pending.generation == token) {
                        self.pendingOp = null;
                        self.closeGatt();
                        BluetoothController.replyError(pending.result, "bluetooth_connect_timeout", "failed");
                    }
                    return;
                }
        }
    }
}
