/*
 * Runs Bluetooth Low Energy requests that arrive as an action name plus an argument map over a
 * Flutter method channel, and every reply sent here goes through Result.success as a status map,
 * errors included. dispatch checks the request deadline and routes to status, scan, connect,
 * disconnect, services, read, write or observe, which all share the GATT client, the current
 * peripheral id and the connected flag. At most one GATT operation is tracked in pendingOp and at
 * most one scan reply in scanResult, and requests are refused as busy while either is held
 * (observe, read and write check only pendingOp). Connect, observe, read, write-with-response and
 * scan leave their reply open and post a delayed task tagged with a generation number from opId or
 * scanId. recordScanResult gathers scan hits that stopScan sorts and returns, finishObserve
 * returns collected notification values, and resetTimeout starts a fresh five-minute idle task
 * after each successful use.
 */
package app.aldavia;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Base64;

import com.renbevik.allcan.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import sorting.Selector;

public final class BluetoothController {
  /**
   * Standard Client Characteristic Configuration descriptor UUID in full 128-bit form; observe
   * writes the enable-notification value to it on the chosen characteristic.
   */
  public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  public final MainActivity activity;
  public final Handler handler;
  /**
   * Scan hits keyed by device address; a repeat sighting replaces the entry's value but keeps its
   * first insertion position. Cleared at the start and the end of each scan.
   */
  public final LinkedHashMap<String, Map<String, Object>> scanResults = new LinkedHashMap<>();

  public BluetoothGatt gatt;
  /**
   * The one GATT request awaiting a callback or timeout; while set, connect, disconnect, scan,
   * read, write and observe all answer busy.
   */
  public PendingGattOperation pendingOp;
  /**
   * Reply of the scan in progress, held open until stopScan answers it; while non-null,
   * recordScanResult keeps hits and connect, disconnect and scan answer busy.
   */
  public MethodChannel.Result scanResult;
  public ScanCallbackAdapter scanCallback;
  public String peripheralId;
  /**
   * Advanced by resetTimeout and closeGatt, so only the newest idle-timeout task carries the
   * current value.
   */
  public long timeoutToken;
  /**
   * Generation counter for GATT operations; each request takes a new value and hands it to its
   * PendingGattOperation and timeout task, so a late call can be matched against the current
   * pendingOp, as finishObserve does.
   */
  public long opId;
  public long scanId;
  /**
   * Written by scan from its limit argument and read later by stopScan when trimming results,
   * after scan itself has returned.
   */
  public int scanLimit = 20;
  /**
   * connect clears this before calling connectGatt, so gatt can be non-null while the link is not
   * yet up; status and getConnectedGatt therefore require both.
   */
  public boolean connected;
  public final GattCallbackAdapter gattCallback = new GattCallbackAdapter(this);

  public BluetoothController(MainActivity activity, Handler handler) {
    this.activity = activity;
    this.handler = handler;
  }

  /**
   * Hits that arrive when no scan reply is held, for example after stopScan cleared it, are
   * dropped, as are hits without an address, since the address is the map key.
   */
  public static void recordScanResult(BluetoothController controller, ScanResult result) {
    if (controller.scanResult == null) return;
    String id = result.getDevice().getAddress();
    if (id == null) return;
    ScanRecord record = result.getScanRecord();
    List<ParcelUuid> parcelUuids = record != null ? record.getServiceUuids() : null;
    if (parcelUuids == null) {
      parcelUuids = Collections.emptyList();
    }

    // At most 20 advertised service UUIDs are kept per device.
    List<ParcelUuid> serviceUuids = CollectionsKt.take(parcelUuids, 20);
    List<String> serviceUuidStrings = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(serviceUuids, 10));
    for (ParcelUuid item : serviceUuids) {
      serviceUuidStrings.add(item.getUuid().toString());
    }

    // The name from the advertisement is preferred; the device object's name is only a fallback.
    ScanRecord nameRecord = result.getScanRecord();
    String name = nameRecord != null ? nameRecord.getDeviceName() : null;
    if (name == null) {
      try {
        name = result.getDevice().getName();
      } catch (Throwable ignored) {
        // The name is optional; a failure leaves it out of the entry.
        name = null;
      }
    }

    // Before API 26 ScanResult has no isConnectable, so every device is reported as connectable
    // there.
    Map<String, Object> deviceMap = MapsKt.mapOf(
      new Pair("peripheralId", id),
      new Pair("name", name),
      new Pair("rssi", Integer.valueOf(result.getRssi())),
      new Pair("connectable", Build.VERSION.SDK_INT >= 26 ? Boolean.valueOf(result.isConnectable()) : true),
      new Pair("serviceUuids", serviceUuidStrings)
    );

    // Copying drops pairs with null values, so a device without a name has no name key at all
    // rather than a null one.
    Map<String, Object> toPut = new LinkedHashMap<>();
    for (Map.Entry<String, Object> entry : deviceMap.entrySet()) {
      if (entry.getValue() != null) {
        toPut.put(entry.getKey(), entry.getValue());
      }
    }

    controller.scanResults.put(id, toPut);
  }

  /**
   * On any failure this has already sent the error reply and returns null, so callers simply
   * return. Checks run in order, so an unparsable service UUID is reported before a bad
   * characteristic UUID or a missing service.
   */
  public static BluetoothGattCharacteristic findCharacteristic(
    BluetoothGatt gatt,
    Map<String, Object> value,
    MethodChannel.Result reply
  ) {
    UUID serviceUuid = parseUuid((String) (value.get("serviceUuid") != null ? value.get("serviceUuid").toString() : null));
    if (serviceUuid == null) {
      replyError(reply, "invalid_bluetooth_service_uuid", "failed");
      return null;
    }

    UUID characteristicUuid = parseUuid((String) (value.get("characteristicUuid") != null ? value.get("characteristicUuid").toString() : null));
    if (characteristicUuid == null) {
      replyError(reply, "invalid_bluetooth_characteristic_uuid", "failed");
      return null;
    }

    BluetoothGattService service = gatt.getService(serviceUuid);
    if (service == null) {
      replyError(reply, "bluetooth_service_not_found", "unavailable");
      return null;
    }

    BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
    if (characteristic == null) {
      replyError(reply, "bluetooth_characteristic_not_found", "unavailable");
      return null;
    }

    return characteristic;
  }

  public static UUID parseUuid(String value) {
    String raw = value != null ? StringsKt.trim(value).toString().toLowerCase(Locale.ROOT) : null;
    if (raw == null) {
      raw = "";
    }

    // 16- and 32-bit short forms are expanded with the Bluetooth base UUID.
    try {
      int length = raw.length();
      // Example: " 180D " trims and lowercases to "180d" and becomes
      // "0000180d-0000-1000-8000-00805f9b34fb"; "0000180d" gets only the suffix. Null input
      // becomes the empty string, UUID.fromString throws, and null is returned.
      if (length == 4) {
        return UUID.fromString("0000" + raw + "-0000-1000-8000-00805f9b34fb");
      } else if (length == 8) {
        return UUID.fromString(raw.concat("-0000-1000-8000-00805f9b34fb"));
      } else {
        return UUID.fromString(raw);
      }
    } catch (Throwable ignored) {
      return null;
    }
  }

  /**
   * Failures are sent through reply.success rather than Result.error, so the channel caller
   * receives a status map either way. The error text is cut to 256 characters because dispatch can
   * pass an arbitrary exception message.
   */
  public static void replyError(MethodChannel.Result reply, String error, String status) {
    reply.success(MapsKt.mapOf(
      new Pair("status", status),
      new Pair("error", StringsKt.take(error, 256))
    ));
  }

  public static void replySuccess(Map<String, ?> output, MethodChannel.Result reply) {
    reply.success(MapsKt.mapOf(
      new Pair("status", "completed"),
      new Pair("output", output)
    ));
  }

  /**
   * Reports connected as true without reading the connected field; connect calls it only after
   * checking both gatt and connected. A null peripheralId drops that key.
   */
  public LinkedHashMap<String, Object> connectionStatus() {
    BluetoothGatt currentGatt = gatt;
    int serviceCount = currentGatt != null && currentGatt.getServices() != null ? currentGatt.getServices().size() : 0;
    Map<String, Object> status = MapsKt.mapOf(
      new Pair("connected", Boolean.TRUE),
      new Pair("peripheralId", peripheralId),
      new Pair("serviceCount", serviceCount)
    );
    LinkedHashMap<String, Object> toPut = new LinkedHashMap<>();
    for (Map.Entry<String, Object> entry : status.entrySet()) {
      if (entry.getValue() != null) {
        toPut.put(entry.getKey(), entry.getValue());
      }
    }
    return toPut;
  }

  /**
   * gatt is nulled before disconnect and close so the field never points at a closed client even
   * if either call throws. Advancing timeoutToken leaves any earlier idle-timeout task holding a
   * stale token.
   */
  public void closeGatt() {
    timeoutToken++;
    connected = false;
    peripheralId = null;

    BluetoothGatt currentGatt = gatt;
    gatt = null;

    if (currentGatt != null) {
      try {
        currentGatt.disconnect();
      } catch (Throwable ignored) {
        // Closing a GATT client is best effort.
      }

      try {
        currentGatt.close();
      } catch (Throwable ignored) {
        // Closing a GATT client is best effort.
      }
    }
  }

  public void connect(Map<String, Object> value, MethodChannel.Result reply) {
    BluetoothAdapter adapter = getAdapter();
    if (adapter == null) {
      replyError(reply, "bluetooth_unsupported", "unavailable");
      adapter = null;
    } else if (!adapter.isEnabled()) {
      replyError(reply, "bluetooth_disabled", "unavailable");
      adapter = null;
    }

    if (adapter == null) return;

    // Uppercased because BluetoothAdapter.checkBluetoothAddress accepts only uppercase hex digits,
    // so a lowercase address still passes; a missing id becomes the empty string and fails the
    // check.
    String id = value.get("peripheralId") != null ? value.get("peripheralId").toString().toUpperCase(Locale.ROOT) : null;
    String safeId = id == null ? "" : id;

    if (!BluetoothAdapter.checkBluetoothAddress(safeId)) {
      replyError(reply, "invalid_bluetooth_peripheral_id", "failed");
      return;
    }

    if (pendingOp != null || scanResult != null) {
      replyError(reply, "bluetooth_busy", "busy");
      return;
    }

    // Asking again for the device that is already connected answers at once and only refreshes the
    // idle timeout.
    if (safeId.equals(peripheralId) && gatt != null && connected) {
      resetTimeout();
      replySuccess(connectionStatus(), reply);
      return;
    }

    // Any other existing client is closed first, which also clears peripheralId and connected.
    closeGatt();

    long operationId = ++opId;
    // pendingOp holds the reply and is installed before connectGatt, so the operation is already
    // in place when the client starts reporting; the timeout task carries the same operationId.
    pendingOp = new PendingGattOperation("connect", reply, null, 0, operationId, 28);
    peripheralId = safeId;
    connected = false;

    BluetoothDevice device = adapter.getRemoteDevice(safeId);
    // autoConnect false asks for a direct connection, and TRANSPORT_LE forces the LE transport on
    // dual-mode devices.
    gatt = device.connectGatt(activity, false, gattCallback, BluetoothDevice.TRANSPORT_LE);

    // Timeout is clamped to 1–30 seconds: 500 becomes 1000, 60000 becomes 30000, and a missing or
    // non-numeric value gives 15000.
    long timeoutMs = value.get("timeoutMs") instanceof Number number
      ? RangesKt.coerceIn(number.longValue(), 1000L, 30000L)
      : 15000L;

    handler.postDelayed(new ConnectionTimeoutTask(this, operationId, 3), timeoutMs);
  }

  public void disconnect(MethodChannel.Result reply) {
    if (pendingOp != null || scanResult != null) {
      replyError(reply, "bluetooth_busy", "busy");
      return;
    }

    // Captured before closeGatt clears it. With no connection closeGatt does nothing, the reply
    // still says disconnected, and the peripheralId key is dropped.
    String id = peripheralId;
    closeGatt();
    Map<String, Object> output = MapsKt.mapOf(
      new Pair("disconnected", Boolean.TRUE),
      new Pair("peripheralId", id)
    );

    Map<String, Object> toPut = new LinkedHashMap<>();
    for (Map.Entry<String, Object> entry : output.entrySet()) {
      if (entry.getValue() != null) {
        toPut.put(entry.getKey(), entry.getValue());
      }
    }
    replySuccess(toPut, reply);
  }

  public void dispatch(String action, Map<String, Object> value, long deadlineMs, MethodChannel.Result result) {
    // A deadline equal to or before the current time rejects the request before any Bluetooth
    // call.
    if (deadlineMs <= System.currentTimeMillis()) {
      replyError(result, "mobile_device_request_expired", "failed");
      return;
    }

    try {
      // A null action makes the string switch throw NullPointerException, which lands in the
      // generic branch below.
      switch (action) {
        case "bluetooth.status":
          status(result);
          return;
        case "bluetooth.scan":
          scan(value, result);
          return;
        case "bluetooth.connect":
          connect(value, result);
          return;
        case "bluetooth.disconnect":
          disconnect(result);
          return;
        case "bluetooth.services":
          services(result);
          return;
        case "bluetooth.read":
          read(value, result);
          return;
        case "bluetooth.write":
          write(value, result);
          return;
        case "bluetooth.observe":
          observe(value, result);
          return;
        default:
          replyError(result, "unknown_bluetooth_action", "failed");
          return;
      }
    } catch (SecurityException error) {
      // Platform Bluetooth calls throw SecurityException when a permission is not granted; it is
      // reported as denied rather than failed.
      replyError(result, "bluetooth_permission_denied", "denied");
    } catch (Throwable error) {
      String message = error.getMessage();
      // Any other failure sends its message as the error code, cut to 256 characters by
      // replyError.
      replyError(result, message != null ? message : "bluetooth_operation_failed", "failed");
    }
  }

  public void finishObserve(long operationId) {
    PendingGattOperation op = pendingOp;
    // Acts only while pendingOp is still the observation with this generation, in its setup or
    // collecting phase; pendingOp is cleared before replying, so a repeated or stale call finds no
    // match and sends nothing.
    if (op != null && op.generation == operationId && CollectionsKt.listOf("observe_setup", "observe").contains(op.type)) {
      pendingOp = null;
      if (op.characteristic != null) {
        try {
          BluetoothGatt currentGatt = gatt;
          if (currentGatt != null) {
            // Only local notification routing is switched off; the descriptor on the peripheral is
            // not rewritten.
            currentGatt.setCharacteristicNotification(op.characteristic, false);
          }
        } catch (Throwable ignored) {
          // Disabling notifications is best effort.
        }
      }

      resetTimeout();
      replySuccess(MapsKt.mapOf(
        new Pair("valuesBase64", op.values),
        new Pair("count", op.values.size())
      ), op.result);
    }
  }

  public void stopScan() {
    // Each part checks for null first, so this also works when no scan is running. The reply is
    // cleared before answering, so recordScanResult ignores late hits.
    ScanCallbackAdapter callback = scanCallback;
    scanCallback = null;

    if (callback != null) {
      try {
        BluetoothAdapter adapter = getAdapter();
        if (adapter != null) {
          BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
          if (scanner != null) {
            scanner.stopScan(callback);
          }
        }
      } catch (Throwable ignored) {
        // Stopping the scanner is best effort.
      }
    }

    MethodChannel.Result reply = scanResult;
    scanResult = null;

    if (reply != null) {
      // Results are sorted with Selector(9) and then trimmed, e.g. 30 devices with a limit of 20
      // return the first 20 after sorting.
      List<Map<String, Object>> values = CollectionsKt.take(
        CollectionsKt.sortedWith(scanResults.values(), new Selector(9)),
        scanLimit
      );

      replySuccess(MapsKt.mapOf(
        new Pair("items", values),
        new Pair("count", values.size())
      ), reply);
    }

    // Cleared even when no reply was pending.
    scanResults.clear();
  }

  public BluetoothAdapter getAdapter() {
    BluetoothManager manager = (BluetoothManager) activity.getSystemService(BluetoothManager.class);
    // Null when the service is unavailable or the device has no Bluetooth adapter.
    return manager != null ? manager.getAdapter() : null;
  }

  public void services(MethodChannel.Result reply) {
    // Answers from the client's current service list without starting discovery and without
    // checking pendingOp.
    BluetoothGatt currentGatt = getConnectedGatt(reply);
    if (currentGatt == null) return;

    resetTimeout();
    Pair idEntry = new Pair("peripheralId", peripheralId);

    List<BluetoothGattService> services = currentGatt.getServices();
    // Output is capped at 64 services, 128 characteristics per service and 32 descriptors per
    // characteristic.
    List<BluetoothGattService> serviceList = CollectionsKt.take(services, 64);

    List<Map<String, Object>> serviceMaps = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(serviceList, 10));
    for (BluetoothGattService service : serviceList) {
      List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
      List<BluetoothGattCharacteristic> characteristicList = CollectionsKt.take(characteristics, 128);

      List<Map<String, Object>> characteristicMaps = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(characteristicList, 10));
      for (BluetoothGattCharacteristic characteristic : characteristicList) {
        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
        List<BluetoothGattDescriptor> descriptorList = CollectionsKt.take(descriptors, 32);

        List<String> descriptorStrings = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(descriptorList, 10));
        for (BluetoothGattDescriptor descriptor : descriptorList) {
          descriptorStrings.add(descriptor.getUuid().toString());
        }

        // properties is passed on as the raw property bitmask.
        characteristicMaps.add(MapsKt.mapOf(
          new Pair("uuid", characteristic.getUuid().toString()),
          new Pair("properties", characteristic.getProperties()),
          new Pair("descriptors", descriptorStrings)
        ));
      }

      // Type 0 is SERVICE_TYPE_PRIMARY; any other type is reported as not primary.
      serviceMaps.add(MapsKt.mapOf(
        new Pair("uuid", service.getUuid().toString()),
        new Pair("primary", service.getType() == 0),
        new Pair("characteristics", characteristicMaps)
      ));
    }

    replySuccess(MapsKt.mapOf(idEntry, new Pair("services", serviceMaps)), reply);
  }

  public void observe(Map<String, Object> value, MethodChannel.Result reply) {
    // Connection is checked before busy, so a caller with no link gets not_connected even while an
    // operation is pending.
    BluetoothGatt currentGatt = getConnectedGatt(reply);
    if (currentGatt == null) return;

    if (pendingOp != null) {
      replyError(reply, "bluetooth_busy", "busy");
      return;
    }

    BluetoothGattCharacteristic characteristic = findCharacteristic(currentGatt, value, reply);
    if (characteristic == null) return;

    // Without this descriptor the peripheral cannot be asked to send notifications, so the request
    // is refused before anything changes.
    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
    if (descriptor == null) {
      replyError(reply, "bluetooth_notify_descriptor_missing", "unavailable");
      return;
    }

    if (!currentGatt.setCharacteristicNotification(characteristic, true)) {
      replyError(reply, "bluetooth_observe_not_started", "failed");
      return;
    }

    long operationId = ++opId;
    Number limitValue = value.get("limit") instanceof Number ? (Number) value.get("limit") : null;
    // Limit is clamped to 1–50, default 10: 0 becomes 1 and 100 becomes 50.
    int limit = limitValue != null ? RangesKt.coerceIn(limitValue.intValue(), 1, 50) : 10;
    // Installed before the descriptor write so the write's completion finds the operation in
    // place.
    pendingOp = new PendingGattOperation("observe_setup", reply, characteristic, limit, operationId, 16);

    boolean started = false;
    if (Build.VERSION.SDK_INT >= 33) {
      // From API 33 writeDescriptor takes the value and returns a status code, 0 meaning success;
      // older versions store the value on the descriptor and return a boolean.
      started = currentGatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == 0;
    } else {
      descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
      started = currentGatt.writeDescriptor(descriptor);
    }

    if (!started) {
      // A write that never started undoes both pendingOp and the local notification routing set
      // above.
      pendingOp = null;
      currentGatt.setCharacteristicNotification(characteristic, false);
      replyError(reply, "bluetooth_observe_not_started", "failed");
      return;
    }

    long timeoutMs = value.get("timeoutMs") instanceof Number number
      ? RangesKt.coerceIn(number.longValue(), 1000L, 30000L)
      : 10000L;

    handler.postDelayed(new ConnectionTimeoutTask(this, operationId, 1), timeoutMs);
  }

  public void read(Map<String, Object> value, MethodChannel.Result reply) {
    BluetoothGatt currentGatt = getConnectedGatt(reply);
    if (currentGatt == null) return;

    if (pendingOp != null) {
      replyError(reply, "bluetooth_busy", "busy");
      return;
    }

    BluetoothGattCharacteristic characteristic = findCharacteristic(currentGatt, value, reply);
    if (characteristic == null) return;

    // pendingOp is set before readCharacteristic and cleared if the read does not start, so the
    // next request is not refused as busy. Expiry is a fixed 15 seconds.
    long operationId = ++opId;
    pendingOp = new PendingGattOperation("read", reply, characteristic, 0, operationId, 24);

    if (!currentGatt.readCharacteristic(characteristic)) {
      pendingOp = null;
      replyError(reply, "bluetooth_read_not_started", "failed");
      return;
    }

    handler.postDelayed(new RequestExpiryTask(this, operationId, "read"), 15000L);
  }

  public BluetoothGatt getConnectedGatt(MethodChannel.Result reply) {
    BluetoothGatt currentGatt = gatt;
    // Replies not_connected itself before returning null, and also fails while a connect is still
    // in progress.
    if (currentGatt == null || !connected) {
      replyError(reply, "bluetooth_not_connected", "unavailable");
      return null;
    }

    return currentGatt;
  }

  public void scan(Map<String, Object> value, MethodChannel.Result reply) {
    BluetoothAdapter adapter = getAdapter();
    if (adapter == null) {
      replyError(reply, "bluetooth_unsupported", "unavailable");
      adapter = null;
    } else if (!adapter.isEnabled()) {
      replyError(reply, "bluetooth_disabled", "unavailable");
      adapter = null;
    }

    if (adapter == null) return;

    BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
    if (scanner == null) {
      replyError(reply, "bluetooth_scanner_unavailable", "unavailable");
      return;
    }

    // Adapter and scanner problems are reported before busy.
    if (scanResult != null || pendingOp != null) {
      replyError(reply, "bluetooth_busy", "busy");
      return;
    }

    Number timeout = value.get("timeoutMs") instanceof Number number ? number : null;
    long timeoutMs = timeout != null ? RangesKt.coerceIn(timeout.longValue(), 1000L, 30000L) : 8000L;

    Number limit = value.get("limit") instanceof Number number ? number : null;
    // Limit is clamped to 1–50, default 20. Results are cleared and the reply stored before
    // startScan so the earliest hits are kept.
    scanLimit = limit != null ? RangesKt.coerceIn(limit.intValue(), 1, 50) : 20;
    scanResults.clear();
    scanResult = reply;

    long generation = ++scanId;
    List<?> uuidInput = value.get("serviceUuids") instanceof List ? (List<?>) value.get("serviceUuids") : null;
    if (uuidInput == null) {
      uuidInput = Collections.emptyList();
    }

    List<UUID> uuids = new ArrayList<>();
    // Unparsable entries are dropped silently; if none remain, the filter list is empty and the
    // scan is unfiltered.
    for (Object uuidValue : uuidInput) {
      String item = uuidValue != null ? uuidValue.toString() : null;
      UUID parsed = parseUuid(item);
      if (parsed != null) {
        uuids.add(parsed);
      }
    }

    List<ScanFilter> filters = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(uuids, 10));
    for (UUID element : uuids) {
      filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(element)).build());
    }

    // The callback and the timeout task share this scan's generation.
    scanCallback = new ScanCallbackAdapter(generation, this);
    // A report delay of 0 asks for each result as it is seen rather than in batches.
    scanner.startScan(
      filters,
      new ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
        .setReportDelay(0L)
        .build(),
      scanCallback
    );

    handler.postDelayed(new ConnectionTimeoutTask(this, generation, 2), timeoutMs);
  }

  public void resetTimeout() {
    long id = ++timeoutToken;
    // Posts a new 300000 ms (five-minute) task with a fresh token; earlier tasks stay queued with
    // older tokens.
    handler.postDelayed(new ConnectionTimeoutTask(id, this), 300000L);
  }

  public void status(MethodChannel.Result reply) {
    BluetoothAdapter adapter = getAdapter();
    // connected needs both gatt and the flag; peripheralId already appears while a connect is
    // pending, and a null value drops the key.
    Map<String, Object> output = MapsKt.mapOf(
      new Pair("supported", adapter != null),
      new Pair("enabled", adapter != null && adapter.isEnabled()),
      new Pair("connected", gatt != null && connected),
      new Pair("peripheralId", peripheralId)
    );

    Map<String, Object> toPut = new LinkedHashMap<>();
    for (Map.Entry<String, Object> entry : output.entrySet()) {
      if (entry.getValue() != null) {
        toPut.put(entry.getKey(), entry.getValue());
      }
    }
    replySuccess(toPut, reply);
  }

  public void write(Map<String, Object> value, MethodChannel.Result reply) {
    BluetoothGatt currentGatt = getConnectedGatt(reply);
    if (currentGatt == null) return;

    if (pendingOp != null) {
      replyError(reply, "bluetooth_busy", "busy");
      return;
    }

    BluetoothGattCharacteristic characteristic = findCharacteristic(currentGatt, value, reply);
    if (characteristic == null) return;

    byte[] bytes;
    try {
      // A missing value decodes to an empty array and is written as zero bytes. Flags 0 is
      // Base64.DEFAULT; malformed input throws IllegalArgumentException.
      String encoded = value.get("valueBase64") != null ? value.get("valueBase64").toString() : null;
      if (encoded == null) {
        encoded = "";
      }
      bytes = Base64.decode(encoded, 0);
    } catch (IllegalArgumentException exception) {
      replyError(reply, "invalid_bluetooth_value", "failed");
      return;
    }

    if (bytes.length > 512) {
      replyError(reply, "bluetooth_value_too_large", "failed");
      return;
    }

    // Only the exact string "without_response" selects that mode; anything else, including
    // absence, writes with response.
    boolean withoutResponse = Objects.equals(value.get("writeType"), "without_response");
    int writeType = withoutResponse
      ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
      : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;

    long operationId = ++opId;
    // A write without response has no completion to wait for, so no pendingOp is set and the reply
    // goes out once the write is queued, with bytesWritten being the requested length.
    if (withoutResponse) {
      boolean written = false;
      if (Build.VERSION.SDK_INT >= 33) {
        written = currentGatt.writeCharacteristic(characteristic, bytes, writeType) == 0;
      } else {
        // Before API 33 the write type and value are set on the characteristic object itself
        // before writing.
        characteristic.setWriteType(writeType);
        characteristic.setValue(bytes);
        written = currentGatt.writeCharacteristic(characteristic);
      }

      if (!written) {
        replyError(reply, "bluetooth_write_not_started", "failed");
        return;
      }

      resetTimeout();
      replySuccess(MapsKt.mapOf(
        new Pair("bytesWritten", Integer.valueOf(bytes.length)),
        new Pair("withResponse", Boolean.FALSE)
      ), reply);
      return;
    }

    // A write with response holds its reply in pendingOp until its completion or the 15-second
    // expiry task.
    pendingOp = new PendingGattOperation("write", reply, characteristic, 0, operationId, 24);

    boolean started = false;
    if (Build.VERSION.SDK_INT >= 33) {
      started = currentGatt.writeCharacteristic(characteristic, bytes, writeType) == 0;
    } else {
      characteristic.setWriteType(writeType);
      characteristic.setValue(bytes);
      started = currentGatt.writeCharacteristic(characteristic);
    }

    if (!started) {
      pendingOp = null;
      replyError(reply, "bluetooth_write_not_started", "failed");
      return;
    }

    handler.postDelayed(new RequestExpiryTask(this, operationId, "write"), 15000L);
  }
}
