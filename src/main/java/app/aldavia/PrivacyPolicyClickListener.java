/*
 * Handles a button of the health permission usage dialog. Action 0 opens the privacy policy page
 * when some app can view it. Every action then closes the activity.
 */
package app.aldavia;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.renbevik.allcan.HealthPermissionUsageActivity;

public final class PrivacyPolicyClickListener implements DialogInterface.OnClickListener {
    public PrivacyPolicyClickListener(final HealthPermissionUsageActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        switch (action) {
            case 0:
                final Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://app.example/legal/privacy-policy"));
                // resolveActivity returns null when nothing can view the URL. Skipping
                // startActivity in that case avoids an ActivityNotFoundException, and the activity
                // still finishes.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                }
                activity.finish();
                return;
            default:
                activity.finish();
                return;
        }
    }
    public final HealthPermissionUsageActivity activity;
    public final int action;
}
