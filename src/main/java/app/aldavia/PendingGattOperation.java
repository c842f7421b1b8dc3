/*
 * Records the one Bluetooth operation the controller is waiting on: a type string, the reply to
 * answer, the target characteristic, a limit, collected values and a generation number. Tasks
 * check the live record's type, and for timeouts its generation, to decide whether a callback
 * still applies. Fields are final, so an operation changes phase by replacing the record, as
 * ObserveSetupTask does when setup becomes observe.
 */
package app.aldavia;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.List;

import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Intrinsics;

/**
 * Stores one in-flight Bluetooth operation and its ordered values.
 */
public final class PendingGattOperation {
    public final String type;
    public final MethodChannel.Result result;
    public final BluetoothGattCharacteristic characteristic;
    public final int limit;
    public final List values;
    public final long generation;

    public PendingGattOperation(String operationType,
                                MethodChannel.Result channelResult,
                                BluetoothGattCharacteristic expectedCharacteristic,
                                int valueLimit,
                                List orderedValues,
                                long operationGeneration) {
        // Only result and values are checked for null; characteristic may be null, and hashCode
        // counts a null characteristic as 0.
        Intrinsics.checkNotNullParameter(channelResult, "result");
        Intrinsics.checkNotNullParameter(orderedValues, "values");
        type = operationType;
        result = channelResult;
        characteristic = expectedCharacteristic;
        limit = valueLimit;
        values = orderedValues;
        generation = operationGeneration;
    }

    /** Bits 4 and 8 of {@code defaultsMask} select the default characteristic and limit. */
    public PendingGattOperation(String operationType,
                                MethodChannel.Result channelResult,
                                BluetoothGattCharacteristic expectedCharacteristic,
                                int valueLimit,
                                long operationGeneration,
                                int defaultsMask) {
        // Bit 4 replaces the characteristic with null and bit 8 replaces the limit with 0. For
        // example, mask 12 yields null and 0, while mask 0 keeps both. Every instance built this
        // way gets its own new empty list.
        this(operationType, channelResult,
                (defaultsMask & 4) != 0 ? null : expectedCharacteristic,
                (defaultsMask & 8) != 0 ? 0 : valueLimit,
                new ArrayList(), operationGeneration);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PendingGattOperation)) {
            return false;
        }
        PendingGattOperation operation = (PendingGattOperation) other;
        if (!Intrinsics.areEqual(type, operation.type)) {
            return false;
        }
        if (!Intrinsics.areEqual(result, operation.result)) {
            return false;
        }
        if (!Intrinsics.areEqual(characteristic, operation.characteristic)) {
            return false;
        }
        if (limit != operation.limit) {
            return false;
        }
        if (!Intrinsics.areEqual(values, operation.values)) {
            return false;
        }
        return generation == operation.generation;
    }

    @Override
    public final int hashCode() {
        // Uses a 31-multiplier chain over all six fields in the same order equals compares them.
        // The values list contributes its current contents, so the hash changes if items are
        // added.
        int hash = type.hashCode() * 31;
        hash = (result.hashCode() + hash) * 31;
        hash = (hash + (characteristic == null ? 0 : characteristic.hashCode())) * 31;
        hash = (Integer.hashCode(limit) + hash) * 31;
        hash = (values.hashCode() + hash) * 31;
        return Long.hashCode(generation) + hash;
    }

    @Override
    public final String toString() {
        return "PendingGatt(type=" + type + ", result=" + result + ", characteristic=" + characteristic
                + ", limit=" + limit + ", values=" + values + ", generation=" + generation + ")";
    }
}
