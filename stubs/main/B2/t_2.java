// Stand-in for kotlin.collections.EmptyList.INSTANCE under its shrunk name.
package B2;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class t_2 {
    public static final List g = CollectionsKt.emptyList();
}
