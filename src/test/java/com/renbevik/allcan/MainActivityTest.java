package com.renbevik.allcan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void everyChannelAnswers() {
        Host host = Host.start();
        assertNotNull(host.activity.controller);
        for (String channel : MainActivity.CHANNEL_NAMES) {
            Host.Reply reply = host.call(channel, "noSuchMethod", null);
            assertTrue(channel, reply.done);
        }
        assertTrue(host.call(MainActivity.SYSTEM_BARS_CHANNEL, "getSystemBarInsets", null).map().containsKey("density"));
        assertEquals(Boolean.TRUE, host.call(MainActivity.TASK_CHANNEL, "moveTaskToBack", null).value);
        assertEquals(Boolean.FALSE, host.call(MainActivity.PERMISSIONS_CHANNEL, "hasPermission", "microphone").value);
    }

    @Test
    public void executeAnswersUntilItsDeadline() {
        Host host = Host.start();
        Map<String, Object> input = new HashMap<>();
        input.put("text", "hi");
        assertEquals("completed", execute(host, "clipboard.set", input, System.currentTimeMillis() + 60000).get("status"));
        Map<String, Object> got = execute(host, "clipboard.get", new HashMap<>(), System.currentTimeMillis() + 60000);
        assertEquals("hi", ((Map<?, ?>) got.get("output")).get("text"));
        Map<String, Object> expired = execute(host, "clipboard.get", new HashMap<>(), System.currentTimeMillis() - 1);
        assertEquals("mobile_device_request_expired", expired.get("error"));
        assertFalse(expired.containsKey("output"));
    }

    static Map<String, Object> execute(Host host, String action, Map<String, Object> input, long expiresAtMs) {
        Map<String, Object> args = new HashMap<>();
        args.put("action", action);
        args.put("input", input);
        args.put("expiresAtMs", expiresAtMs);
        return host.call(MainActivity.DEVICE_CONTROL_CHANNEL, "execute", args).map();
    }
}
