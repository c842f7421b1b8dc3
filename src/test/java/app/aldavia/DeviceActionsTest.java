/*
 * Robolectric tests send system, app, location, weather, media, speech, clipboard, alarm, link and
 * intent actions through MainActivity's device control channel, then check the replies and the
 * intents they start. Fixtures such as battery state, installed apps, location fixes, places,
 * media sources, voices and TTS readiness are injected with dev. send posts an action with a
 * deadline relative to now and waits 200 ms. run waits up to five more seconds and asserts that
 * the reply finished. out checks for a completed status before reading an output key, fails
 * compares the error string, and opens reads the activity that was started.
 */
package app.aldavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.LocationManager;
import android.os.Vibrator;
import android.speech.RecognizerIntent;

import com.renbevik.allcan.MainActivity;

import host.DeviceHost;
import host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceActionsTest {
    /**
     * The fine and coarse location permissions are always granted together here, so precise fixes
     * are allowed.
     */
    private static final String[] LOCATION = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    private static final String AUDIO = "android.permission.RECORD_AUDIO";
    private Host host;

    @Before
    public void setUp() {
        host = Host.start();
    }

    private void dev(String line) throws Exception {
        JSONObject json = new JSONObject(line);
        DeviceHost.run(host, json.getString("host"), json);
    }

    private Host.Reply send(String action, long ttlMs, Object... input) {
        Map<String, Object> args = new HashMap<>();
        args.put("action", action);
        args.put("expiresAtMs", System.currentTimeMillis() + ttlMs);
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < input.length; i += 2) {
            values.put((String) input[i], input[i + 1]);
        }
        args.put("input", values);
        return host.call(MainActivity.DEVICE_CONTROL_CHANNEL, "execute", args, 200);
    }

    private Map<String, Object> run(String action, Object... input) {
        Host.Reply reply = send(action, 60000, input);
        // The extra wait covers actions that finish on the looper after send returns. The assert
        // names the action, so it is clear which step hung.
        host.waitFor(reply, 5000);
        assertTrue(action, reply.done);
        return reply.map();
    }

    @SuppressWarnings("unchecked")
    private static <T> T out(Map<String, Object> reply, String key) {
        assertEquals(reply.toString(), "completed", reply.get("status"));
        return (T) ((Map<String, Object>) reply.get("output")).get(key);
    }

    private <T> T out(String action, String key, Object... input) {
        return out(run(action, input), key);
    }

    private void fails(String error, String action, Object... input) {
        assertEquals(action, error, run(action, input).get("error"));
    }

    private Intent started() {
        // Each call removes one intent from the shadow queue, so the calls must match the order in
        // which the actions started activities.
        return host.shadow().getNextStartedActivity();
    }

    /** Runs an action that starts an activity; returns the started intent's data, or its action. */
    private String opens(String action, Object... input) {
        assertEquals("completed", run(action, input).get("status"));
        Intent intent = started();
        // Settings screens have no data and are compared by action, while package, geo and tel
        // screens are compared by their URI.
        return intent.getData() != null ? intent.getDataString() : intent.getAction();
    }

    private static int size(Object list) {
        return ((List<?>) list).size();
    }

    @Test
    public void systemJobs() throws Exception {
        dev("{host:'device.battery', percent:42, charging:true}");
        assertEquals(42, (int) out("device.info", "batteryPercent"));
        // A volume fraction of 0.5 for the music stream is reported back as index 8.
        assertEquals(8, (int) out("system.set_volume", "current", "stream", "music", "value", 0.5));
        out("system.set_brightness", "brightness", "value", 0.6);
        assertEquals(0.6f, host.activity.getWindow().getAttributes().screenBrightness, 0);
        run("system.vibrate", "durationMs", 300);
        assertEquals(300, Shadows.shadowOf(host.activity.getSystemService(Vibrator.class)).getMilliseconds());
        run("system.set_orientation", "orientation", "landscape");
        // 0 is ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE.
        assertEquals(0, host.activity.getRequestedOrientation());
        assertEquals("android.settings.WIFI_SETTINGS", opens("system.open_settings", "target", "wifi"));
    }

    @Test
    public void appsJobs() throws Exception {
        dev("{host:'device.app', packageName:'com.example.notes', label:'Notes', links:['notes.example.com'], actions:['android.intent.action.SEARCH']}");
        dev("{host:'device.app', packageName:'com.example.maps', label:'City Maps'}");
        // Two apps are injected but the count is 3, so one more launchable package is already
        // present.
        assertEquals(3, (int) out("apps.list", "count"));
        List<Map<String, Object>> maps = out("apps.list", "items", "query", "map");
        assertEquals("com.example.maps", maps.get(0).get("packageName"));
        // The query "city maps" matches the label "City Maps" regardless of case, and the app is
        // started through its launcher component.
        assertEquals("launcher", out("apps.open", "mode", "query", "city maps"));
        assertEquals("com.example.maps/.MainActivity", started().getComponent().flattenToShortString());
        // The link's host is one that the notes app declared, so the action opens the link
        // restricted to that package and reports mode app_link.
        assertEquals("app_link", out("apps.open", "mode", "query", "notes", "appLinkUrl", "https://notes.example.com/n"));
        assertEquals("com.example.notes", started().getPackage());
        fails("app_link_must_be_https", "apps.open", "query", "notes", "appLinkUrl", "notes://n/1");
        fails("app_not_found_or_not_launchable", "apps.open", "packageName", "com.example.gone");
        fails("invalid_package_name", "apps.open", "packageName", "notes");
        assertEquals("package:com.example.notes", opens("apps.settings", "packageName", "com.example.notes"));
        assertEquals("package:com.example.maps", opens("apps.uninstall", "packageName", "com.example.maps"));
    }

    @Test
    public void locationJobs() throws Exception {
        assertEquals(false, out("location.status", "preciseGranted"));
        host.setPermissions(true, LOCATION);
        // The request stays pending until the fix is injected on the next line, and the reply then
        // carries that fix.
        Host.Reply current = send("location.current", 60000);
        dev("{host:'device.location', latitude:52.5, longitude:13.4}");
        host.waitFor(current, 1000);
        assertEquals(52.5, (double) out(current.map(), "latitude"), 0);
        dev("{host:'device.place', address:'Pariser Platz 1, Berlin', latitude:52.5163, longitude:13.3777}");
        dev("{host:'device.place', address:'Marienplatz 1, Munich', latitude:48.1374, longitude:11.5755}");
        // The lower-case "munich" matches the stored address, so forward lookup ignores case.
        List<Map<String, Object>> found = out("location.forward_geocode", "items", "address", "munich");
        assertEquals(48.1374, (double) found.get(0).get("latitude"), 0);
        // Reverse lookup puts the nearest place first: (48.0, 11.0) is far closer to the Munich
        // entry than to the Berlin one.
        List<Map<String, Object>> near = out("location.reverse_geocode", "items", "latitude", 48.0, "longitude", 11.0);
        assertEquals("Marienplatz 1, Munich", near.get(0).get("address"));
        // Navigation to an address without coordinates builds a geo:0,0 URI with the address as
        // the query.
        assertEquals("geo:0,0?q=Marienplatz", opens("location.navigate", "address", "Marienplatz"));
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", opens("location.open_settings"));
    }

    @Test
    public void weatherJobs() throws Exception {
        assertTrue(((Map<?, ?>) out("weather.current", "current", "latitude", 10.0, "longitude", 20.0)).get("temperature_2m") instanceof Number);
        Map<String, List<Number>> daily = out("weather.daily", "daily", "latitude", 60.0, "longitude", 20.0, "days", 2);
        // Index 1 is the second day of the two requested, and its maximum must not fall below its
        // minimum.
        assertTrue(daily.get("temperature_2m_max").get(1).doubleValue() >= daily.get("temperature_2m_min").get(1).doubleValue());
        host.setPermissions(true, LOCATION);
        dev("{host:'device.location', latitude:-33.9, longitude:151.2}");
        // No coordinates are given, so the report uses the injected fix. One day yields 24 hourly
        // timestamps.
        Map<String, Object> report = run("weather.report", "days", 1);
        assertEquals(-33.9, (double) out(report, "latitude"), 0);
        assertEquals(24, size(((Map<?, ?>) out(report, "hourly")).get("time")));
        assertEquals(false, out("weather.alerts", "supported"));
    }

    @Test
    public void mediaJobs() throws Exception {
        dev("{host:'device.media', url:'https://m.ex/a', durationMs:90000}");
        // The source is 90 s long, so after the clock moves 4000 ms playback is still running and
        // reports position 4000.
        assertEquals("playing", out("media.play", "state", "url", "https://m.ex/a"));
        host.advanceClock(4000);
        assertEquals(4000, (int) out("media.status", "positionMs"));
        assertEquals(false, out("media.pause", "playing"));
        run("media.seek", "positionMs", 30000);
        assertEquals(30000, (int) out("media.resume", "positionMs"));
        assertEquals(1, (int) out("media.list", "count"));
        assertEquals("stopped", out("media.stop", "state"));
        // After stop there is nothing loaded to resume.
        fails("media_not_loaded", "media.resume");
        // An unknown URL ends with status failed, and the stop that follows still completes.
        assertEquals("failed", run("media.play", "url", "https://m.ex/missing").get("status"));
        assertEquals("stopped", out("media.stop", "state"));
    }

    @Test
    public void speechJobs() throws Exception {
        dev("{host:'device.voice', name:'en-x-a', locale:'en-US'}");
        dev("{host:'device.voice', name:'de-x-b', locale:'de-DE'}");
        // The request is sent before TTS is ready and finishes once readiness is injected. The
        // locale "de" matches only the de-DE voice.
        Host.Reply voices = send("speech.voices", 60000, "locale", "de");
        dev("{host:'device.tts', ready:true}");
        assertEquals(1, (int) out(voices.map(), "count"));
        run("speech.speak", "text", "Hallo", "voiceName", "de-x-b");
        assertEquals("Hallo", Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertEquals(false, out("speech.stop", "speaking"));
        assertEquals(true, out("speech.status", "ttsReady"));
        host.setPermissions(true, AUDIO);
        Host.Reply listen = send("speech.listen", 60000);
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("on", "one")));
        assertEquals(7807, host.answerActivity(-1, result).getInt("requestCode"));
        assertEquals("on", out(listen.map(), "text"));
    }

    @Test
    public void clipboardAndAlarmJobs() {
        run("clipboard.set", "text", "milk");
        assertEquals("milk", out("clipboard.get", "text"));
        assertEquals(true, out("clipboard.clear", "cleared"));
        assertEquals(false, out("clipboard.get", "hasPrimaryClip"));
        run("alarm.set", "hour", 7, "minute", 30, "repeatDays", List.of(2, 3));
        // repeatDays passes through unchanged as the alarm DAYS extra.
        assertEquals(List.of(2, 3), started().getIntegerArrayListExtra("android.intent.extra.alarm.DAYS"));
        run("alarm.timer", "durationSeconds", 300);
        assertEquals(300, started().getIntExtra("android.intent.extra.alarm.LENGTH", 0));
        assertEquals("android.intent.action.SHOW_ALARMS", opens("alarm.list"));
    }

    @Test
    public void linkJobs() {
        // The text and the URI are joined with a newline into a single EXTRA_TEXT, wrapped in a
        // chooser.
        run("uri.share", "text", "hi", "uri", "https://e.example");
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hi\nhttps://e.example", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("geo:1,2", opens("uri.open", "uri", "geo:1,2"));
        assertEquals("tel:5550100", opens("phone.dial", "phoneNumber", "5550100"));
        run("sms.compose", "phoneNumber", "5550100", "body", "hey");
        assertEquals("hey", started().getStringExtra("sms_body"));
        // Recipients are joined with commas into the mailto URI, and the subject becomes a query
        // parameter.
        assertEquals(2, (int) out("email.compose", "recipientCount", "recipients", List.of("a@e.example", "b@e.example"), "subject", "Lunch"));
        assertEquals("mailto:a@e.example,b@e.example?subject=Lunch", started().getDataString());
        // The label's space is encoded as '+' in the geo query.
        assertEquals("geo:1.5,2.5?q=1.5,2.5(A+B)", opens("maps.open", "latitude", 1.5, "longitude", 2.5, "label", "A B"));
        assertEquals("market://details?id=com.example.notes", opens("market.open", "packageName", "com.example.notes"));
        // The video mode is echoed in the output, while the intent that is started carries the
        // still-image camera action.
        assertEquals("video", out("camera.video", "requestedMode"));
        assertEquals("android.media.action.STILL_IMAGE_CAMERA", started().getAction());
        assertEquals("android.settings.BLUETOOTH_SETTINGS", opens("bluetooth.open_settings"));
    }

    @Test
    public void packageNameAndPhoneNumberPatterns() {
        // '&' is refused, while upper-case letters, underscores and digits pass, as the next line
        // shows.
        fails("invalid_package_name", "market.open", "packageName", "com.notes&y=1");
        opens("apps.settings", "packageName", "com.Example_1.n2");
        // A letter is refused, and so are 65 digits, which puts the length limit below 65.
        for (String number : new String[] {"555-0100x", "1".repeat(65)}) {
            fails("invalid_phone_number", "phone.dial", "phoneNumber", number);
        }
        // The surrounding spaces are trimmed, and digits, spaces and + ( ) - * # . are all
        // accepted and kept.
        run("phone.dial", "phoneNumber", " +12 (345) 678-90 *#. ");
        assertEquals("+12 (345) 678-90 *#.", started().getData().getSchemeSpecificPart());
    }

    @Test
    public void allowedSchemesAndIntentActions() {
        fails("uri_scheme_not_allowed", "uri.open", "uri", "content://x/1");
        // The scheme check is case-sensitive, so upper-case HTTPS is refused.
        fails("media_url_scheme_not_allowed", "media.play", "url", "HTTPS://e.example/a");
        fails("intent_uri_required", "intent.open", "uri", "https://e.example");
        fails("intent_action_not_allowed", "intent.open", "uri", "intent:#Intent;action=android.intent.action.CALL;scheme=tel;end");
        fails("explicit_intent_component_not_allowed", "intent.open", "uri", "intent://e.example#Intent;scheme=https;component=com.x/.A;end");
        fails("intent_data_scheme_not_allowed", "intent.open", "uri", "intent://x#Intent;scheme=content;end");
        run("intent.open", "uri", "intent:555#Intent;scheme=tel;action=android.intent.action.DIAL;package=com.x;S.x=y;end");
        Intent dial = started();
        assertTrue(dial.getPackage() == null && dial.getStringExtra("x") == null);
        assertEquals("tel:555", dial.getDataString());
        fails("share_content_required", "uri.share", "subject", "s");
        fails("map_destination_required", "maps.open", "address", " ");
    }

    @Test
    public void clamps() throws Exception {
        host.setPermissions(true, LOCATION);
        // A brightness of -3 is raised to the floor of 0.01.
        assertEquals(0.01f, (float) out("system.set_brightness", "brightness", "value", -3), 0);
        // A limit of 500 is capped at 100, and on the next line a limit of 0 is raised to 1.
        assertEquals(100, (int) out("speech.languages", "count", "limit", 500));
        assertEquals(1, (int) out("apps.list", "count", "limit", 0));
        for (int i = 0; i < 12; i++) {
            dev("{host:'device.place', address:'Street " + i + "', latitude:1, longitude:" + i + "}");
        }
        // Twelve places match, but a limit of 50 is capped at 10. Reverse lookup without a limit
        // returns 5.
        assertEquals(10, size(out("location.forward_geocode", "items", "address", "street", "limit", 50)));
        assertEquals(5, size(out("location.reverse_geocode", "items", "latitude", 1, "longitude", 0)));
        // days 0 is raised to one day, which gives 24 hourly entries.
        Map<String, Object> day = out("weather.hourly", "hourly", "latitude", 1, "longitude", 2, "days", 0);
        assertEquals(24, size(day.get("time")));
        // A timeout of 10 ms is raised: the request is still pending after 900 ms of clock time
        // and fails at 1000 ms.
        Host.Reply slow = send("location.current", 60000, "timeoutMs", 10);
        host.advanceClock(900);
        assertFalse(slow.done);
        host.advanceClock(100);
        assertEquals("location_unavailable", slow.map().get("error"));
    }

    @Test
    public void expiryBusyAndTimeouts() throws Exception {
        assertEquals("mobile_device_request_expired", send("clipboard.get", -1).map().get("error"));
        dev("{host:'device.media', url:'https://m.ex/slow', durationMs:1000, preparationDelayMs:5000}");
        // Preparation takes 5000 ms and the deadline is 300 ms. After a real 400 ms sleep, the
        // finished preparation is reported as expired.
        Host.Reply late = send("media.play", 300, "url", "https://m.ex/slow");
        Thread.sleep(400);
        host.advanceClock(5000);
        assertEquals("mobile_device_request_expired", late.map().get("error"));
        // This play stays stuck in preparation until the next play replaces it, which cancels the
        // stuck one.
        Host.Reply stuck = send("media.play", 60000, "url", "https://m.ex/slow");
        dev("{host:'device.media', url:'https://m.ex/ok', durationMs:1000}");
        run("media.play", "url", "https://m.ex/ok");
        assertEquals("media_prepare_canceled", stuck.map().get("error"));
        dev("{host:'device.media', url:'https://m.ex/never', durationMs:1000, preparationDelayMs:60000}");
        Host.Reply never = send("media.play", 60000, "url", "https://m.ex/never");
        // Preparation takes 60 s, and after 30 s of clock time the request fails with a prepare
        // timeout.
        host.advanceClock(30000);
        assertEquals("media_prepare_timeout", never.map().get("error"));
        dev("{host:'device.media', url:'https://m.ex/long', durationMs:90000}");
        run("media.play", "url", "https://m.ex/long");
        // Moving past 30 s during playback does not stop it, so the timeout covers only
        // preparation.
        host.advanceClock(31000);
        assertEquals("playing", out("media.status", "state"));
        host.setPermissions(true, LOCATION);
        // While this fix is pending a second request is busy. The fix arrives after the 300 ms
        // deadline and is reported as expired.
        Host.Reply fix = send("location.current", 300);
        fails("location_request_busy", "location.current");
        Thread.sleep(400);
        dev("{host:'device.location', latitude:1, longitude:2}");
        host.waitFor(fix, 1000);
        assertEquals("mobile_device_request_expired", fix.map().get("error"));
        dev("{host:'device.location', enabled:false}");
        fails("location_disabled", "location.current");
        dev("{host:'device.location', enabled:true}");
        // Without the network provider, balanced accuracy fails with that provider's message,
        // while the default accuracy still returns the injected fix.
        Shadows.shadowOf(host.activity.getSystemService(LocationManager.class)).removeProvider(LocationManager.NETWORK_PROVIDER);
        fails("provider \"network\" does not exist", "location.current", "accuracy", "balanced");
        assertEquals(1.0, (double) out("location.current", "latitude"), 0);
        host.advanceClock(15000);
        host.setPermissions(true, AUDIO);
        send("speech.listen", 60000);
        // The first listen holds the activity slot, so a second listen is busy.
        fails("activity_request_busy", "speech.listen");
        host.setPermissions(false, AUDIO);
        // Cancelling the pending recognizer frees the slot. With the audio permission revoked, the
        // next listen asks for it, and the denial becomes speech_permission_denied.
        host.answerActivity(0, null);
        Host.Reply denied = send("speech.listen", 60000);
        host.answerPermissions(false);
        assertEquals("speech_permission_denied", denied.map().get("error"));
        Host.Reply tts = send("speech.speak", 60000, "text", "x");
        // A speak request waits for the TTS engine, and a not-ready report turns it into
        // text_to_speech_unavailable.
        dev("{host:'device.tts', ready:false}");
        assertEquals("text_to_speech_unavailable", tts.map().get("error"));
    }
}
