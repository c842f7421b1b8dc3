/*
 * Robolectric tests for the bluetooth actions sent through the device control channel, run against
 * a simulated BLE stack that BleHost scripts from JSON lines. setUp grants the connect and scan
 * permissions, enables the adapter and registers two peripherals: Strap, whose service 180d holds
 * characteristics 2a37 and 2a38, and Thermo, with service 1809 only. exec sends one execute call.
 * A reply that waits on the device stays not done until a ble line fires the matching callback or
 * advanceClock passes a timeout. output asserts a completed status before returning the output
 * map.
 */
package app.aldavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.renbevik.allcan.MainActivity;

import host.BleHost;
import host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothControllerTest {
    private static final String A = "AA:BB:CC:DD:EE:01";
    private static final String B = "AA:BB:CC:DD:EE:02";
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
        host.setPermissions(true, "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        ble("{host:'ble.enable'}");
        // Only 2a37 starts with a value, which the read and cancel tests expect back unchanged.
        ble("{host:'ble.device', address:'" + A + "', name:'Strap', services:[{uuid:'180d', characteristics:["
            + "{uuid:'2a37', properties:26, value:'AEg='}, {uuid:'2a38', properties:2}]}]}");
        ble("{host:'ble.device', address:'" + B + "', name:'Thermo', services:[{uuid:'1809'}]}");
    }

    private Object ble(String line) throws Exception {
        JSONObject json = new JSONObject(line);
        // The host field picks the simulated action; the whole JSON object is passed as its
        // arguments.
        return BleHost.run(host, json.getString("host"), json);
    }

    private Host.Reply exec(String action, Object... input) {
        Map<String, Object> args = new HashMap<>();
        args.put("action", "bluetooth." + action);
        args.put("expiresAtMs", System.currentTimeMillis() + 60000);
        Map<String, Object> values = new HashMap<>();
        // Input is read as key, value pairs: exec("read", "serviceUuid", "180d",
        // "characteristicUuid", "2a37") sends {serviceUuid=180d, characteristicUuid=2a37}; an odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < input.length; i += 2) {
            values.put((String) input[i], input[i + 1]);
        }
        args.put("input", values);
        return host.call(MainActivity.DEVICE_CONTROL_CHANNEL, "execute", args, 0);
    }

    private Host.Reply cancel(String action) {
        return host.call(MainActivity.DEVICE_CONTROL_CHANNEL, "cancelActiveAction", Map.of("action", "bluetooth." + action), 0);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> output(Host.Reply reply) {
        assertEquals("completed", reply.map().get("status"));
        return (Map<String, Object>) reply.map().get("output");
    }

    private static String error(Host.Reply reply) {
        return (String) reply.map().get("error");
    }

    private void connect() throws Exception {
        // A lower-case address is accepted, and the reply stays pending until the simulated link
        // comes up.
        Host.Reply reply = exec("connect", "peripheralId", A.toLowerCase());
        assertFalse(reply.done);
        ble("{host:'ble.connect', address:'" + A + "'}");
        assertEquals(Boolean.TRUE, output(reply).get("connected"));
    }

    private Host.Reply read(String service, String characteristic) {
        return exec("read", "serviceUuid", service, "characteristicUuid", characteristic);
    }

    @Test
    public void statusReportsAdapterAndConnection() throws Exception {
        assertEquals(Map.of("supported", true, "enabled", true, "connected", false), output(exec("status")));
        ble("{host:'ble.enable', enabled:false}");
        // With the adapter disabled, scan fails at once with bluetooth_disabled.
        assertEquals("bluetooth_disabled", error(exec("scan")));
    }

    @Test
    public void scanAnswersAdvertisedDevicesStrongestFirst() throws Exception {
        Host.Reply reply = exec("scan", "timeoutMs", 2000);
        // A advertises twice, but the result holds one entry per address. A's entry reports -60,
        // its later and stronger reading, so B at -50 comes first.
        ble("{host:'ble.advertise', devices:[{address:'" + A + "', rssi:-70}, {address:'" + B + "', rssi:-50}, {address:'" + A + "', rssi:-60}]}");
        host.advanceClock(2000);
        List<Map<String, Object>> items = (List<Map<String, Object>>) output(reply).get("items");
        assertEquals(2, items.size());
        assertEquals(Map.of("peripheralId", B, "name", "Thermo", "rssi", -50, "connectable", true,
            "serviceUuids", List.of("00001809-0000-1000-8000-00805f9b34fb")), items.get(0));
        assertEquals(-60, items.get(1).get("rssi"));
    }

    @Test
    public void connectDiscoversServices() throws Exception {
        connect();
        Map<String, Object> services = output(exec("services"));
        assertEquals(A, services.get("peripheralId"));
        Map<String, Object> service = ((List<Map<String, Object>>) services.get("services")).get(0);
        assertEquals("0000180d-0000-1000-8000-00805f9b34fb", service.get("uuid"));
        Map<String, Object> characteristic = ((List<Map<String, Object>>) service.get("characteristics")).get(0);
        assertEquals(26, characteristic.get("properties"));
        // The properties value is passed through unchanged, and the characteristic lists one
        // descriptor although the fixture declares none.
        assertEquals(List.of("00002902-0000-1000-8000-00805f9b34fb"), characteristic.get("descriptors"));
    }

    @Test
    public void readAnswersValueInBase64() throws Exception {
        connect();
        assertEquals(Map.of("valueBase64", "AEg=", "length", 2), output(read("180d", "2a37")));
    }

    @Test
    public void writeWithAndWithoutResponse() throws Exception {
        connect();
        assertEquals(Map.of("withResponse", true),
            output(exec("write", "serviceUuid", "180d", "characteristicUuid", "2a37", "valueBase64", "AQI=")));
        // A write with response changes what a later read returns; a write without response
        // answers at once with the byte count.
        assertEquals("AQI=", output(read("180d", "2a37")).get("valueBase64"));
        assertEquals(Map.of("bytesWritten", 3, "withResponse", false), output(exec("write", "serviceUuid", "180d",
            "characteristicUuid", "2a37", "valueBase64", "AQID", "writeType", "without_response")));
    }

    @Test
    public void observeCollectsNotificationsUpToLimit() throws Exception {
        connect();
        Host.Reply reply = exec("observe", "serviceUuid", "180d", "characteristicUuid", "2a37", "limit", 2);
        assertFalse(reply.done);
        // Three values arrive, but the limit of 2 completes the observe with the first two.
        ble("{host:'ble.notify', address:'" + A + "', characteristic:'2a37', values:['AQ==', 'Ag==', 'Aw==']}");
        assertEquals(Map.of("valuesBase64", List.of("AQ==", "Ag=="), "count", 2), output(reply));
    }

    @Test
    public void disconnectClosesTheLink() throws Exception {
        connect();
        assertEquals(Map.of("disconnected", true, "peripheralId", A), output(exec("disconnect")));
        assertEquals("bluetooth_not_connected", error(read("180d", "2a37")));
    }

    @Test
    public void cancelAnswersScanAndRunningOperation() throws Exception {
        Host.Reply scan = exec("scan");
        // cancel answers true when it ended a running action, whose own reply becomes status
        // canceled; with nothing running it answers false.
        assertEquals(true, cancel("scan").value);
        assertEquals(Map.of("status", "canceled"), scan.value);
        assertEquals(false, cancel("scan").value);
        connect();
        Host.Reply observe = exec("observe", "serviceUuid", "180d", "characteristicUuid", "2a37");
        // Cancel matches the action name: canceling read while observe runs does nothing.
        assertEquals(false, cancel("read").value);
        assertEquals(true, cancel("observe").value);
        assertEquals(Map.of("status", "canceled"), observe.value);
        assertEquals("AEg=", output(read("180d", "2a37")).get("valueBase64"));
    }

    @Test
    public void uuidsTakeShortFormsAndRefuseOthers() throws Exception {
        UUID heartRate = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
        // Short and long forms, padded with spaces or in upper case, all parse to the same UUID.
        assertEquals(heartRate, BluetoothController.parseUuid(" 180D "));
        assertEquals(heartRate, BluetoothController.parseUuid("0000180D"));
        assertEquals(heartRate, BluetoothController.parseUuid("0000180D-0000-1000-8000-00805F9B34FB"));
        connect();
        // Each bad input maps to its own code: an unparsable service, a missing characteristic, an
        // unknown service, an unknown characteristic, and a peripheral id that is not an address.
        assertEquals("invalid_bluetooth_service_uuid", error(read("heart", "2a37")));
        assertEquals("invalid_bluetooth_characteristic_uuid", error(read("180d", null)));
        assertEquals("bluetooth_service_not_found", error(read("1809", "2a37")));
        assertEquals("bluetooth_characteristic_not_found", error(read("180d", "2a39")));
        assertEquals("invalid_bluetooth_peripheral_id", error(exec("connect", "peripheralId", "strap")));
    }

    @Test
    public void secondOperationWhileOneRunsIsBusy() throws Exception {
        exec("scan");
        // While a scan runs, connect and disconnect answer busy; while an observe runs, read and
        // scan answer busy too.
        assertEquals("bluetooth_busy", error(exec("connect", "peripheralId", A)));
        assertEquals("bluetooth_busy", error(exec("disconnect")));
        cancel("scan");
        connect();
        exec("observe", "serviceUuid", "180d", "characteristicUuid", "2a37");
        assertEquals("bluetooth_busy", error(read("180d", "2a37")));
        assertEquals("bluetooth_busy", error(exec("scan")));
    }

    @Test
    public void timeoutsEndEachWait() throws Exception {
        Host.Reply scan = exec("scan", "timeoutMs", 10, "serviceUuids", List.of("1809", "bad"));
        ble("{host:'ble.advertise', devices:[{address:'" + A + "'}, {address:'" + B + "'}]}");
        // A 10 ms timeout still waits 1000 ms: the reply is pending at 999 and completes at 1000.
        // The unparsable "bad" filter entry does not fail the scan, and only one device passes the
        // 1809 filter.
        host.advanceClock(999);
        assertFalse(scan.done);
        host.advanceClock(1);
        assertEquals(1, output(scan).get("count"));
        Host.Reply connect = exec("connect", "peripheralId", A);
        // With no link event, the connect gives up after 15000 ms.
        host.advanceClock(15000);
        assertEquals("bluetooth_connect_timeout", error(connect));
        connect();
        Host.Reply read = read("180d", "2a38");
        // The host never answers this read, so it ends at the 15000 ms read timeout.
        host.advanceClock(15000);
        assertEquals("bluetooth_read_timeout", error(read));
        Host.Reply observe = exec("observe", "serviceUuid", "180d", "characteristicUuid", "2a37", "timeoutMs", 1000);
        ble("{host:'ble.notify', address:'" + A + "', characteristic:'2a37', values:['AQ==']}");
        // An observe that stops at its timeout still completes with the values collected so far.
        host.advanceClock(1000);
        assertEquals(Map.of("valuesBase64", List.of("AQ=="), "count", 1), output(observe));
        host.advanceClock(300000);
        assertFalse((Boolean) output(exec("status")).get("connected"));
    }

    @Test
    public void aDroppedLinkFailsTheConnect() throws Exception {
        Host.Reply connect = exec("connect", "peripheralId", A);
        // A state of 0 with status 8 while connecting fails the connect with a code carrying that
        // status, and the link stays unconnected.
        ble("{host:'ble.connect', address:'" + A + "', status:8, state:0}");
        assertEquals("bluetooth_disconnected_8", error(connect));
        assertEquals(false, output(exec("status")).get("connected"));
    }
}
