// Stand-in for Kotlin stdlib top-level functions merged under one shrunk name: CloseableKt,
// CollectionsKt.listOf and RangesKt.
package s3;

import java.io.Closeable;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.ranges.RangesKt;

public final class h_2 {
    /** closeFinally. */
    public static void f(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }

    /** coerceAtLeast. */
    public static float g(float value, float minimum) {
        return RangesKt.coerceAtLeast(value, minimum);
    }

    /** coerceIn. */
    public static int h(int value, int minimum, int maximum) {
        return RangesKt.coerceIn(value, minimum, maximum);
    }

    /** coerceIn. */
    public static long i(long value, long minimum, long maximum) {
        return RangesKt.coerceIn(value, minimum, maximum);
    }

    /** listOf. */
    public static <T> List<T> K(T[] elements) {
        return CollectionsKt.listOf(elements);
    }
}
