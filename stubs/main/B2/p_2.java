// Stand-in for kotlin.collections.CollectionsKt.collectionSizeOrDefault(iterable, 10) under its shrunk name.
package B2;

import kotlin.collections.CollectionsKt;

public final class p_2 {
    public static int f0(Iterable<?> iterable) {
        return CollectionsKt.collectionSizeOrDefault(iterable, 10);
    }
}
