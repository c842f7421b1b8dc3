package com.renbevik.allcan;

import M3.b_2;

import N2.h_2;

import notifications.PermissionMapper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A missing id, title or body drops the broadcast. Each value goes through V2.h_2.t0 with 128, 512
 * and 8000 respectively.
 */
public final class ScheduledNotificationReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        h_2.e(context, "context");
        h_2.e(intent, "intent");
        String rawId = intent.getStringExtra("notification_id");
        if (rawId == null) {
            return;
        }
        String notificationId = V2.h_2.t0(128, rawId);
        String rawTitle = intent.getStringExtra("notification_title");
        if (rawTitle == null) {
            return;
        }
        String title = V2.h_2.t0(512, rawTitle);
        String rawBody = intent.getStringExtra("notification_body");
        if (rawBody == null) {
            return;
        }
        String body = V2.h_2.t0(8000, rawBody);
        try {
            PermissionMapper.showNotification(context, notificationId, title, body);
        } catch (Throwable error) {
            b_2.k(error);
        }
        // The scheduled entry is cleared even when showing the notification throws, because that
        // error is caught above.
        PermissionMapper.clearScheduled(context, notificationId);
    }
}
