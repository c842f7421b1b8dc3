// Stand-in for kotlin.text.StringsKt.startsWith under its shrunk name.
package V2;

import kotlin.text.StringsKt;

public final class o_2 {
    public static boolean c0(String text, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(text, prefix, ignoreCase);
    }
}
