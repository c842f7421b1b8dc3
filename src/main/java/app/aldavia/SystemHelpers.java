/*
 * Static wrappers for waiting on and destroying a process, creating a notification channel and
 * querying images through MediaStore.
 */
package app.aldavia;

import android.app.NotificationChannel;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.concurrent.TimeUnit;

public abstract class SystemHelpers {

    public static boolean waitForExitResult(Process process) throws InterruptedException {
        // Waits at most three seconds and returns whether the process exited in that time.
        // waitForExit makes the same call but drops the answer.
        return process.waitFor(3L, TimeUnit.SECONDS);
    }

    public static NotificationChannel createConnectivityChannel(String channelName) {
        // Importance 3 is NotificationManager.IMPORTANCE_DEFAULT. The channel id is fixed, so
        // every channel built here shares one id.
        return new NotificationChannel("agent_device_actions", channelName, 3);
    }

    public static void destroyProcess(Process process) {
        // destroyForcibly does not wait for the process to end; a following waitFor is needed to
        // observe the exit.
        process.destroyForcibly();
    }

    public static Cursor queryImages(ContentResolver resolver, String[] projection, Bundle queryArgs) {
        // Uses the Bundle-based query overload, so selection, sorting and limits must go inside
        // queryArgs; the final null means no cancellation signal.
        return resolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                queryArgs,
                null);
    }

    public static void noOp() {
    }

    public static void waitForExit(Process process) throws InterruptedException {
        process.waitFor(3L, TimeUnit.SECONDS);
    }
}
