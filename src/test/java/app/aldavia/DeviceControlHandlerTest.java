/*
 * Drives MainActivity's platform channels through the Host harness under Robolectric and checks
 * what each call answers and what it changes. Each test calls a channel method in one of two ways.
 * call folds the reply into its error code or its value. waiting returns a Host.Reply that may
 * still be pending, so the test can answer a permission dialog or cancel first. Package manager,
 * camera and permission state are set on Robolectric shadows before the call that depends on them,
 * and started intents are read back from the activity shadow afterwards.
 */
package app.aldavia;

import static com.renbevik.allcan.MainActivity.DEVICE_CONTROL_CHANNEL;
import static com.renbevik.allcan.MainActivity.INSTALL_CHANNEL;
import static com.renbevik.allcan.MainActivity.PERMISSIONS_CHANNEL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.LocaleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.WindowManager;

import com.renbevik.allcan.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlHandlerTest {
    // sha256sum of "not really an apk"
    private static final String DIGEST = "1759b044e6f51968e04427a0385e3da4bf45314a093997ee9e612349e63bdc4f";
    /**
     * Deadline one minute after this instance is built. JUnit builds a new instance per test, so
     * each test gets a deadline that requests pass without being refused as expired.
     */
    private final long later = System.currentTimeMillis() + 60000;
    private Host host;
    private MainActivity activity;

    @Before
    public void start() {
        host = Host.start();
        activity = host.activity;
    }

    /**
     * Builds a map from alternating keys and values: args("a", 1, "b", 2) gives {a=1, b=2}. A
     * repeated key keeps its last value. An odd count throws ArrayIndexOutOfBoundsException at the
     * last key, and a non-String key throws ClassCastException.
     */
    private static Map<String, Object> args(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private Object call(String channel, String method, Object arguments) {
        Host.Reply reply = host.call(channel, method, arguments);
        // An error code wins over the value, so a test can compare one result with either a code
        // such as "camera_permission_busy" or the answer itself. A reply with neither gives null.
        return reply.errorCode != null ? reply.errorCode : reply.value;
    }

    private Host.Reply waiting(String channel, String method, Object arguments) {
        // Passes a wait of 0, so the reply can come back before the channel has answered. Tests
        // then check done, or answer or cancel the pending request.
        return host.call(channel, method, arguments, 0);
    }

    private Host.Reply execute(String action) {
        // Starts a device-control action with empty input and the later deadline, without waiting,
        // so the action can be left pending on its permission request.
        return waiting(DEVICE_CONTROL_CHANNEL, "execute", args("action", action, "input", args(), "expiresAtMs", later));
    }

    private Intent started() {
        // Takes the next started activity off the shadow's queue, so each call consumes one intent
        // in start order. Asserting right after a call pairs the intent with that call.
        return host.shadow().getNextStartedActivity();
    }

    /**
     * Writes the fixed content behind DIGEST and returns the path. mkdirs lets names with folders
     * work; "../outside.apk" lands in the parent of the files directory.
     */
    private String file(String name) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "not really an apk".getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    @Test
    public void shareOpensTheChosenApp() throws Exception {
        Map<String, Object> share = args("platform", "weibo", "url", " https://example.org/a ", "title", "A");
        // No activity of com.sina.weibo accepts a text/plain ACTION_SEND yet, so the share answers
        // false. Once the filter below is registered, the same call answers true.
        assertEquals(false, call(MainActivity.SHARE_CHANNEL, "openSystemShare", share));
        ShadowPackageManager packages = Shadows.shadowOf(activity.getPackageManager());
        ComponentName weibo = new ComponentName("com.sina.weibo", "com.sina.weibo.Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addActivityIfNotPresent(weibo);
        packages.addIntentFilterForActivity(weibo, filter);
        assertEquals(true, call(MainActivity.SHARE_CHANNEL, "openSystemShare", share));
        Intent sent = started();
        assertEquals("com.sina.weibo", sent.getPackage());
        assertEquals("A\nhttps://example.org/a", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Nothing here handles the mqqapi scheme, so the QQ share answers false.
        assertEquals(false, call(MainActivity.SHARE_CHANNEL, "openQqShare", args("uri", "mqqapi://card/show")));
    }

    @Test
    public void settingsScreensOpen() {
        // Each row holds a channel, a method called with null arguments, and the intent action
        // that call must start.
        String[][] screens = {{DEVICE_CONTROL_CHANNEL, "openBluetoothSettings", "android.settings.BLUETOOTH_SETTINGS"},
            {DEVICE_CONTROL_CHANNEL, "openGallery", Intent.ACTION_VIEW},
            {PERMISSIONS_CHANNEL, "openAppSettings", "android.settings.APPLICATION_DETAILS_SETTINGS"},
            {INSTALL_CHANNEL, "openInstallPermissionSettings", "android.settings.MANAGE_UNKNOWN_APP_SOURCES"}};
        for (String[] screen : screens) {
            assertEquals(true, call(screen[0], screen[1], null));
            assertEquals(screen[2], started().getAction());
        }
    }

    @Test
    public void cameraOpensOnceAllowed() {
        // The first camera request waits on the permission dialog. A second request while it is
        // pending is refused at once with camera_permission_busy, and the first stays undone.
        Host.Reply reply = waiting(DEVICE_CONTROL_CHANNEL, "openCamera", args("expiresAtMs", later));
        assertEquals("camera_permission_busy", call(DEVICE_CONTROL_CHANNEL, "openCamera", args("expiresAtMs", later)));
        assertFalse(reply.done);
        // answerPermissions grants the pending request and returns its request code. Only then
        // does the waiting reply complete with true and the still-image camera intent start.
        assertEquals(7404, host.answerPermissions(true));
        assertEquals(true, reply.value);
        assertEquals("android.media.action.STILL_IMAGE_CAMERA", started().getAction());
    }

    @Test
    public void torchTurnsOnTheFlashCamera() {
        CameraManager cameras = activity.getSystemService(CameraManager.class);
        // Camera "1" reports an available flash, so setTorch has a torch to switch.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(characteristics)).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        Shadows.shadowOf(cameras).addCamera("1", characteristics);
        // With camera permission already granted and a live deadline, turning the torch on
        // completes in this one call.
        host.setPermissions(true, "android.permission.CAMERA");
        assertEquals(true, call(DEVICE_CONTROL_CHANNEL, "setTorch", args("enabled", true, "expiresAtMs", later)));
        assertTrue(Shadows.shadowOf(cameras).getTorchMode("1"));
        // After the permission is revoked, turning the torch off asks again. A denial gives
        // camera_permission_denied and the torch stays on.
        host.setPermissions(false, "android.permission.CAMERA");
        Host.Reply off = waiting(DEVICE_CONTROL_CHANNEL, "setTorch", args("enabled", false));
        host.answerPermissions(false);
        assertEquals("camera_permission_denied", off.errorCode);
        assertTrue(Shadows.shadowOf(cameras).getTorchMode("1"));
    }

    @Test
    public void microphonePermissionIsAsked() {
        // The microphone request stays pending until answerPermissions grants it.
        Host.Reply reply = waiting(PERMISSIONS_CHANNEL, "requestMicrophonePermission", null);
        assertEquals(7401, host.answerPermissions(true));
        assertEquals(true, reply.value);
        // Granting the microphone does not grant camera capture, so the two names answer
        // differently.
        assertEquals(true, call(PERMISSIONS_CHANNEL, "hasPermission", "microphone"));
        assertEquals(false, call(PERMISSIONS_CHANNEL, "hasPermission", "cameraCapture"));
    }

    @Test
    public void keepScreenAwakeFollowsTheRequest() {
        // Disabling answers true and clears FLAG_KEEP_SCREEN_ON. Enabling is checked only by the
        // flag it sets, not by its result.
        assertEquals(true, call(PERMISSIONS_CHANNEL, "setKeepScreenAwake", args("enabled", false)));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        call(PERMISSIONS_CHANNEL, "setKeepScreenAwake", args("enabled", true));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void installApkChecksTheDigestThenLaunchesTheInstaller() throws Exception {
        String path = file("app.apk");
        // A path that resolves outside the app's directories gives null instead of a digest.
        assertEquals(DIGEST, call(INSTALL_CHANNEL, "computeSha256", args("path", path)));
        assertNull(call(INSTALL_CHANNEL, "computeSha256", args("path", file("../outside.apk"))));
        // A wrong expected digest does not throw; it answers digestMismatch with the actual
        // digest.
        Map<?, ?> mismatch = (Map<?, ?>) call(INSTALL_CHANNEL, "installApk", args("path", path, "expectedSha256", "00"));
        assertEquals(args("status", "digestMismatch", "digest", DIGEST), mismatch);
        // The expected digest still matches with surrounding spaces and in upper case, so the
        // comparison trims it and ignores case.
        Map<String, Object> right = args("path", path, "expectedSha256", " " + DIGEST.toUpperCase() + " ");
        // While the app may not request installs, even the right digest stops at needsPermission
        // and starts no installer.
        Shadows.shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals(false, call(INSTALL_CHANNEL, "canInstallPackages", null));
        assertEquals(args("status", "needsPermission"), call(INSTALL_CHANNEL, "installApk", right));
        Shadows.shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(args("status", "launched"), call(INSTALL_CHANNEL, "installApk", right));
        // The installer receives a content URI from the app's file provider, not a file path.
        assertEquals("content://com.renbevik.allcan.fileprovider/files/app.apk", started().getDataString());
        Shadows.shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false); // static: outlives the test
        // A path with no file behind it answers a map whose error is apk_file_missing.
        assertEquals("apk_file_missing", ((Map<?, ?>) call(INSTALL_CHANNEL, "installApk", args("path", path + "x"))).get("error"));
    }

    @Test
    public void setLocaleChangesTheAppLocales() {
        // Comma-separated language tags become the app locales in the given order. A blank string
        // answers false.
        assertEquals(true, call(MainActivity.LOCALE_CHANNEL, "setLocale", "fr,en"));
        assertEquals("fr,en", activity.getSystemService(LocaleManager.class).getApplicationLocales().toLanguageTags());
        assertEquals(false, call(MainActivity.LOCALE_CHANNEL, "setLocale", " "));
    }

    @Test
    public void cancelActiveActionAndDestroyAnswerTheWaitingAction() {
        // A contacts.list action waits on its permission request. Cancelling it answers true and
        // completes the waiting reply as canceled. A second cancel answers false because nothing
        // is active.
        Host.Reply asking = execute("contacts.list");
        assertEquals(true, call(DEVICE_CONTROL_CHANNEL, "cancelActiveAction", args("action", "contacts.list")));
        assertEquals("canceled", asking.map().get("status"));
        assertEquals(false, call(DEVICE_CONTROL_CHANNEL, "cancelActiveAction", args("action", "contacts.list")));
        Host.Reply picking = execute("files.pick");
        assertEquals(true, call(DEVICE_CONTROL_CHANNEL, "cancelActiveAction", args("action", "files.pick")));
        assertEquals("canceled", picking.map().get("status"));
        picking = execute("files.pick");
        // Destroying the activity completes a still-waiting action with device_controller_closed,
        // so no reply is left pending.
        host.controller.pause().stop().destroy();
        assertEquals("device_controller_closed", picking.map().get("error"));
    }

    @Test
    public void isInAppDirectoryResolvesThePath() {
        File files = activity.getFilesDir();
        // The files and cache directories and paths below them count as inside. A sibling
        // directory whose path only starts with the files path does not, so matching on a string
        // prefix alone would fail this test.
        assertTrue(activity.isInAppDirectory(files));
        assertTrue(activity.isInAppDirectory(new File(activity.getCacheDir(), "a/b.apk")));
        assertFalse(activity.isInAppDirectory(new File(files.getPath() + "2", "a.apk")));
    }

    @Test
    public void expiredRequestsAreRefused() {
        // A deadline 1 ms in the past is refused before any permission is asked.
        long past = System.currentTimeMillis() - 1;
        assertEquals("mobile_device_request_expired", call(DEVICE_CONTROL_CHANNEL, "openCamera", args("expiresAtMs", past)));
        // No expiresAtMs is given here, so turning the torch on with no deadline counts as
        // expired.
        assertEquals("mobile_device_request_expired", call(DEVICE_CONTROL_CHANNEL, "setTorch", args("enabled", true)));
        // Turning the torch off is not held to the deadline; with no flash camera it answers false.
        host.setPermissions(true, "android.permission.CAMERA");
        assertEquals(false, call(DEVICE_CONTROL_CHANNEL, "setTorch", args("enabled", false, "expiresAtMs", past)));
        host.setPermissions(false, "android.permission.CAMERA");
        // A 50 ms deadline passes the first check but runs out during the 100 ms wait while the
        // dialog is pending. Even a granted answer then completes the reply as expired.
        Host.Reply late = waiting(DEVICE_CONTROL_CHANNEL, "openCamera", args("expiresAtMs", System.currentTimeMillis() + 50));
        // Waits on a fresh reply that nothing completes, only to let 100 ms pass.
        host.waitFor(new Host.Reply(), 100);
        host.answerPermissions(true);
        assertEquals("mobile_device_request_expired", late.errorCode);
    }

    @Test
    public void aSecondPermissionRequestIsBusyOrInterrupted() {
        Host.Reply asking = execute("contacts.list");
        // While contacts.list holds the permission request, a second action that needs a
        // permission is refused with permission_request_busy.
        assertEquals("permission_request_busy", execute("calendar.list").map().get("error"));
        // While a dialog shows, the system answers a new request at once with no results: denied.
        assertEquals("camera_permission_denied", call(DEVICE_CONTROL_CHANNEL, "openCamera", args("expiresAtMs", later)));
        assertEquals(false, call(PERMISSIONS_CHANNEL, "requestMicrophonePermission", null));
        assertFalse(asking.done);
        // An empty result, which Android gives when a request is interrupted, completes the
        // pending contacts action as contacts_permission_denied.
        activity.onRequestPermissionsResult(7801, new String[0], new int[0]);
        assertEquals("contacts_permission_denied", asking.map().get("error"));
    }

    @Test
    public void aNewTorchRequestInterruptsTheWaitingOne() {
        Host.Reply first = waiting(DEVICE_CONTROL_CHANNEL, "setTorch", args("enabled", true, "expiresAtMs", later));
        Host.Reply second = waiting(DEVICE_CONTROL_CHANNEL, "setTorch", args("enabled", false));
        // A second torch request while the first awaits permission completes the first with
        // torch_permission_interrupted. The second answers camera_permission_denied without any
        // dialog being answered.
        assertEquals("torch_permission_interrupted", first.errorCode);
        assertEquals("camera_permission_denied", second.errorCode);
    }
}
