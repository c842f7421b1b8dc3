/*
 * Static one-line wrappers around framework methods that exist only on newer Android versions,
 * covering digit symbols, package versions, the main executor, icon details, display cutout
 * insets, view configuration, text metrics and notification actions. Each passes its arguments
 * straight through. The Icon helpers take Object and cast it themselves, so a non-Icon argument
 * throws ClassCastException.
 */
package app.compat;

import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Icon;
import android.icu.text.DecimalFormatSymbols;
import android.net.Uri;
import android.text.PrecomputedText;
import android.view.DisplayCutout;
import android.view.ViewConfiguration;
import android.widget.TextView;

import java.util.concurrent.Executor;

import widget.TextMetricsProvider;

/**
 * Static wrappers around framework calls that need newer Android APIs.
 */
public abstract class SystemApiCompat {
    public static String[] getDigitStrings(DecimalFormatSymbols symbols) {
        return symbols.getDigitStrings();
    }

    public static long getLongVersionCode(PackageInfo packageInfo) {
        // The long version code combines the major version with the ordinary version code.
        return packageInfo.getLongVersionCode();
    }

    public static Executor getMainExecutor(Context context) {
        // Returns an executor that runs tasks on the context's main thread.
        return context.getMainExecutor();
    }

    /**
     * Meaningful only for resource-based icons; other icon types do not carry a resource id.
     */
    public static int getIconResId(Object icon) {
        return ((Icon) icon).getResId();
    }

    public static String getIconResPackage(Object icon) {
        return ((Icon) icon).getResPackage();
    }

    public static int getSafeInsetBottom(DisplayCutout cutout) {
        return cutout.getSafeInsetBottom();
    }

    public static int getSafeInsetLeft(DisplayCutout cutout) {
        return cutout.getSafeInsetLeft();
    }

    public static int getSafeInsetRight(DisplayCutout cutout) {
        return cutout.getSafeInsetRight();
    }

    public static int getSafeInsetTop(DisplayCutout cutout) {
        return cutout.getSafeInsetTop();
    }

    public static int getScaledHoverSlop(ViewConfiguration configuration) {
        return configuration.getScaledHoverSlop();
    }

    public static PrecomputedText.Params getTextMetricsParams(TextMetricsProvider view) {
        return view.getTextMetricsParams();
    }

    public static int getIconType(Object icon) {
        return ((Icon) icon).getType();
    }

    public static Uri getIconUri(Object icon) {
        return ((Icon) icon).getUri();
    }

    public static void setFirstBaselineToTopHeight(TextView view, int height) {
        view.setFirstBaselineToTopHeight(height);
    }

    public static void clearSemanticAction(Notification.Action.Builder builder) {
        // Action 0 is SEMANTIC_ACTION_NONE.
        builder.setSemanticAction(0);
    }

    public static boolean shouldShowMenuShortcutsWhenKeyboardPresent(ViewConfiguration configuration) {
        // Reports whether menu shortcuts should be shown while a hardware keyboard is present.
        return configuration.shouldShowMenuShortcutsWhenKeyboardPresent();
    }
}
