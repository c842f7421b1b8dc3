// Host stand-ins for the ble jobs (see README): installed by the start, driven by "ble.*" script lines.
// The Bluetooth LE peripherals: Robolectric's Bluetooth shadows hold the adapter, the remote devices and
// their GATT clients; a line describes a peripheral (its name and GATT services) and plays what the radio
// would: advertisements to the running scans, connection changes, notifications. UUIDs in a line are
// full or 16-bit ("180d"); values are base64.
package host;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BleHost {
    private static final Map<String, JSONObject> DEVICES = new HashMap<>();
    private static final Map<String, List<BluetoothGattService>> SERVICES = new HashMap<>();

    private BleHost() {
    }

    static void install(Application app) {
        DEVICES.clear();
        SERVICES.clear();
    }

    public static Object run(Host host, String op, JSONObject line) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Object result;
        switch (op) {
            case "ble.enable":
                Shadows.shadowOf(adapter).setEnabled(line.optBoolean("enabled", true));
                result = adapter.isEnabled();
                break;
            case "ble.device":
                result = addDevice(adapter, line);
                break;
            case "ble.advertise":
                result = advertise(adapter, line.getJSONArray("devices"));
                break;
            case "ble.connect": {
                // The link comes up (or drops, with "state": 0 and a status) for every client of the device.
                BluetoothDevice device = adapter.getRemoteDevice(line.getString("address"));
                int state = line.optInt("state", BluetoothProfile.STATE_CONNECTED);
                Shadows.shadowOf(device).simulateGattConnectionChange(line.optInt("status", BluetoothGatt.GATT_SUCCESS), state);
                result = state;
                break;
            }
            case "ble.notify":
                result = notify(adapter, line);
                break;
            default:
                throw new IllegalArgumentException("unknown host operation " + op);
        }
        host.idle();
        return result;
    }

    /** Describes a peripheral: {address, name, services:[{uuid, characteristics:[{uuid, properties, value}]}]}. */
    private static Object addDevice(BluetoothAdapter adapter, JSONObject line) throws Exception {
        String address = line.getString("address");
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadows.shadowOf(device);
        shadow.setName(line.optString("name", null));
        List<BluetoothGattService> services = new java.util.ArrayList<>();
        JSONArray specs = line.optJSONArray("services");
        for (int i = 0; specs != null && i < specs.length(); i++) {
            JSONObject spec = specs.getJSONObject(i);
            BluetoothGattService service = new BluetoothGattService(uuid(spec.getString("uuid")), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            JSONArray characteristics = spec.optJSONArray("characteristics");
            for (int j = 0; characteristics != null && j < characteristics.length(); j++) {
                JSONObject c = characteristics.getJSONObject(j);
                int properties = c.optInt("properties", BluetoothGattCharacteristic.PROPERTY_READ);
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(c.getString("uuid")), properties, 0);
                if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                    characteristic.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), 0));
                }
                if (c.has("value")) {
                    characteristic.setValue(Base64.decode(c.getString("value"), Base64.DEFAULT));
                }
                service.addCharacteristic(characteristic);
            }
            services.add(service);
        }
        DEVICES.put(address, line);
        SERVICES.put(address, services);
        // Each new GATT client of this device discovers its services and may switch on their notifications.
        shadow.setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadowGatt = Shadows.shadowOf(gatt);
            for (BluetoothGattService service : services) {
                shadowGatt.addDiscoverableService(service);
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    if (!characteristic.getDescriptors().isEmpty()) {
                        shadowGatt.allowCharacteristicNotification(characteristic);
                    }
                }
            }
        });
        return services.size();
    }

    /**
     * Hands one scan result per listed device ({address, rssi?}) to each running scan whose
     * filters it matches; returns how many results were handed over.
     */
    private static Object advertise(BluetoothAdapter adapter, JSONArray devices) throws Exception {
        ShadowBluetoothLeScanner scanner = Shadows.shadowOf(adapter.getBluetoothLeScanner());
        int handed = 0;
        for (int i = 0; i < devices.length(); i++) {
            JSONObject advert = devices.getJSONObject(i);
            String address = advert.getString("address");
            JSONObject spec = DEVICES.getOrDefault(address, new JSONObject());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bytes.write(new byte[] {2, 0x01, 0x06});
            String name = spec.optString("name", null);
            if (name != null) {
                byte[] text = name.getBytes(StandardCharsets.UTF_8);
                bytes.write(text.length + 1);
                bytes.write(0x09);
                bytes.write(text);
            }
            // Each service UUID goes in as its own 128-bit entry, and nothing caps the record's
            // length. A legacy advertisement from a real radio holds at most 31 bytes.
            for (BluetoothGattService service : SERVICES.getOrDefault(address, List.of())) {
                UUID id = service.getUuid();
                bytes.write(17);
                bytes.write(0x07);
                for (long half : new long[] {id.getLeastSignificantBits(), id.getMostSignificantBits()}) {
                    for (int b = 0; b < 8; b++) {
                        bytes.write((int) (half >>> (8 * b)));
                    }
                }
            }
            ScanResult result = new ScanResult(adapter.getRemoteDevice(address), 1,
                1, 0, 255, 127, advert.optInt("rssi", -60), 0,
                ScanRecord.parseFromBytes(bytes.toByteArray()), SystemClock.elapsedRealtimeNanos());
            for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
                boolean matches = scan.scanFilters().isEmpty();
                for (ScanFilter filter : scan.scanFilters()) {
                    matches |= filter.matches(result);
                }
                if (matches && scan.scanCallback() != null) {
                    // Every match goes to onScanResult with callback type 1 (all matches),
                    // whatever the scan's settings. On a real device, a scan with a report delay
                    // gets onBatchScanResults instead, and a first-match or match-lost setting
                    // changes the callback type.
                    scan.scanCallback().onScanResult(1, result);
                    handed++;
                }
            }
        }
        return handed;
    }

    /** The peripheral sends each of "values" as a notification of "characteristic" to its open clients. */
    private static Object notify(BluetoothAdapter adapter, JSONObject line) throws Exception {
        UUID id = uuid(line.getString("characteristic"));
        JSONArray values = line.getJSONArray("values");
        int sent = 0;
        for (BluetoothGatt gatt : Shadows.shadowOf(adapter.getRemoteDevice(line.getString("address"))).getBluetoothGatts()) {
            ShadowBluetoothGatt shadowGatt = Shadows.shadowOf(gatt);
            for (BluetoothGattService service : shadowGatt.isClosed() ? List.<BluetoothGattService>of() : gatt.getServices()) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(id);
                for (int i = 0; characteristic != null && i < values.length(); i++) {
                    // Every open client whose discovered services hold the characteristic gets
                    // each value, whether or not it called setCharacteristicNotification. On a
                    // real device, the stack forwards notifications only for characteristics a
                    // client has registered with that call.
                    shadowGatt.getGattCallback().onCharacteristicChanged(gatt, characteristic,
                        Base64.decode(values.getString(i), Base64.DEFAULT));
                    sent++;
                }
            }
        }
        return sent;
    }

    private static UUID uuid(String text) {
        return UUID.fromString(text.length() == 4 ? "0000" + text + "-0000-1000-8000-00805f9b34fb" : text);
    }
}
