// Stand-in for kotlin.text.StringsKt under its shrunk name.
package V2;

import kotlin.text.StringsKt;

public final class h_2 {
    /** contains(other, ignoreCase = false). */
    public static boolean g0(CharSequence text, CharSequence other) {
        return StringsKt.contains(text, other, false);
    }

    /** indexOf$default(char): mask 6 leaves ignoreCase at false. */
    public static int j0(CharSequence text, char c, int startIndex, int mask) {
        return StringsKt.indexOf(text, c, startIndex, false);
    }

    /** isBlank. */
    public static boolean l0(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    /** take(text, n), with the count first. */
    public static String t0(int n, String text) {
        return StringsKt.take(text, n);
    }

    /** trim. */
    public static CharSequence u0(CharSequence text) {
        return StringsKt.trim(text);
    }
}
