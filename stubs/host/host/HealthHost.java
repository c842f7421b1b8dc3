// Host stand-ins for the health jobs (see README): installed by the start, driven by "health.*" script lines.
// Health Connect is host.health.FakeHealthConnect (reached through ShadowHealthConnectCompanion), the
// Flyme pedometer is host.health.PedometerProvider. Times in a line are "d-N HH:mm" (local time N days
// ago).
package host;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.health.connect.client.permission.HealthPermission;
import androidx.health.connect.client.records.ExerciseSessionRecord;
import androidx.health.connect.client.records.HeartRateRecord;
import androidx.health.connect.client.records.Record;
import androidx.health.connect.client.records.SleepSessionRecord;
import androidx.health.connect.client.records.StepsRecord;
import androidx.health.connect.client.records.WeightRecord;
import androidx.health.connect.client.records.metadata.Metadata;
import androidx.health.connect.client.units.Mass;

import com.renbevik.allcan.HealthPermissionUsageActivity;

import host.health.FakeHealthConnect;
import host.health.PedometerProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kotlin.jvm.JvmClassMappingKt;

public final class HealthHost {
    private static final String PEDOMETER = "com.meizu.net.pedometer";
    private static final Map<String, Class<? extends Record>> TYPES = Map.of(
        "steps", StepsRecord.class, "heart_rate", HeartRateRecord.class, "sleep", SleepSessionRecord.class,
        "exercise", ExerciseSessionRecord.class, "weight", WeightRecord.class);

    private HealthHost() {
    }

    static void install(Application app) {
        FakeHealthConnect.current = new FakeHealthConnect();
    }

    public static Object run(Host host, String op, JSONObject line) throws Exception {
        FakeHealthConnect health = FakeHealthConnect.current;
        switch (op) {
            case "health.provider":
                // 1 = not installed, 2 = update required, 3 = available.
                health.sdkStatus = line.getInt("sdkStatus");
                return health.sdkStatus;
            case "health.grant": {
                JSONArray types = line.getJSONArray("types");
                for (int i = 0; i < types.length(); i++) {
                    health.granted.add(HealthPermission.getReadPermission(JvmClassMappingKt.getKotlinClass(TYPES.get(types.getString(i)))));
                }
                return new JSONArray(health.granted);
            }
            case "health.insert": {
                JSONArray records = line.getJSONArray("records");
                for (int i = 0; i < records.length(); i++) {
                    health.records.add(record(records.getJSONObject(i)));
                }
                return health.records.size();
            }
            case "health.permissionScreen":
                return permissionScreen(host, health, line.optBoolean("granted", true));
            case "health.pedometer":
                return pedometer(host, line.getJSONArray("rows"));
            case "health.usageScreen":
                return usageScreen(host, line.optString("button", ""));
            default:
                throw new IllegalArgumentException("unknown host operation " + op);
        }
    }

    static Instant at(String spec) {
        String[] parts = spec.substring(1).split(" ");
        return LocalDate.now().plusDays(Long.parseLong(parts[0])).atTime(LocalTime.parse(parts[1]))
            .atZone(ZoneId.systemDefault()).toInstant();
    }

    private static ZoneOffset offset(Instant time) {
        return ZoneId.systemDefault().getRules().getOffset(time);
    }

    private static Record record(JSONObject spec) throws Exception {
        String type = spec.getString("type");
        if (type.equals("weight")) {
            Instant time = at(spec.getString("time"));
            return new WeightRecord(time, offset(time), Mass.kilograms(spec.getDouble("kg")), Metadata.manualEntry());
        }
        Instant start = at(spec.getString("start"));
        Instant end = at(spec.getString("end"));
        switch (type) {
            case "steps":
                return new StepsRecord(start, offset(start), end, offset(end), spec.getLong("count"), Metadata.manualEntry());
            case "heart_rate": {
                List<HeartRateRecord.Sample> samples = new ArrayList<>();
                JSONArray list = spec.getJSONArray("samples");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject sample = list.getJSONObject(i);
                    samples.add(new HeartRateRecord.Sample(at(sample.getString("time")), sample.getLong("bpm")));
                }
                return new HeartRateRecord(start, offset(start), end, offset(end), samples, Metadata.manualEntry());
            }
            case "sleep":
                return new SleepSessionRecord(start, offset(start), end, offset(end), Metadata.manualEntry(), null, null, new ArrayList<>());
            case "exercise":
                return new ExerciseSessionRecord(start, offset(start), end, offset(end), Metadata.manualEntry(), spec.optInt("exerciseType", 0), null);
            default:
                throw new IllegalArgumentException("unknown record type " + type);
        }
    }

    /** Plays Health Connect's permission screen for the newest request: grants (or denies) all it asked for. */
    private static Object permissionScreen(Host host, FakeHealthConnect health, boolean granted) throws Exception {
        ShadowActivity.IntentForResult asked = host.shadow().peekNextStartedActivityForResult();
        if (asked == null) {
            return null;
        }
        String[] permissions = asked.intent.getStringArrayExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS);
        int[] results = new int[permissions.length];
        Arrays.fill(results, granted ? 0 : -1);
        // Every requested permission gets the same answer, unlike Health Connect's own permission
        // screen, where the user can grant some data types and refuse others.
        if (granted) {
            health.granted.addAll(Arrays.asList(permissions));
        }
        Intent data = new Intent()
            .putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS, permissions)
            .putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, results);
        return host.answerActivity(-1, data).put("permissions", new JSONArray(permissions));
    }

    /** Installs the pedometer provider on first use and inserts rows {time, count, uid?}. */
    private static Object pedometer(Host host, JSONArray rows) throws Exception {
        if (host.activity.getPackageManager().resolveContentProvider(PEDOMETER, 0) == null) {
            Robolectric.setupContentProvider(PedometerProvider.class, PEDOMETER);
            ProviderInfo info = new ProviderInfo();
            info.authority = PEDOMETER;
            info.packageName = PEDOMETER;
            info.name = PedometerProvider.class.getName();
            Shadows.shadowOf(host.activity.getPackageManager()).addOrUpdateProvider(info);
        }
        Uri uri = Uri.parse("content://" + PEDOMETER + "/stepcount");
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("time", at(row.getString("time")).atZone(ZoneId.systemDefault()).format(format));
            values.put("count", row.getLong("count"));
            values.put("uid", row.optString("uid", null));
            host.activity.getContentResolver().insert(uri, values);
        }
        return rows.length();
    }

    /** Starts the permission-usage screen as Health Connect does, reports its dialog, and presses a button. */
    private static Object usageScreen(Host host, String button) throws Exception {
        // A browser, so that the privacy link has somewhere to open.
        ShadowPackageManager packages = Shadows.shadowOf(host.activity.getPackageManager());
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.Browser");
        packages.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, filter);
        HealthPermissionUsageActivity screen = Robolectric.buildActivity(HealthPermissionUsageActivity.class,
            new Intent("android.intent.action.VIEW_PERMISSION_USAGE")).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        JSONObject out = new JSONObject()
            .put("showing", dialog.isShowing())
            .put("title", String.valueOf(Shadows.shadowOf(dialog).getTitle()))
            .put("message", String.valueOf(Shadows.shadowOf(dialog).getMessage()))
            .put("positive", String.valueOf(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()))
            .put("negative", String.valueOf(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText()));
        if (!button.isEmpty()) {
            dialog.getButton(button.equals("positive") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            host.idle();
            Intent started = Shadows.shadowOf(screen).getNextStartedActivity();
            out.put("finishing", screen.isFinishing()).put("started", started == null ? JSONObject.NULL : Host.describe(started));
        }
        return out;
    }
}
