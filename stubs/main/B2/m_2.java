// Stand-in for kotlin.collections.ArraysKt under its shrunk name.
package B2;

import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;

public final class m_2 {
    /** joinToString$default: mask 30 leaves prefix, postfix, limit and truncated at their defaults. */
    public static String P0(byte[] bytes, CharSequence separator, Function1<? super Byte, ? extends CharSequence> transform, int mask) {
        return ArraysKt.joinToString(bytes, separator, "", "", -1, "...", transform);
    }

    /** filterNotNull. */
    public static <T> List<T> D0(T[] elements) {
        return ArraysKt.filterNotNull(elements);
    }
}
