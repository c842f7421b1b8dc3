/*
 * Receives Bluetooth GATT callbacks, which arrive on a binder thread, and posts each one as a task
 * to the controller's handler. All controller state is therefore read and changed on that
 * handler's thread. Service discovery and characteristic writes go to CallbackTask, reads to
 * ReadCharacteristicTask kind 0 and descriptor writes to ObserveSetupTask type 0. Notifications go
 * to DispatchTask and connection changes to ConnectionStateTask.
 */
package app.aldavia;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import kotlin.jvm.internal.Intrinsics;
import tasks.CallbackTask;

/** Forwards GATT callbacks to the main looper before touching controller state. */
public final class GattCallbackAdapter extends BluetoothGattCallback {
    public final BluetoothController controller;

    public GattCallbackAdapter(BluetoothController controller) {
        super();
        this.controller = controller;
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Intrinsics.checkNotNullParameter(gatt, "gatt");
        // The final int selects which CallbackTask case runs: 4 here, 3 for characteristic writes.
        controller.handler.post(new CallbackTask(gatt, controller, status, 4));
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Intrinsics.checkNotNullParameter(gatt, "gatt");
        Intrinsics.checkNotNullParameter(characteristic, "characteristic");
        // This older overload carries the value inside the characteristic. A null value becomes an
        // empty array, so the read reply reports length 0 and an empty base64 string.
        byte[] value = characteristic.getValue();
        if (value == null) {
            value = new byte[0];
        }
        controller.handler.post(new ReadCharacteristicTask(controller, characteristic, status, value, 0));
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Intrinsics.checkNotNullParameter(gatt, "gatt");
        Intrinsics.checkNotNullParameter(characteristic, "characteristic");
        controller.handler.post(new CallbackTask(controller, characteristic, status, 3));
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Intrinsics.checkNotNullParameter(gatt, "gatt");
        Intrinsics.checkNotNullParameter(descriptor, "descriptor");
        // Only the status is forwarded, not which descriptor was written. ObserveSetupTask acts
        // only while an observe_setup operation is pending.
        controller.handler.post(new ObserveSetupTask(controller, status, 0));
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Intrinsics.checkNotNullParameter(gatt, "gatt");
        Intrinsics.checkNotNullParameter(characteristic, "characteristic");
        byte[] value = characteristic.getValue();
        if (value == null) {
            value = new byte[0];
        }
        // Notifications are posted as DispatchTask kind 2, with the same null-to-empty rule as
        // reads.
        controller.handler.post(new app.bridge.DispatchTask(2, controller, characteristic, value));
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Intrinsics.checkNotNullParameter(gatt, "gatt");
        // The gatt object travels with the event because ConnectionStateTask compares it with the
        // controller's current one.
        controller.handler.post(new ConnectionStateTask(gatt, controller, status, newState));
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        Intrinsics.checkNotNullParameter(gatt, "gatt");
        Intrinsics.checkNotNullParameter(characteristic, "characteristic");
        Intrinsics.checkNotNullParameter(value, "value");
        controller.handler.post(new ReadCharacteristicTask(controller, characteristic, status, value, 0));
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        Intrinsics.checkNotNullParameter(gatt, "gatt");
        Intrinsics.checkNotNullParameter(characteristic, "characteristic");
        Intrinsics.checkNotNullParameter(value, "value");
        // Notifications from the value-carrying overload take the same DispatchTask path as the
        // older one.
        controller.handler.post(new app.bridge.DispatchTask(2, controller, characteristic, value));
    }

}
