/*
 * Receives BLE scan callbacks for the one scan identified by the scanId given at construction.
 * Single and batched results pass to BluetoothController.recordScanResult one at a time. A failure
 * is acted on only while that scan is still the controller's current one.
 */
package app.aldavia;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Intrinsics;

/** Routes BLE scan callbacks into the controller scan result buffer. */
public final class ScanCallbackAdapter extends ScanCallback {
    public final BluetoothController controller;
    public final long scanId;

    public ScanCallbackAdapter(long scanId, BluetoothController controller) {
        super();
        this.controller = controller;
        this.scanId = scanId;
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult item) {
        Intrinsics.checkNotNullParameter(item, "item");
        // Results are recorded without comparing scanId, so a result from an older scan is still
        // passed on.
        BluetoothController.recordScanResult(controller, item);
    }

    @Override
    public final void onBatchScanResults(List results) {
        Intrinsics.checkNotNullParameter(results, "results");
        for (ScanResult item : (List<ScanResult>) results) {
            BluetoothController.recordScanResult(controller, item);
        }
    }

    @Override
    public final void onScanFailed(int errorCode) {
        BluetoothController self = controller;
        // A failure from a scan that has been replaced is ignored, leaving the newer scan's reply
        // and buffer intact.
        if (self.scanId != scanId) {
            return;
        }
        // The reply, callback and buffered results are all cleared before replying, so the next
        // scan starts empty; errorCode 2 replies bluetooth_scan_failed_2.
        MethodChannel.Result result = self.scanResult;
        self.scanResult = null;
        self.scanCallback = null;
        self.scanResults.clear();
        if (result != null) {
            BluetoothController.replyError(result, "bluetooth_scan_failed_" + errorCode, "failed");
        }
    }

}
