/*
 * Checks an APK before handing it to the system installer, and answers a Flutter method channel
 * with a status map through success, never through error. The run method checks in order: that a
 * digest was computed, that it matches the expected digest when one is given, and that the app may
 * request package installs. Only after all three pass does it launch the installer on the file
 * through a FileProvider content URI. Each failed check replies with its own status and returns
 * early.
 */
package app.aldavia;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.renbevik.allcan.MainActivity;

import java.io.File;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import io.flutter.plugin.common.MethodChannel;

public final class ApkInstallTask implements Runnable {
    /**
     * The first string is the digest computed for the file, which is null when computing it
     * failed. The second is the expected digest; a null or empty expected digest turns the
     * comparison off.
     */
    public ApkInstallTask(final String string, final MethodChannel.Result contentQueries,
            final String string1,
            final MainActivity mainActivity, final File file) {
        digest = string;
        result = contentQueries;
        expectedDigest = string1;
        activity = mainActivity;
        apkFile = file;
    }

    @Override
    public final void run() {
        final File file = apkFile;
        final int myIntConst = MainActivity.placeholderCode;
        String apkDigest = digest;
        final MethodChannel.Result queries = result;
        // A null digest is reported as apk_digest_failed before any comparison, so a missing
        // digest never reads as a mismatch.
        if (apkDigest == null) {
            queries.success(MapsKt.mapOf(
                    new Pair("status", "error"),
                    new Pair("error", "apk_digest_failed")));
            return;
        } else if (expectedDigest != null && expectedDigest.length() != 0 && !apkDigest.equals(
                expectedDigest)) {
            // A mismatch replies with the computed digest so the caller can see what the file
            // actually produced; nothing is launched.
            queries.success(MapsKt.mapOf(
                    new Pair("status", "digestMismatch"),
                    new Pair("digest", apkDigest)));
            return;
        } else {
            MainActivity mainActivity = activity;
            boolean canInstall;
            // The per-app install permission check exists only from API 26, so older releases skip
            // it and treat installing as allowed.
            if (Build.VERSION.SDK_INT >= 26) {
                canInstall = mainActivity.getPackageManager().canRequestPackageInstalls();
            } else {
                canInstall = true;
            }
            // Without the permission the caller gets needsPermission and must obtain it before
            // calling again.
            if (!canInstall) {
                ((MethodChannel.Result) queries).success((Object) MapsKt.mapOf(
                        new Pair("status", "needsPermission")));
                return;
            } else {
                // No activity able to view the package surfaces as ActivityNotFoundException and
                // becomes no_installer. Any other exception becomes install_failed, for example
                // getUriForFile rejecting a file outside the provider's configured paths.
                try {
                    // The authority is the package name plus .fileprovider, which must match a
                    // FileProvider declared for this app.
                    final Uri uri = FileProvider.getUriForFile(mainActivity,
                            mainActivity.getPackageName() + ".fileprovider", file);
                    final Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    // NEW_TASK lets the installer start in its own task, and the read grant lets
                    // it open the content URI, which it could not read otherwise.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The launched status only means the installer activity was started, not that
                    // installation finished.
                    mainActivity.startActivity(intent);
                    ((MethodChannel.Result) queries).success((Object) MapsKt.mapOf(
                            new Pair("status", "launched")));
                    return;
                } catch (final ActivityNotFoundException noInstaller) {
                    ((MethodChannel.Result) queries).success((Object) MapsKt.mapOf(
                            new Pair("status", "error"),
                            new Pair("error", "no_installer")));
                    return;
                } catch (Exception installFailed) {
                    ((MethodChannel.Result) queries).success((Object) MapsKt.mapOf(
                            new Pair("status", "error"),
                            new Pair("error", "install_failed")));
                }
                return;

            }
        }
    }

    public final String digest;

    public final MethodChannel.Result result;

    public final String expectedDigest;

    public final MainActivity activity;

    public final File apkFile;
}
