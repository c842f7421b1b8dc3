/*
 * Shows a dialog about health data use as soon as the activity is created. The positive and
 * negative buttons each get a PrivacyPolicyClickListener, with mode 0 and 1 respectively, and
 * cancelling the dialog is handled by FinishOnCancelListener.
 */
package com.renbevik.allcan;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import app.aldavia.FinishOnCancelListener;
import app.aldavia.PrivacyPolicyClickListener;

public final class HealthPermissionUsageActivity extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
            .setTitle(R.string.health_usage_dialog_title)
            .setMessage(R.string.health_usage_dialog_message)
            .setPositiveButton(R.string.health_usage_open_privacy, new PrivacyPolicyClickListener(this, 0))
            .setNegativeButton(R.string.health_usage_close, new PrivacyPolicyClickListener(this, 1))
            .setOnCancelListener(new FinishOnCancelListener(this))
            .show();
    }
}
