/*
 * Keeps scheduled notifications in a private SharedPreferences file, one JSON entry with title,
 * body and fireAtMs per id. scheduleNotification stores an entry and arms an alarm that broadcasts
 * the id, title and body back to this receiver. onReceive shows the notification and deletes the
 * stored entry. start re-arms every stored entry, and pendingNotifications lists them sorted by
 * time.
 */
package com.renbevik.allcan;


import kotlin.jvm.internal.Intrinsics;

import app.aldavia.SystemHelpers;
import app.compat.ApiCompat;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import kotlin.text.StringsKt;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A missing id, title or body drops the broadcast. Each value goes through StringsKt.take with 128, 512
 * and 8000 respectively.
 */
public final class ScheduledNotificationReceiver extends BroadcastReceiver {
    public static int initMarker;

    /**
     * Posted with tag id and notification id id.hashCode(), the pair notification.cancel uses.
     */
    public static void showNotification(Context context, String id, String title, String body) {
        // On API 26 and above a notification must name a channel, so one is created before
        // building. Older versions build without a channel.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(SystemHelpers.createConnectivityChannel(
                context.getString(R.string.notification_channel_device_actions)));
            builder = ApiCompat.createNotificationBuilder(context, "agent_device_actions");
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true);
        // Posting again with the same id replaces the notification already shown.
        manager.notify(id, id.hashCode(), builder.build());
    }

    /**
     * Stores the entry under its id and arms an inexact alarm. The broadcast's request code is
     * id.hashCode() with no action or data, so notification.cancel finds it with FLAG_NO_CREATE.
     */
    public static void scheduleNotification(Context context, String id, String title, String body, long triggerMs)
            throws JSONException {
        // Storing under an existing id overwrites that entry. FLAG_UPDATE_CURRENT also updates the
        // extras of the matching PendingIntent, so scheduling an id again replaces the earlier
        // schedule.
        String entry = new JSONObject().put("title", title).put("body", body).put("fireAtMs", triggerMs).toString();
        store(context).edit().putString(id, entry).apply();
        Intent intent = new Intent(context, ScheduledNotificationReceiver.class)
            .putExtra("notification_id", id)
            .putExtra("notification_title", title)
            .putExtra("notification_body", body);
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and above.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context, id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setAndAllowWhileIdle is inexact but may fire during Doze, and RTC_WAKEUP wakes the
        // device at the wall-clock time.
        context.getSystemService(AlarmManager.class)
            .setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, pendingIntent);
    }

    /**
     * The stored entries, earliest first, at most limit of them.
     */
    public static List<Map<String, Object>> pendingNotifications(Context context, int limit) throws JSONException {
        List<Map<String, Object>> items = new ArrayList<>();
        // Every stored value is parsed as JSON. An entry that fails to parse, or lacks a field,
        // throws JSONException out of this method.
        for (Map.Entry<String, ?> stored : store(context).getAll().entrySet()) {
            JSONObject entry = new JSONObject(String.valueOf(stored.getValue()));
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", stored.getKey());
            item.put("title", entry.getString("title"));
            item.put("body", entry.getString("body"));
            item.put("fireAtMs", entry.getLong("fireAtMs"));
            items.add(item);
        }
        // Sorted ascending by fireAtMs. Collections.sort is stable, so ties keep the order
        // returned by getAll.
        Collections.sort(items, (a, b) -> Long.compare((Long) a.get("fireAtMs"), (Long) b.get("fireAtMs")));
        // For example, five entries with a limit of 3 give the three earliest. A negative limit
        // makes subList throw.
        return items.subList(0, Math.min(limit, items.size()));
    }

    /**
     * Run once at app start: alarms do not outlive a reboot, so every stored entry is armed again.
     * One whose time has passed fires at once.
     */
    public static void start(Context context) throws JSONException {
        // Integer.MAX_VALUE returns every entry. Each one is stored again and gets its alarm
        // replaced.
        for (Map<String, Object> item : pendingNotifications(context, Integer.MAX_VALUE)) {
            scheduleNotification(context, (String) item.get("id"), (String) item.get("title"),
                (String) item.get("body"), (Long) item.get("fireAtMs"));
        }
    }

    public static void removeScheduled(Context context, String id) {
        store(context).edit().remove(id).apply();
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("agent_scheduled_notifications", Context.MODE_PRIVATE);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        String rawId = intent.getStringExtra("notification_id");
        if (rawId == null) {
            return;
        }
        String notificationId = StringsKt.take(rawId, 128);
        String rawTitle = intent.getStringExtra("notification_title");
        if (rawTitle == null) {
            return;
        }
        String title = StringsKt.take(rawTitle, 512);
        String rawBody = intent.getStringExtra("notification_body");
        if (rawBody == null) {
            return;
        }
        String body = StringsKt.take(rawBody, 8000);
        // Any failure to show is swallowed, so the entry is still removed.
        try {
            showNotification(context, notificationId, title, body);
        } catch (Throwable error) {
        }
        // Removing the entry after it fires stops start from arming it again.
        removeScheduled(context, notificationId);
    }
}
