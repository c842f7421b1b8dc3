// Stand-in for androidx.core's ActivityRecreator (its reflective statics).
package recreation;

import android.os.Handler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Fields stay null; nothing resolves them reflectively.
 */
public final class ActivityRecreator {
    public static Handler mainHandler;
    public static Method relaunchMethod;
    public static Method performStopMethod;
    public static Method performStopFallbackMethod;
    public static Field tokenField;
    public static Field mainThreadField;
}
