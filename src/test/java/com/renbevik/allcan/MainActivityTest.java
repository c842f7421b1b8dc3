/*
 * Starts the activity through Host and checks that each channel in CHANNEL_NAMES completes a call
 * to an unknown method, then spot-checks the system-bars and task channels.
 */
package com.renbevik.allcan;

import static org.junit.Assert.assertEquals;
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
        for (String channel : MainActivity.CHANNEL_NAMES) {
            Host.Reply reply = host.call(channel, "noSuchMethod", null);
            assertTrue(channel, reply.done);
        }
        assertTrue(host.call(MainActivity.SYSTEM_BARS_CHANNEL, "getSystemBarInsets", null).map().containsKey("density"));
        assertEquals(Boolean.TRUE, host.call(MainActivity.TASK_CHANNEL, "moveTaskToBack", null).value);
    }

    /**
     * Package-private, so ScheduledNotificationReceiverTest reuses it to run device-control
     * actions. It uses the host's default wait and returns the reply map.
     */
    static Map<String, Object> execute(Host host, String action, Map<String, Object> input, long expiresAtMs) {
        Map<String, Object> args = new HashMap<>();
        args.put("action", action);
        args.put("input", input);
        args.put("expiresAtMs", expiresAtMs);
        return host.call(MainActivity.DEVICE_CONTROL_CHANNEL, "execute", args).map();
    }
}
