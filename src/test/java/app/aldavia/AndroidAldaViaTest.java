/*
 * Robolectric tests that drive the runtime bridge channel through Host and check the static
 * helpers it relies on. Each test starts a fresh Host, and stopBridge stops and clears the static
 * AndroidAldaVia instance afterwards, so no process or state carries into the next test. start
 * sends the four start arguments. read loads the settings files that start writes under the app's
 * AldaVia directory.
 */
package app.aldavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renbevik.allcan.MainActivity;

import host.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AndroidAldaViaTest {
    /**
     * A broker endpoint the validator accepts: plain http on loopback with an explicit port and
     * the v1 actions path.
     */
    private static final String BROKER = "http://127.0.0.1:8790/v1/actions";
    /**
     * Its length matters: the same token one character shorter is refused.
     */
    private static final String BROKER_TOKEN = "0123456789abcdef0123456789abcdef";
    private Host host;

    @Before
    public void startHost() {
        host = Host.start();
    }

    @After
    public void stopBridge() throws Exception {
        if (AndroidAldaVia.instance != null) {
            AndroidAldaVia.instance.stop();
            AndroidAldaVia.instance = null;
        }
    }

    private Map<String, Object> call(String method, Object args) {
        Host.Reply reply = host.call(MainActivity.RUNTIME_BRIDGE_CHANNEL, method, args);
        // Every call must answer before host.call returns; a pending reply fails here.
        assertTrue(reply.done);
        return reply.map();
    }

    private Map<String, Object> start(String serverUrl, String token, String endpoint, String brokerToken) {
        Map<String, Object> args = new HashMap<>();
        args.put("serverUrl", serverUrl);
        args.put("token", token);
        args.put("deviceBrokerEndpoint", endpoint);
        args.put("deviceBrokerToken", brokerToken);
        return call("start", args);
    }

    private String read(String path) throws Exception {
        File file = new File(host.activity.getFilesDir(), "AldaVia/" + path);
        // Trimmed so that a trailing newline in a written file does not break the comparisons.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
    }

    @Test
    public void statusAnswersReady() throws Exception {
        Map<String, Object> status = call("status", null);
        assertEquals(true, status.get("available"));
        assertEquals("ready", status.get("state"));
        assertEquals(false, status.get("runtimePrepared"));
        // The reported bridgeId must be the one that bridgeIdFor derives from the reported
        // launchDeviceId.
        assertEquals(AndroidAldaVia.bridgeIdFor((String) status.get("launchDeviceId")), status.get("bridgeId"));
    }

    @Test
    public void startRunsRuntimeWithItsSettings() throws Exception {
        Map<String, Object> status = start("http://127.0.0.1:8787", "tok-1", BROKER, BROKER_TOKEN);
        assertEquals("running", status.get("state"));
        assertEquals(true, status.get("runtimePrepared"));
        assertTrue(AndroidAldaVia.instance.process.isAlive());
        assertEquals("http://127.0.0.1:8787", read("runtime/rootfs/opt/allcan/bridge/.mobile-bridge-server-url"));
        assertEquals("tok-1", read("runtime/rootfs/opt/allcan/bridge/.mobile-bridge-token"));
        // Broker settings are written as JSON beside bridge.json, whose bridgeId matches the
        // status.
        JSONObject broker = new JSONObject(read("data/.ahchat/mobile-device-broker.json"));
        assertEquals(BROKER, broker.getString("endpoint"));
        assertEquals(BROKER_TOKEN, broker.getString("token"));
        assertEquals(status.get("bridgeId"), new JSONObject(read("data/.ahchat/bridge.json")).getString("bridgeId"));
        assertTrue(new File(host.activity.getFilesDir(), "AldaVia/runtime/rootfs/opt/allcan/node/bin/node").isFile());
    }

    @Test
    public void stopEndsTheProcess() {
        start("http://127.0.0.1:8787", "tok-1", BROKER, BROKER_TOKEN);
        Process process = AndroidAldaVia.instance.process;
        assertEquals("stopped", call("stop", null).get("state"));
        assertFalse(process.isAlive());
        // stop must end the process and also clear the field.
        assertEquals(null, AndroidAldaVia.instance.process);
    }

    @Test
    public void startRefusesBadArguments() {
        // A non-http scheme or a blank token is refused as invalid_arguments; a broker on another
        // path instead moves the state to failed with invalid_device_broker and starts no process.
        assertEquals("invalid_arguments", start("ftp://x", "tok-1", BROKER, BROKER_TOKEN).get("error"));
        assertEquals("invalid_arguments", start("http://127.0.0.1:8787", " ", BROKER, BROKER_TOKEN).get("error"));
        Map<String, Object> status = start("http://127.0.0.1:8787", "tok-1", "http://127.0.0.1:8790/v2/actions", BROKER_TOKEN);
        assertEquals("failed", status.get("state"));
        assertEquals("invalid_device_broker", status.get("error"));
        assertEquals(null, AndroidAldaVia.instance.process);
    }

    @Test
    public void urlSchemesAndBrokers() {
        // The scheme check ignores case, and a string with no scheme fails it.
        assertTrue(AndroidAldaVia.isSupportedUrlScheme("HTTPS://example.org"));
        assertFalse(AndroidAldaVia.isSupportedUrlScheme("127.0.0.1:8787"));
        assertTrue(AndroidAldaVia.isValidDeviceBroker(BROKER, BROKER_TOKEN));
        // Bracketed IPv6 loopback is accepted; https, a non-loopback host, a missing port and a
        // short token are each refused.
        assertTrue(AndroidAldaVia.isValidDeviceBroker("http://[::1]:8790/v1/actions", BROKER_TOKEN));
        assertFalse(AndroidAldaVia.isValidDeviceBroker(BROKER, BROKER_TOKEN.substring(1)));
        assertFalse(AndroidAldaVia.isValidDeviceBroker("https://127.0.0.1:8790/v1/actions", BROKER_TOKEN));
        assertFalse(AndroidAldaVia.isValidDeviceBroker("http://10.0.0.2:8790/v1/actions", BROKER_TOKEN));
        assertFalse(AndroidAldaVia.isValidDeviceBroker("http://127.0.0.1/v1/actions", BROKER_TOKEN));
    }

    @Test
    public void resolveSafeFileKeepsEntriesInside() throws Exception {
        File root = new File(host.activity.getFilesDir(), "staging");
        // A leading ./ is resolved away and the canonical file is returned.
        assertEquals(new File(root, "opt/x").getCanonicalFile(), AndroidAldaVia.resolveSafeFile(root, "./opt/x"));
        // The second name targets a sibling whose name begins with the root's name, so it must be
        // refused too, not only a path that leaves the root.
        for (String name : new String[] {"../etc/passwd", "../staging2/x"}) {
            try {
                AndroidAldaVia.resolveSafeFile(root, name);
                fail(name);
            } catch (IllegalStateException e) {
                assertEquals("android_mobile_bridge_archive_path_invalid", e.getMessage());
            }
        }
    }

    @Test
    public void bridgeIdForHashesTheDeviceId() throws Exception {
        // The expected id is pinned, so any change to how ids are derived fails this test.
        assertEquals("bridge_31c958248348", AndroidAldaVia.bridgeIdFor("dev_0123456789abcdef"));
    }

    @Test
    public void identicalStartLeavesTheProcessAlone() {
        start("http://127.0.0.1:8787", "tok-1", BROKER, BROKER_TOKEN);
        Process first = AndroidAldaVia.instance.process;
        // A start with identical settings keeps the same process; changing only the broker
        // endpoint replaces it and ends the old one.
        assertEquals("running", start("http://127.0.0.1:8787", "tok-1", BROKER, BROKER_TOKEN).get("state"));
        assertSame(first, AndroidAldaVia.instance.process);
        assertEquals("running", start("http://127.0.0.1:8787", "tok-1", "http://[::1]:8790/v1/actions", BROKER_TOKEN).get("state"));
        assertNotSame(first, AndroidAldaVia.instance.process);
        assertFalse(first.isAlive());
    }
}
