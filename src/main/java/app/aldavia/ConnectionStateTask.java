/*
 * Applies a GATT connection-state change to BluetoothController state on the handler thread. A
 * successful connect starts service discovery. If discovery cannot start, or the link drops, or
 * the status is an error, the task clears the pending operation, closes the GATT and fails that
 * operation's reply.
 */
package app.aldavia;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

/**
 * Completes discovery or cleanup after a connection-state callback reaches the main looper.
 */
public final class ConnectionStateTask implements Runnable {
    public final BluetoothGatt gatt;
    public final BluetoothController controller;
    public final int status;
    public final int newState;

    public ConnectionStateTask(BluetoothGatt currentGatt,
                               BluetoothController self,
                               int connectionStatus,
                               int connectionState) {
        gatt = currentGatt;
        controller = self;
        status = connectionStatus;
        newState = connectionState;
    }

    @Override
    public final void run() {
        BluetoothController self = controller;
        // A callback from a GATT object the controller has already replaced or closed is stale and
        // ignored, so an old connection can't tear down the current one.
        if (gatt != self.gatt) {
            return;
        }
        int connectionStatus = status;
        if (connectionStatus == BluetoothGatt.GATT_SUCCESS
                && newState == BluetoothProfile.STATE_CONNECTED) {
            // discoverServices returning false means the request was never queued, so no discovery
            // callback will follow and the waiting caller must be failed now.
            if (!gatt.discoverServices()) {
                // The operation is taken and cleared before closing, so any later task finds no
                // operation to fail a second time.
                PendingGattOperation pending = self.pendingOp;
                self.pendingOp = null;
                self.closeGatt();
                if (pending != null) {
                    BluetoothController.replyError(pending.result,
                            "bluetooth_service_discovery_not_started",
                            "failed");
                }
            }
            return;
        }
        // Any non-success status lands here as well as a clean disconnect. A successful change to
        // a state other than connected or disconnected does nothing.
        if (newState == BluetoothProfile.STATE_DISCONNECTED
                || connectionStatus != BluetoothGatt.GATT_SUCCESS) {
            // The raw status goes into the code: status 8 gives bluetooth_disconnected_8, and a
            // clean disconnect with GATT_SUCCESS gives bluetooth_disconnected_0.
            String code = "bluetooth_disconnected_" + connectionStatus;
            PendingGattOperation pending = self.pendingOp;
            self.pendingOp = null;
            self.closeGatt();
            if (pending != null) {
                BluetoothController.replyError(pending.result, code, "failed");
            }
        }
    }
}
