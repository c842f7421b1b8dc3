// The start: runs the app under Robolectric (the Android host) and plays the Dart side from a file
// of calls, one JSON object a line, printing each reply as one JSON line. Run it with
//   mvn -q test -Dtest=Start -Dcalls=examples/calls.jsonl
// A line is either a call {"channel", "method", "arguments", "waitMs"?} or a host operation
// {"host": name, ...} that plays the user or the system (see README).
package host;

import android.app.LocaleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        String path = System.getProperty("calls", "examples/calls.jsonl");
        PrintStream out = System.out;
        Host host = Host.start();
        Map<Integer, Host.Reply> pending = new LinkedHashMap<>();
        int index = 0;
        for (String text : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            text = text.trim();
            if (text.isEmpty() || text.startsWith("//")) {
                continue;
            }
            index++;
            JSONObject line = new JSONObject(text);
            JSONObject printed = new JSONObject().put("line", index);
            try {
                if (line.has("host")) {
                    printed.put("host", line.getString("host"));
                    Object result = hostOp(host, line.getString("host"), line);
                    printed.put("result", result == null ? JSONObject.NULL : result);
                } else {
                    String channel = line.getString("channel");
                    String method = line.getString("method");
                    Host.Reply reply = host.call(channel, method, Host.fromJson(line.opt("arguments")),
                        line.optLong("waitMs", 5000));
                    printed.put("channel", channel).put("method", method).put("reply", reply.toJson());
                    if (!reply.done) {
                        pending.put(index, reply);
                    }
                }
            } catch (Exception | AssertionError e) {
                printed.put("exception", String.valueOf(e));
            }
            print(out, printed);
            for (Map.Entry<Integer, Host.Reply> entry : pending.entrySet().toArray(new Map.Entry[0])) {
                if (entry.getValue().done) {
                    print(out, new JSONObject().put("line", entry.getKey()).put("reply", entry.getValue().toJson()));
                    pending.remove(entry.getKey());
                }
            }
        }
        host.controller.pause().stop().destroy();
        host.idle();
        for (Map.Entry<Integer, Host.Reply> entry : pending.entrySet()) {
            print(out, new JSONObject().put("line", entry.getKey()).put("onDestroy", true).put("reply", entry.getValue().toJson()));
        }
    }

    private static void print(PrintStream out, JSONObject line) {
        out.println(line.toString().replace("\\/", "/"));
    }

    static Object hostOp(Host host, String op, JSONObject line) throws Exception {
        switch (op) {
            case "grant":
            case "deny": {
                JSONArray names = line.getJSONArray("permissions");
                String[] permissions = new String[names.length()];
                for (int i = 0; i < permissions.length; i++) {
                    permissions[i] = names.getString(i);
                }
                host.setPermissions(op.equals("grant"), permissions);
                return permissions.length;
            }
            case "answerPermissions":
                return host.answerPermissions(line.optBoolean("granted", true));
            case "answerActivity":
                return host.answerActivity(line.optInt("resultCode", -1), Host.resultData(line.optJSONObject("data")));
            case "started":
                return host.nextStarted();
            case "clock":
                return host.advanceClock(line.getLong("advanceMs"));
            case "wait": {
                Host.Reply never = new Host.Reply();
                host.waitFor(never, line.optLong("ms", 1000));
                return null;
            }
            case "file": {
                File file = new File(host.activity.getFilesDir(), line.getString("name"));
                file.getParentFile().mkdirs();
                byte[] bytes = line.has("base64")
                    ? Base64.decode(line.getString("base64"), Base64.DEFAULT)
                    : line.getString("text").getBytes(StandardCharsets.UTF_8);
                try (FileOutputStream stream = new FileOutputStream(file)) {
                    stream.write(bytes);
                }
                return file.getAbsolutePath();
            }
            case "camera": {
                // A camera with the given id: added (torch off) when "flash" is given; prints whether its torch is on.
                CameraManager cameras = host.activity.getSystemService(CameraManager.class);
                String id = line.getString("id");
                if (line.has("flash")) {
                    CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
                    ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
                    shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, line.getBoolean("flash"));
                    shadow.set(CameraCharacteristics.LENS_FACING, line.optInt("facing", CameraCharacteristics.LENS_FACING_BACK));
                    Shadows.shadowOf(cameras).addCamera(id, characteristics);
                    cameras.setTorchMode(id, false);
                }
                return Shadows.shadowOf(cameras).getTorchMode(id);
            }
            case "app": {
                // Installs an app {"package"} with an activity that answers {"action", "type"?, "scheme"?}.
                ComponentName component = new ComponentName(line.getString("package"), line.getString("package") + ".Main");
                IntentFilter filter = new IntentFilter(line.getString("action"));
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                if (line.has("type")) {
                    filter.addDataType(line.getString("type"));
                }
                if (line.has("scheme")) {
                    filter.addDataScheme(line.getString("scheme"));
                }
                ShadowPackageManager packages = Shadows.shadowOf(host.activity.getPackageManager());
                packages.addActivityIfNotPresent(component);
                packages.addIntentFilterForActivity(component, filter);
                return component.flattenToShortString();
            }
            case "canInstall":
                // Whether the user lets this app install packages (Settings: install unknown apps).
                Shadows.shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(line.getBoolean("allowed"));
                return line.getBoolean("allowed");
            case "locales":
                // The app's own locales, as set through LocaleManager.
                return host.activity.getSystemService(LocaleManager.class).getApplicationLocales().toLanguageTags();
            default:
                return Hosts.run(host, op, line);
        }
    }
}
