// Stand-in for kotlin.collections.EmptySet.INSTANCE under its shrunk name.
package B2;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class v_2 {
    public static final Set g = SetsKt.emptySet();
}
