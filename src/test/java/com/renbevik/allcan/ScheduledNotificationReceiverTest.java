/*
 * Runs the notification actions of the device-control channel and checks what they show, keep
 * pending and fire. Each test starts a host with POST_NOTIFICATIONS granted. Notifications are
 * scheduled with an ISO-8601 fire time, and host.advanceClock moves time on so due alarms fire.
 * The receiver is also called directly with hand-built intents.
 */
package com.renbevik.allcan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class ScheduledNotificationReceiverTest {
    private Host host;

    @Before
    public void start() {
        host = Host.start();
        host.setPermissions(true, "android.permission.POST_NOTIFICATIONS");
    }

    private Map<String, Object> run(String action, Object... keyValues) {
        Map<String, Object> input = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            input.put((String) keyValues[i], keyValues[i + 1]);
        }
        return MainActivityTest.execute(host, action, input, System.currentTimeMillis() + 60000);
    }

    /**
     * fireAt is an ISO-8601 instant inMs from now. Title and body derive from the id, so "s1" gets
     * the title "T s1".
     */
    private Map<String, Object> schedule(String id, long inMs) {
        return run("notification.schedule", "id", id, "title", "T " + id, "body", "B " + id,
            "fireAt", Instant.ofEpochMilli(System.currentTimeMillis() + inMs).toString());
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> items(String action, Object... keyValues) {
        // Reads output.items from the reply. A reply without output throws NullPointerException
        // here.
        return (List<Map<String, Object>>) ((Map<String, Object>) run(action, keyValues).get("output")).get("items");
    }

    @Test
    public void sendShowsANotificationThatListReturnsAndClearRemoves() {
        assertEquals("completed", run("notification.send", "id", "n1", "title", "Tea", "body", "Ready").get("status"));
        Map<String, Object> item = items("notification.list").get(0);
        assertEquals(Arrays.asList("n1", "Tea", "Ready"), Arrays.asList(item.get("id"), item.get("title"), item.get("body")));
        run("notification.clear");
        assertTrue(items("notification.list").isEmpty());
    }

    @Test
    public void scheduledNotificationFiresWhenItsTimeComes() {
        schedule("s1", 60000);
        assertEquals("s1", items("notification.pending").get(0).get("id"));
        // advanceClock returns how many scheduled notifications fired. 61 s passes the 60 s
        // schedule, moving s1 from pending to shown.
        assertEquals(1, host.advanceClock(61000));
        assertTrue(items("notification.pending").isEmpty());
        assertEquals("T s1", items("notification.list").get(0).get("title"));
    }

    @Test
    public void cancelRemovesAScheduledNotification() {
        schedule("s1", 60000);
        schedule("s2", 120000);
        // Cancel reports how many ids it removed. s2, due at 120 s, stays pending, so nothing
        // fires at 61 s.
        assertEquals(1, ((Map<?, ?>) run("notification.cancel", "ids", Arrays.asList("s1")).get("output")).get("canceled"));
        assertEquals("s2", items("notification.pending").get(0).get("id"));
        assertEquals(1, items("notification.pending").size());
        assertEquals(0, host.advanceClock(61000));
    }

    @Test
    public void scheduleKeepsTimeCountAndIdLimits() {
        // A time in the past is refused, and so is one more than 31 days ahead, while 31 days less
        // a minute is accepted.
        assertEquals("notification_time_in_past", schedule("p", -1000).get("error"));
        assertEquals("notification_time_too_far", schedule("far", 31L * 24 * 3600 * 1000 + 60000).get("error"));
        assertEquals("completed", schedule("near", 31L * 24 * 3600 * 1000 - 60000).get("status"));
        // near plus s1 to s99 makes 100 pending, so s100 is refused with
        // too_many_pending_notifications.
        for (int i = 1; i < 100; i++) {
            schedule("s" + i, 60000 + i);
        }
        assertEquals("too_many_pending_notifications", schedule("s100", 60000).get("error"));
        // Scheduling an existing id replaces it instead of adding one, so s5 goes through at the
        // limit and the count stays at 100.
        assertEquals("completed", schedule("s5", 90000).get("status"));
        assertEquals(100, items("notification.pending", "limit", 100).size());
        // A 200-character id comes back cut to 128 characters.
        String longId = new String(new char[200]).replace('\0', 'x');
        assertEquals(128, ((String) ((Map<?, ?>) run("notification.send", "id", longId, "title", "T", "body", "B")
            .get("output")).get("id")).length());
        // Removing s5 and near leaves 98. The long id is then accepted, and cancelling by the full
        // 200-character id removes it again, so the count is back at 98.
        run("notification.cancel", "ids", Arrays.asList("s5", "near"));
        assertEquals("completed", schedule(longId, 60000).get("status"));
        run("notification.cancel", "ids", Arrays.asList(longId));
        assertEquals(98, items("notification.pending", "limit", 100).size());
    }

    @Test
    public void receiverDropsABroadcastWithoutItsExtras() {
        schedule("s1", 60000);
        // Without notification_body the receiver shows nothing and leaves s1 pending. Once the
        // body is added, it shows the notification and s1 leaves the pending list.
        Intent intent = new Intent(host.activity, ScheduledNotificationReceiver.class)
            .putExtra("notification_id", "s1").putExtra("notification_title", "T");
        new ScheduledNotificationReceiver().onReceive(host.activity, intent);
        assertTrue(items("notification.list").isEmpty());
        assertEquals(1, items("notification.pending").size());
        new ScheduledNotificationReceiver().onReceive(host.activity, intent.putExtra("notification_body", "B"));
        assertEquals(1, items("notification.list").size());
        assertTrue(items("notification.pending").isEmpty());
    }
}
