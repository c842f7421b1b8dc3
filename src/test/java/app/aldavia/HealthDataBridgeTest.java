/*
 * Checks the health actions of the device-control channel against a scripted backend. op hands a
 * JSON line to HealthHost, which grants types, inserts records, sets the provider status, fills
 * the pedometer or answers the permission screen. execute then calls the action, and at walks the
 * nested maps and lists of the reply. By the summary assertions, a time such as 'd-2 08:00' falls
 * on the day that many days back, and series run oldest day first.
 */
package app.aldavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renbevik.allcan.MainActivity;

import host.HealthHost;
import host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class HealthDataBridgeTest {
    /**
     * With days=3 the d-2 and d-1 steps (3000 and 4200) fall in the window. The d-5 steps and d-5
     * weight fall outside it.
     */
    private static final String RECORDS = "{'host':'health.insert','records':["
        + "{'type':'steps','start':'d-2 08:00','end':'d-2 09:00','count':3000},{'type':'steps','start':'d-1 10:00','end':'d-1 11:00','count':4200},"
        + "{'type':'steps','start':'d-5 10:00','end':'d-5 11:00','count':999},"
        + "{'type':'heart_rate','start':'d-2 08:00','end':'d-2 08:30','samples':[{'time':'d-2 08:00','bpm':60},{'time':'d-2 08:10','bpm':90}]},"
        + "{'type':'sleep','start':'d-1 01:00','end':'d-1 08:00'},{'type':'exercise','start':'d-2 07:00','end':'d-2 07:30'},"
        + "{'type':'weight','time':'d-5 07:00','kg':72.5},{'type':'weight','time':'d-1 07:00','kg':71.5}]}";
    private Host host;

    @Before
    public void start() {
        host = Host.start();
    }

    /**
     * org.json accepts the single-quoted lines. The host field picks the HealthHost operation, and
     * the whole line goes along with it.
     */
    private Object op(String json) throws Exception {
        JSONObject line = new JSONObject(json);
        return HealthHost.run(host, line.getString("host"), line);
    }

    /**
     * waitMs bounds how long host.call waits for the answer. With 200, an action can still be
     * pending on the permission screen when the call returns.
     */
    private Host.Reply execute(String action, Map<String, Object> input, long expiresAtMs, long waitMs) {
        Map<String, Object> args = new HashMap<>();
        args.put("action", action);
        args.put("input", input);
        args.put("expiresAtMs", expiresAtMs);
        return host.call(MainActivity.DEVICE_CONTROL_CHANNEL, "execute", args, waitMs);
    }

    private Map<String, Object> summary(Object metrics, Object days) {
        Map<String, Object> input = new HashMap<>();
        input.put("metrics", metrics);
        input.put("days", days);
        // Runs health.summary with a one-minute deadline and up to five seconds of waiting. Null
        // metrics or days are put into the input as they are.
        return execute("health.summary", input, System.currentTimeMillis() + 60000, 5000).map();
    }

    @SuppressWarnings("unchecked")
    private static <T> T at(Object value, Object... path) {
        for (Object key : path) {
            value = key instanceof Integer ? ((List<?>) value).get((Integer) key) : ((Map<?, ?>) value).get(key);
        }
        return (T) value;
    }

    @Test
    public void statusReportsGrantedMetricsOrTheFallback() throws Exception {
        op("{'host':'health.grant','types':['steps','weight']}");
        Map<String, Object> status = execute("health.status", null, System.currentTimeMillis() + 60000, 5000).map();
        assertEquals(true, at(status, "output", "available"));
        // Granted types come back as grantedMetrics, in the order they were granted.
        assertEquals(Arrays.asList("steps", "weight"), at(status, "output", "grantedMetrics"));
        // sdkStatus 1 removes Health Connect. With no pedometer set up yet, there is no
        // fallbackSource.
        op("{'host':'health.provider','sdkStatus':1}");
        assertNull(at(execute("health.status", null, System.currentTimeMillis() + 60000, 5000).map(), "output", "fallbackSource"));
        // Once the pedometer exists, even with no rows, it is named as the fallback and covers
        // steps only.
        op("{'host':'health.pedometer','rows':[]}");
        status = execute("health.status", null, System.currentTimeMillis() + 60000, 5000).map();
        assertEquals("Flyme Pedometer", at(status, "output", "fallbackSource"));
        assertEquals(Collections.singletonList("steps"), at(status, "output", "fallbackMetrics"));
    }

    @Test
    public void summaryReadsEachMetricPerDay() throws Exception {
        op("{'host':'health.grant','types':['steps','heart_rate','sleep','exercise','weight']}");
        op(RECORDS);
        Map<String, Object> out = at(summary(null, 3), "output");
        assertEquals(3, out.get("days"));
        // 7200 is 3000 + 4200; the d-5 record falls outside the three days.
        assertEquals(7200L, (long) at(out, "metrics", "steps", "total"));
        // One entry per day, oldest first, with 0 for a day without steps.
        assertEquals(Arrays.asList(3000L, 4200L, 0L), Arrays.asList(at(out, "metrics", "steps", "series", 0, "value"),
            at(out, "metrics", "steps", "series", 1, "value"), at(out, "metrics", "steps", "series", 2, "value")));
        // The day's heart rate is the mean of its samples, (60 + 90) / 2 = 75, with min 60. A day
        // without samples has a null value rather than 0.
        assertEquals(75L, (long) at(out, "metrics", "heart_rate", "series", 0, "value"));
        assertEquals(60L, (long) at(out, "metrics", "heart_rate", "series", 0, "min"));
        assertNull(at(out, "metrics", "heart_rate", "series", 1, "value"));
        assertEquals(75.0, at(out, "metrics", "heart_rate", "average"), 0);
        // Sleep from 01:00 to 08:00 on d-1 gives 7 hours in that day's entry.
        assertEquals(7.0, at(out, "metrics", "sleep", "series", 1, "value"), 0);
        // Exercise is reported under workouts: 07:00 to 07:30 is 30 minutes.
        assertEquals(30L, (long) at(out, "metrics", "workouts", "totalMinutes"));
        // latest is the newest weight reading, and only the d-1 reading lies in the window, so the
        // series has one point.
        assertEquals(71.5, at(out, "metrics", "weight", "latest"), 0);
        assertEquals(1, ((List<?>) at(out, "metrics", "weight", "series")).size());
    }

    @Test
    public void permissionScreenRoundTrip() throws Exception {
        // With nothing granted, the action opens the permission screen and is still pending after
        // 200 ms. A second summary meanwhile is refused as busy.
        Host.Reply first = execute("health.summary", Collections.singletonMap("metrics", Arrays.asList("steps")), System.currentTimeMillis() + 60000, 200);
        assertFalse(first.done);
        assertEquals("health_permission_request_busy", at(summary(null, 1), "error"));
        // Cancelling the permission activity (result 0, no data) completes the first action as
        // denied.
        assertEquals(7810, host.answerActivity(0, null).getInt("requestCode"));
        assertEquals("health_permission_denied", at(first.map(), "error"));
        Host.Reply second = execute("health.summary", Collections.singletonMap("metrics", Arrays.asList("steps")), System.currentTimeMillis() + 60000, 200);
        // The scripted screen grants steps, so the waiting action completes and steps then shows
        // as granted.
        op("{'host':'health.permissionScreen','granted':true}");
        host.waitFor(second, 5000);
        assertEquals("completed", at(second.map(), "status"));
        assertEquals(Arrays.asList("steps"), at(execute("health.status", null, System.currentTimeMillis() + 60000, 5000).map(), "output", "grantedMetrics"));
    }

    @Test
    public void cancelActiveActionCancelsThePermissionWait() {
        // Cancelling an action that waits on the permission screen answers true and completes it
        // as canceled. A second cancel finds nothing active and answers false.
        Host.Reply pending = execute("health.summary", null, System.currentTimeMillis() + 60000, 200);
        Host.Reply cancel = host.call(MainActivity.DEVICE_CONTROL_CHANNEL, "cancelActiveAction", Collections.singletonMap("action", "health.summary"));
        assertEquals(true, cancel.value);
        assertEquals("canceled", at(pending.map(), "status"));
        assertEquals(false, host.call(MainActivity.DEVICE_CONTROL_CHANNEL, "cancelActiveAction", Collections.singletonMap("action", "health.summary")).value);
    }

    @Test
    public void openHealthPermissionSettingsStartsTheSettingsScreen() throws Exception {
        assertEquals(true, host.call(MainActivity.DEVICE_CONTROL_CHANNEL, "openHealthPermissionSettings", null).value);
        assertEquals("android.health.connect.action.HEALTH_HOME_SETTINGS", host.nextStarted().getString("action"));
    }

    @Test
    public void withoutHealthConnectStepsComeFromThePedometer() throws Exception {
        op("{'host':'health.provider','sdkStatus':1}");
        // With Health Connect missing and no pedometer yet, a summary of all metrics fails.
        assertEquals("health_connect_not_installed", at(summary(null, 2), "error"));
        // Rows on the same day add up, 1200 + 300 = 1500 on d-1. The row with uid 'watch' is not
        // counted.
        op("{'host':'health.pedometer','rows':[{'time':'d-1 09:00','count':1200},{'time':'d-1 23:00','count':300},"
            + "{'time':'d-1 12:00','count':400,'uid':'watch'}]}");
        Map<String, Object> out = at(summary(Arrays.asList("steps", "sleep"), 2), "output");
        assertEquals(Arrays.asList(1500L, 0L), Arrays.asList(at(out, "metrics", "steps", "series", 0, "value"), at(out, "metrics", "steps", "series", 1, "value")));
        // A metric the pedometer cannot give is listed as unavailable while another requested
        // metric is served. Sleep alone still fails with the not-installed error.
        assertEquals(Collections.singletonList("sleep"), out.get("unavailableMetrics"));
        assertEquals("health_connect_not_installed", at(summary(Arrays.asList("sleep"), 2), "error"));
        op("{'host':'health.provider','sdkStatus':2}");
        // sdkStatus 2 gives the update-required error instead.
        assertEquals("health_connect_update_required", at(summary(Arrays.asList("sleep"), 2), "error"));
    }

    @Test
    public void usageScreenShowsItsDialog() throws Exception {
        // HealthHost returns the dialog's texts and the URI its positive button started as JSON.
        // The negative button finishes the activity.
        JSONObject dialog = (JSONObject) op("{'host':'health.usageScreen','button':'positive'}");
        assertTrue(dialog.getBoolean("showing"));
        assertEquals("Health data access", dialog.getString("title"));
        assertEquals("Privacy policy", dialog.getString("positive"));
        assertEquals("Close", dialog.getString("negative"));
        assertTrue(dialog.getString("message").startsWith("This app reads your steps"));
        assertEquals("https://app.example/legal/privacy-policy", dialog.getJSONObject("started").getString("data"));
        assertTrue(((JSONObject) op("{'host':'health.usageScreen','button':'negative'}")).getBoolean("finishing"));
    }

    @Test
    public void metricNamesAreParsed() {
        HealthDataBridge.Companion rules = HealthDataBridge.Companion;
        // No metrics key requests all five metrics. An unknown name alone, or a plain string
        // instead of a list, also falls back to all five. Known names are kept once each and
        // unknown ones are dropped.
        Set<String> all = rules.requestedMetrics(Collections.emptyMap());
        assertEquals(5, all.size());
        assertEquals(all, rules.requestedMetrics(Collections.singletonMap("metrics", Arrays.asList("pulse"))));
        assertEquals(all, rules.requestedMetrics(Collections.singletonMap("metrics", "steps")));
        assertEquals(Collections.singleton("weight"), rules.requestedMetrics(Collections.singletonMap("metrics", Arrays.asList("weight", "pulse", "weight"))));
    }

    @Test
    public void daysAreClampedToOneToSeven() throws Exception {
        op("{'host':'health.grant','types':['weight']}");
        // 30 is clamped to 7. The string "3" also yields 7, so a days value given as a string is
        // not read as a number.
        assertEquals(7, (int) at(summary(Arrays.asList("weight"), 30), "output", "days"));
        assertEquals(7, (int) at(summary(Arrays.asList("weight"), "3"), "output", "days"));
        op("{'host':'health.provider','sdkStatus':1}");
        op("{'host':'health.pedometer','rows':[]}");
        // The pedometer path clamps too: 8 days give a seven-entry steps series.
        assertEquals(7, ((List<?>) at(summary(Arrays.asList("steps"), 8), "output", "metrics", "steps", "series")).size());
    }

    @Test
    public void expiryWhileThePermissionScreenIsOpenAnswersExpired() throws Exception {
        // The 300 ms deadline runs out while the permission screen is open. A grant arriving after
        // that still completes the action as expired.
        Host.Reply waiting = execute("health.summary", null, System.currentTimeMillis() + 300, 200);
        Thread.sleep(400);
        op("{'host':'health.permissionScreen','granted':true}");
        assertEquals("mobile_device_request_expired", at(waiting.map(), "error"));
    }
}
