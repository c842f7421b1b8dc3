/*
 * Static helpers that call framework methods found only on newer Android versions, so callers can
 * keep those calls out of their own code. They also convert three kinds of numeric record values
 * to double and compare instants with either instant-based or local-date-time ranges. Local ranges
 * are turned into instants by toInstant, with a given zone offset or the system default zone.
 * overlapFraction uses this to find what share of an entry's time span falls inside a range.
 */
package app.compat;

import kotlin.jvm.internal.Intrinsics;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Icon;
import android.view.MenuItem;
import android.view.ViewConfiguration;

import kotlin.NoWhenBranchMatchedException;

import timerange.InstantRange;
import timerange.LocalDateTimeRange;
import timerange.TimeRange;

import items.ItemMapper;

import io.flutter.plugins.urllauncher.WebViewActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;

import records.ConstantValue;
import records.IntervalEntry;
import records.LazyValue;
import records.PlainValue;

/**
 * Static wrappers around framework calls that need newer Android APIs, plus
 * helpers for comparing instants against time ranges.
 */
public abstract class ApiCompat {
    /**
     * Uses the constructor that takes a notification channel id.
     */
    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static Icon createAdaptiveBitmapIcon(Bitmap bitmap) {
        return Icon.createWithAdaptiveBitmap(bitmap);
    }

    public static float getScaledHorizontalScrollFactor(ViewConfiguration configuration) {
        return configuration.getScaledHorizontalScrollFactor();
    }

    public static float getScaledVerticalScrollFactor(ViewConfiguration configuration) {
        return configuration.getScaledVerticalScrollFactor();
    }

    /**
     * Reads a constant value directly, calls a lazy value's supplier each time, and reads a plain
     * value's field; any other kind throws IllegalStateException.
     */
    public static double toDouble(Object value) {
        Intrinsics.checkNotNullParameter(value, "<this>");
        if (value instanceof ConstantValue) {
            return ((ConstantValue) value).value;
        }
        if (value instanceof LazyValue) {
            return ((LazyValue) value).supplier.get();
        }
        if (!(value instanceof PlainValue)) {
            throw new IllegalStateException("Unsupported type for value: " + value);
        }
        return ((PlainValue) value).value;
    }

    /** Whether the instant lies in the range, start inclusive and end exclusive. */
    public static final boolean isInRange(Instant instant, TimeRange range, ZoneOffset offset) {
        Intrinsics.checkNotNullParameter(instant, "<this>");
        // Range bounds are instants and are compared as they are; for a local-date-time range both
        // bounds are first converted with the same offset.
        if (range instanceof InstantRange) {
            InstantRange instantRange = (InstantRange) range;
            if (instant.isBefore(instantRange.start) || !instant.isBefore(instantRange.end)) {
                return false;
            }
        } else {
            if (!(range instanceof LocalDateTimeRange)) {
                // Only the two range kinds are handled; any other TimeRange throws.
                throw new NoWhenBranchMatchedException();
            }
            LocalDateTimeRange localRange = (LocalDateTimeRange) range;
            if (instant.isBefore(toInstant(localRange.start, offset)) || !instant.isBefore(toInstant(localRange.end, offset))) {
                return false;
            }
        }
        return true;
    }

    public static boolean moveFile(File source, File destination) {
        try {
            // REPLACE_EXISTING overwrites a file already at the destination.
            Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    public static Intent registerReceiver(WebViewActivity activity, ItemMapper receiver, IntentFilter filter) {
        // Flags 0 registers the receiver without an export flag, with no permission and no
        // handler.
        return activity.registerReceiver(receiver, filter, null, null, 0);
    }

    public static Intent registerReceiverExported(WebViewActivity activity, ItemMapper receiver, IntentFilter filter) {
        // Flag 2 is Context.RECEIVER_EXPORTED, so other apps may send broadcasts to this receiver.
        return activity.registerReceiver(receiver, filter, null, null, 2);
    }

    public static void setAlphabeticShortcut(MenuItem item, char shortcut, int modifiers) {
        item.setAlphabeticShortcut(shortcut, modifiers);
    }

    public static void clearBadgeIconType(Notification.Builder builder) {
        // Badge type 0 is BADGE_ICON_NONE.
        builder.setBadgeIconType(0);
    }

    public static void setContentDescription(MenuItem item, CharSequence description) {
        item.setContentDescription(description);
    }

    public static void clearGroupAlertBehavior(Notification.Builder builder) {
        // Behavior 0 is GROUP_ALERT_ALL.
        builder.setGroupAlertBehavior(0);
    }

    public static void setIconTintList(MenuItem item, ColorStateList tint) {
        item.setIconTintList(tint);
    }

    public static void setIconTintMode(MenuItem item, PorterDuff.Mode mode) {
        item.setIconTintMode(mode);
    }

    public static void setNumericShortcut(MenuItem item, char shortcut, int modifiers) {
        item.setNumericShortcut(shortcut, modifiers);
    }

    public static void clearSettingsText(Notification.Builder builder) {
        builder.setSettingsText(null);
    }

    public static void clearShortcutId(Notification.Builder builder) {
        builder.setShortcutId(null);
    }

    public static void clearTimeoutAfter(Notification.Builder builder) {
        // A timeout of 0 sets no timeout on the notification.
        builder.setTimeoutAfter(0L);
    }

    public static void setTooltipText(MenuItem item, CharSequence text) {
        item.setTooltipText(text);
    }

    /** Share of the entry's duration that falls inside the range, never below zero. */
    public static double overlapFraction(IntervalEntry entry, TimeRange range) {
        boolean isInstantRange = range instanceof InstantRange;
        Instant rangeStart;
        if (isInstantRange) {
            rangeStart = ((InstantRange) range).start;
        } else {
            if (!(range instanceof LocalDateTimeRange)) {
                throw new NoWhenBranchMatchedException();
            }
            // A local range start is converted with the entry's start offset, and the end below
            // with the entry's end offset.
            rangeStart = toInstant(((LocalDateTimeRange) range).start, entry.getStartZoneOffset());
        }
        Instant rangeEnd;
        if (isInstantRange) {
            rangeEnd = ((InstantRange) range).end;
        } else {
            if (!(range instanceof LocalDateTimeRange)) {
                throw new NoWhenBranchMatchedException();
            }
            rangeEnd = toInstant(((LocalDateTimeRange) range).end, entry.getEndZoneOffset());
        }
        Instant entryEnd = entry.getEndTime();
        Intrinsics.checkNotNullParameter(entryEnd, "a");
        // The overlap ends at the earlier of the entry end and range end, and starts at the later
        // of the entry start and range start.
        if (entryEnd.compareTo(rangeEnd) <= 0) {
            rangeEnd = entryEnd;
        }
        Instant entryStart = entry.getStartTime();
        Intrinsics.checkNotNullParameter(entryStart, "a");
        Duration overlap = Duration.between(entryStart.compareTo(rangeStart) >= 0 ? entryStart : rangeStart, rangeEnd);
        Intrinsics.checkNotNullExpressionValue(overlap, "between(...)");
        Instant end = entry.getEndTime();
        Instant start = entry.getStartTime();
        Intrinsics.checkNotNullParameter(end, "<this>");
        Intrinsics.checkNotNullParameter(start, "other");
        Duration total = Duration.between(start, end);
        Intrinsics.checkNotNullExpressionValue(total, "between(...)");
        // Example: entry 10:00–12:00 and range 11:00–13:00 give an overlap of 11:00–12:00, so
        // 3,600,000 / 7,200,000 = 0.5. An entry wholly outside the range gives a negative
        // duration, which is clamped to 0. A zero-length entry divides by 0 in double arithmetic,
        // giving infinity, NaN or negative infinity, and only the last is clamped to 0.
        return Math.max(0.0, (double) overlap.toMillis() / total.toMillis());
    }

    /** Converts using the given offset, or the system default zone when it is null. */
    public static final Instant toInstant(LocalDateTime time, ZoneOffset offset) {
        // With an offset the zone is fixed, so the result does not depend on the device's zone.
        Instant instant = time.atZone(offset == null ? ZoneId.systemDefault() : offset).toInstant();
        Intrinsics.checkNotNullExpressionValue(instant, "toInstant(...)");
        return instant;
    }
}
