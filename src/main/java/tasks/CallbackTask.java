/*
 * Completes the pending GATT operation of a BluetoothController for one callback, with the branch
 * chosen by kind. Each branch does nothing unless the controller's pendingOp has the expected
 * type. It then clears pendingOp before replying, so a repeated or late callback finds nothing to
 * complete. A status of 0 succeeds; any other status becomes an error code ending in that number,
 * so 5 gives bluetooth_write_failed_5.
 */
package tasks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Collections;

import app.aldavia.BluetoothController;
import app.aldavia.PendingGattOperation;
import kotlin.jvm.internal.Intrinsics;

/**
 * Kind 4 finishes a connect once services are discovered; it is the only place a connection is
 * marked connected. Kind 3 completes a write with response for the matching characteristic.
 */
public final class CallbackTask implements Runnable {
    /**
     * The roles of first and second depend on kind: controller and characteristic for kind 3, gatt
     * and controller otherwise.
     */
    public final Object first;
    public final Object second;
    public final int status;
    public final int kind;

    public CallbackTask(Object first, Object second, int status, int kind) {
        this.first = first;
        this.second = second;
        this.status = status;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3:
                {
                    BluetoothController self = (BluetoothController) first;
                    BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) second;
                    PendingGattOperation pending = self.pendingOp;
                    // Writes without response get this callback too; with no write pending it is ignored.
                    if (!Intrinsics.areEqual(pending == null ? null : pending.type, "write")) {
                        return;
                    }
                    java.util.UUID pendingUuid = pending.characteristic == null ? null : pending.characteristic.getUuid();
                    // Only the UUID is compared, not the service, so the reply goes to the pending
                    // write whose characteristic has this UUID.
                    if (!Intrinsics.areEqual(pendingUuid, characteristic.getUuid())) {
                        return;
                    }
                    self.pendingOp = null;
                    if (status != 0) {
                        BluetoothController.replyError(pending.result, "bluetooth_write_failed_" + status, "failed");
                        return;
                    }
                    // Only a successful write calls resetTimeout; a failed one replies without it.
                    self.resetTimeout();
                    BluetoothController.replySuccess(Collections.singletonMap("withResponse", Boolean.TRUE), pending.result);
                    return;
                }
            default:
                {
                    BluetoothGatt gatt = (BluetoothGatt) first;
                    BluetoothController self = (BluetoothController) second;
                    PendingGattOperation pending = self.pendingOp;
                    // A callback from a gatt other than the controller's current one is ignored.
                    if (gatt != self.gatt || !Intrinsics.areEqual(pending == null ? null : pending.type, "connect")) {
                        return;
                    }
                    self.pendingOp = null;
                    if (status != 0) {
                        // On failed discovery the gatt is closed and connected stays false.
                        self.closeGatt();
                        BluetoothController.replyError(pending.result, "bluetooth_service_discovery_failed_" + status, "failed");
                        return;
                    }
                    self.connected = true;
                    self.resetTimeout();
                    BluetoothController.replySuccess(self.connectionStatus(), pending.result);
                    return;
                }
        }
    }
}
