/*
 * Turns a ResolveInfo from the package manager into a description of the activity, chosen by kind.
 * Kind 0 returns a map of the package name, the loaded label and the activity class name. Any
 * other kind returns a Triple of the package name, the trimmed label and that label lowercased.
 */
package app.aldavia;

import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.util.Locale;
import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class VoiceInfoMapper implements Function1 {
    public final int kind;
    public final AldaVia bridge;

    public VoiceInfoMapper(AldaVia bridge, int kind) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public final Object invoke(Object p1) {
        switch (kind) {
            case 0: {
        ResolveInfo resolveInfo = (ResolveInfo) p1;
        String label = resolveInfo.loadLabel(bridge.activity.getPackageManager()).toString();
        ActivityInfo activityInfo = resolveInfo.activityInfo;
        return MapsKt.mapOf(new Pair("packageName", activityInfo.packageName), new Pair("name", label), new Pair("activity", activityInfo.name));
            }
            default: {
        ResolveInfo resolveInfo2 = (ResolveInfo) p1;
        // The label is trimmed before it is lowercased, so " Notes " yields "Notes" and "notes".
        String readableLabel = StringsKt.trim(resolveInfo2.loadLabel(bridge.activity.getPackageManager()).toString()).toString();
        String packageName = resolveInfo2.activityInfo.packageName;
        // Lowercasing uses the device's default locale, so the third value can vary by locale, as
        // with the dotless i in Turkish.
        Locale locale = Locale.getDefault();
        String lowerCase = readableLabel.toLowerCase(locale);
        return new Triple(packageName, readableLabel, lowerCase);
            }
        }
    }
}
