// The host that plays Android and the Dart side for the start and the tests: it starts MainActivity
// under Robolectric (which calls configureFlutterEngine), sends method calls through the engine's
// messenger, idles the main looper until the reply comes, and plays the user and the system
// (permission dialogs, activity results, the clock) as far as the jobs need.
package host;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.renbevik.allcan.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public final class Host {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final BinaryMessenger messenger;
    private ShadowActivity.PermissionsRequest answered;

    private Host(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** Installs the host stand-ins, then starts MainActivity as the launcher would. */
    public static Host start() {
        Application app = RuntimeEnvironment.getApplication();
        Hosts.install(app);
        return new Host(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** A reply as the Dart side sees it: success value, error, or notImplemented. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public boolean notImplemented;

        @Override
        public synchronized void success(Object result) {
            check();
            value = result;
            done = true;
        }

        @Override
        public synchronized void error(String code, String message, Object details) {
            check();
            errorCode = code;
            errorMessage = message;
            done = true;
        }

        @Override
        public synchronized void notImplemented() {
            check();
            notImplemented = true;
            done = true;
        }

        private void check() {
            if (done) {
                throw new IllegalStateException("Reply already submitted");
            }
        }

        public Object toJson() {
            JSONObject out = new JSONObject();
            try {
                if (!done) {
                    out.put("pending", true);
                } else if (notImplemented) {
                    out.put("notImplemented", true);
                } else if (errorCode != null) {
                    out.put("error", new JSONObject().put("code", errorCode).put("message", errorMessage == null ? JSONObject.NULL : errorMessage));
                } else {
                    out.put("success", toJsonValue(value));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return out;
        }

        /** The success value as a map, or null. */
        @SuppressWarnings("unchecked")
        public Map<String, Object> map() {
            return value instanceof Map ? (Map<String, Object>) value : null;
        }
    }

    /** Sends a call and waits (idling the main looper) up to waitMs for its reply. */
    public Reply call(String channel, String method, Object arguments, long waitMs) {
        Reply reply = new Reply();
        messenger.invokeMethod(channel, method, arguments, reply);
        waitFor(reply, waitMs);
        return reply;
    }

    public Reply call(String channel, String method, Object arguments) {
        return call(channel, method, arguments, 5000);
    }

    /** Idles the main looper until the reply is in or waitMs of real time has passed. */
    public void waitFor(Reply reply, long waitMs) {
        long end = System.currentTimeMillis() + waitMs;
        idle();
        while (!reply.done && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            idle();
        }
    }

    public void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    public ShadowActivity shadow() {
        return Shadows.shadowOf((Activity) activity);
    }

    /** Grants or denies runtime permissions to the app. */
    public void setPermissions(boolean granted, String... permissions) {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        if (granted) {
            app.grantPermissions(permissions);
        } else {
            app.denyPermissions(permissions);
        }
    }

    /**
     * Answers the last permission dialog: grants or denies all it asked for, then hands the result
     * to the activity. Returns the request code, or -1 when no dialog was shown.
     */
    public int answerPermissions(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadow().getLastRequestedPermission();
        if (request == null || request == answered) {
            return -1;
        }
        setPermissions(granted, request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, granted ? 0 : -1);
        // As Activity.dispatchRequestPermissionsResult does: the dialog is gone, a new request may show one.
        org.robolectric.util.ReflectionHelpers.setField(Activity.class, activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        answered = request;
        idle();
        return request.requestCode;
    }

    /**
     * Answers the newest activity started for a result (or intent sender) with resultCode and data.
     * Returns what was asked: its request code and intent, or null when nothing waits.
     */
    public JSONObject answerActivity(int resultCode, Intent data) throws JSONException {
        ShadowActivity.IntentForResult started = shadow().getNextStartedActivityForResult();
        int requestCode;
        Intent asked = null;
        if (started != null) {
            requestCode = started.requestCode;
            asked = started.intent;
        } else {
            ShadowActivity.IntentSenderRequest sender = shadow().getLastIntentSenderRequest();
            if (sender == null) {
                return null;
            }
            requestCode = sender.requestCode;
        }
        activity.onActivityResult(requestCode, resultCode, data);
        idle();
        JSONObject out = new JSONObject().put("requestCode", requestCode);
        if (asked != null) {
            out.put("intent", describe(asked));
        }
        return out;
    }

    /** Builds a result intent from {uris:[...], extras:{name:[strings] or value}}. */
    public static Intent resultData(JSONObject spec) throws JSONException {
        if (spec == null) {
            return null;
        }
        Intent data = new Intent();
        JSONArray uris = spec.optJSONArray("uris");
        if (uris != null && uris.length() > 0) {
            data.setData(Uri.parse(uris.getString(0)));
            if (uris.length() > 1) {
                ClipData clip = ClipData.newRawUri("", Uri.parse(uris.getString(0)));
                for (int i = 1; i < uris.length(); i++) {
                    clip.addItem(new ClipData.Item(Uri.parse(uris.getString(i))));
                }
                data.setClipData(clip);
            }
        }
        JSONObject extras = spec.optJSONObject("extras");
        if (extras != null) {
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = extras.get(key);
                if (value instanceof JSONArray) {
                    ArrayList<String> list = new ArrayList<>();
                    for (int i = 0; i < ((JSONArray) value).length(); i++) {
                        list.add(((JSONArray) value).getString(i));
                    }
                    data.putStringArrayListExtra(key, list);
                } else {
                    data.putExtra(key, String.valueOf(value));
                }
            }
        }
        return data;
    }

    /** The next activity the app started (not for a result), or null. */
    public JSONObject nextStarted() throws JSONException {
        Intent intent = shadow().getNextStartedActivity();
        return intent == null ? null : describe(intent);
    }

    /** Advances the clock: the looper's time, and fires the alarms that fall due by then. */
    public int advanceClock(long ms) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        long now = System.currentTimeMillis() + ms;
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE);
        ShadowAlarmManager shadowAlarms = Shadows.shadowOf(alarms);
        int fired = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(shadowAlarms.getScheduledAlarms())) {
            if (alarm.getTriggerAtMs() <= now) {
                shadowAlarms.fireAlarm(alarm);
                fired++;
            }
        }
        idle();
        return fired;
    }

    public static JSONObject describe(Intent intent) throws JSONException {
        JSONObject out = new JSONObject();
        out.put("action", intent.getAction());
        if (intent.getDataString() != null) {
            out.put("data", intent.getDataString());
        }
        if (intent.getType() != null) {
            out.put("type", intent.getType());
        }
        if (intent.getPackage() != null) {
            out.put("package", intent.getPackage());
        }
        if (intent.getComponent() != null) {
            out.put("component", intent.getComponent().flattenToShortString());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            JSONObject e = new JSONObject();
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                e.put(key, value instanceof Intent ? describe((Intent) value) : toJsonValue(value));
            }
            out.put("extras", e);
        }
        return out;
    }

    /** Converts a reply value (maps, lists, arrays, numbers, strings) to JSON. */
    public static Object toJsonValue(Object value) {
        try {
            if (value == null) {
                return JSONObject.NULL;
            }
            if (value instanceof Map) {
                JSONObject out = new JSONObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    out.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
                }
                return out;
            }
            if (value instanceof Collection) {
                JSONArray out = new JSONArray();
                for (Object item : (Collection<?>) value) {
                    out.put(toJsonValue(item));
                }
                return out;
            }
            if (value.getClass().isArray()) {
                JSONArray out = new JSONArray();
                for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                    out.put(toJsonValue(java.lang.reflect.Array.get(value, i)));
                }
                return out;
            }
            if (value instanceof Number || value instanceof Boolean || value instanceof String) {
                return value;
            }
            return String.valueOf(value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Converts JSON arguments to what Flutter's codec hands Java: HashMap, ArrayList, Integer (or Long
     * past 32 bits), Double, Boolean, String. A string "now+N" or "now-N" is the current time in
     * epoch milliseconds plus or minus N, as the Dart side computes deadlines.
     */
    public static Object fromJson(Object json) throws JSONException {
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof JSONObject) {
            Map<String, Object> out = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                out.put(key, fromJson(((JSONObject) json).get(key)));
            }
            return out;
        }
        if (json instanceof JSONArray) {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                out.add(fromJson(((JSONArray) json).get(i)));
            }
            return out;
        }
        if (json instanceof String && ((String) json).startsWith("files:")) {
            return new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), ((String) json).substring(6)).getPath();
        }
        if (json instanceof String && ((String) json).matches("iso:now[+-]\\d+")) {
            return java.time.Instant.ofEpochMilli((Long) fromJson(((String) json).substring(4))).toString();
        }
        if (json instanceof String && ((String) json).matches("now[+-]\\d+")) {
            return System.currentTimeMillis() + Long.parseLong(((String) json).substring(3).replace("+", ""));
        }
        if (json instanceof Number) {
            Number n = (Number) json;
            if (n instanceof Double || n instanceof Float) {
                double d = n.doubleValue();
                if (d == Math.rint(d) && !String.valueOf(json).contains(".")) {
                    return narrow((long) d);
                }
                return d;
            }
            return narrow(n.longValue());
        }
        return json;
    }

    private static Object narrow(long value) {
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (Object) (int) value : (Object) value;
    }
}
