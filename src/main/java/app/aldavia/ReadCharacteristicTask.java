/*
 * Two unrelated jobs share this Runnable, chosen by kind, and target, subject, status and payload
 * are cast differently in each. Kind 0 answers the pending GATT read with a base64 value and byte
 * length, or with an error code carrying the status. Any other kind treats target as an
 * UploadRunner. It uploads when a network is connected and schedules a retry otherwise, and it
 * always runs the completion callback.
 */
package app.aldavia;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import callbacks.StoreCallback;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Intrinsics;
import scheduling.RetryScheduleCallback;
import scheduling.UploadRunner;
import storage.EventQueue;
import storage.SqlEventQueue;
import sync.CriticalSectionGuard;
import sync.GuardException;
import transport.TransportTarget;

/**
 * Kind 0 completes one explicit read with the value returned by the matching characteristic;
 * any other kind runs one upload attempt.
 */
public final class ReadCharacteristicTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object subject;
    public final int status;
    public final Object payload;

    public ReadCharacteristicTask(Object target,
                                  Object subject,
                                  int status,
                                  Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.subject = subject;
        this.status = status;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    BluetoothController self = (BluetoothController) target;
                    BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) subject;
                    byte[] value = (byte[]) payload;
                    PendingGattOperation pending = self.pendingOp;
                    // Only a pending read is answered. Any other pending operation, or none, means
                    // the callback is late or unexpected, and it is dropped.
                    if (!Intrinsics.areEqual(pending == null ? null : pending.type, "read")) {
                        return;
                    }
                    BluetoothGattCharacteristic pendingChar = pending.characteristic;
                    MethodChannel.Result result = pending.result;
                    java.util.UUID pendingUuid = pendingChar == null ? null : pendingChar.getUuid();
                    // A read for a different characteristic UUID is dropped too, leaving the
                    // pending read in place for its own callback.
                    if (!Intrinsics.areEqual(pendingUuid, characteristic.getUuid())) {
                        return;
                    }
                    // Clearing before replying means a later timeout for this operation finds
                    // nothing, and a repeated callback is ignored.
                    self.pendingOp = null;
                    if (status != 0) {
                        BluetoothController.replyError(result, "bluetooth_read_failed_" + status, "failed");
                        return;
                    }
                    // Only a successful read calls resetTimeout; a failed read has already replied
                    // and returned.
                    self.resetTimeout();
                    // Flag 2 is Base64.NO_WRAP, so the string has no line breaks. For example,
                    // bytes 0x01 0x02 give AQI= with length 2.
                    BluetoothController.replySuccess(MapsKt.mapOf(
                            new Pair("valueBase64", Base64.encodeToString(value, 2)),
                            new Pair("length", value.length)
                    ), result);
                    return;
                }
            default:
                {
                    UploadRunner runner = (UploadRunner) target;
                    TransportTarget transportTarget = (TransportTarget) subject;
                    int attempt = status;
                    Runnable onDone = (Runnable) payload;
                    CriticalSectionGuard criticalGuard = runner.guard;
                    try {
                        EventQueue eventStore = runner.eventStore;
                        // A store callback runs under the queue's lock before the network check.
                        // If runLocked throws GuardException, the rest is skipped and the attempt
                        // is rescheduled.
                        StoreCallback cleanup = new StoreCallback(6, eventStore);
                        ((SqlEventQueue) criticalGuard).runLocked(cleanup);
                        NetworkInfo activeNetworkInfo = ((ConnectivityManager) runner.context
                                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                        // A null active network counts as offline; only a connected network leads
                        // to an upload, with the attempt number unchanged.
                        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                            runner.upload(transportTarget, attempt);
                            return;
                        }
                        // When offline, RetryScheduleCallback runs inside the same lock instead of
                        // uploading.
                        RetryScheduleCallback retry = new RetryScheduleCallback(runner, transportTarget, attempt);
                        ((SqlEventQueue) criticalGuard).runLocked(retry);
                    } catch (GuardException e) {
                        // A lock failure reschedules with the attempt incremented, so attempt 2
                        // becomes 3.
                        runner.rescheduler.schedule(transportTarget, attempt + 1, false);
                    } finally {
                        // onDone runs on every path, including after the return that follows an
                        // upload, because finally still executes.
                        onDone.run();
                    }
                    return;
                }
        }
    }
}
