/*
 * Closes the health permission usage activity when its dialog is cancelled, so dismissing the
 * dialog does not leave a bare activity on screen.
 */
package app.aldavia;

import android.content.DialogInterface;

import com.renbevik.allcan.HealthPermissionUsageActivity;

public final class FinishOnCancelListener implements DialogInterface.OnCancelListener {
    public FinishOnCancelListener(final HealthPermissionUsageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        activity.finish();
    }
    public final HealthPermissionUsageActivity activity;
}
