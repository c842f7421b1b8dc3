package app.install;

import io.flutter.plugin.common.MethodChannel;

import com.renbevik.allcan.MainActivity;

import java.io.File;

/**
 * The ioExecutor half of installApk: hashes the APK off the UI thread, then hands the digest
 * (null when hashing failed) to app.aldavia.ApkInstallTask on the UI thread, which owns the reply.
 */
public final class ApkInstallTask implements Runnable {
    public final MainActivity activity;
    public final File apkFile;
    public final MethodChannel.Result result;
    public final String expectedDigest;

    public ApkInstallTask(MainActivity activity, File apkFile, MethodChannel.Result result, String expectedDigest) {
        this.activity = activity;
        this.apkFile = apkFile;
        this.result = result;
        this.expectedDigest = expectedDigest;
    }

    @Override
    public final void run() {
        String digest;
        try {
            digest = MainActivity.sha256Hex(apkFile);
        } catch (Throwable error) {
            digest = null;
        }
        activity.runOnUiThread(new app.aldavia.ApkInstallTask(digest, result, expectedDigest, activity, apkFile));
    }
}
