// Stand-in for kotlin.collections.CollectionsKt under its shrunk name.
package B2;

import java.util.Comparator;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class n_2 {
    /** asSequence. */
    public static <T> l_2<T> j0(Iterable<? extends T> iterable) {
        kotlin.sequences.Sequence<T> sequence = CollectionsKt.asSequence(iterable);
        return sequence::iterator;
    }

    /** firstOrNull. */
    public static <T> T o0(List<? extends T> list) {
        return CollectionsKt.firstOrNull(list);
    }

    /** singleOrNull. */
    public static <T> T t0(List<? extends T> list) {
        return CollectionsKt.singleOrNull(list);
    }

    /** sortedWith. */
    public static <T> List<T> u0(Iterable<? extends T> iterable, Comparator<? super T> comparator) {
        return CollectionsKt.sortedWith(iterable, comparator);
    }

    /** take. */
    public static <T> List<T> v0(Iterable<? extends T> iterable, int n) {
        return CollectionsKt.take(iterable, n);
    }

    /** toList. */
    public static <T> List<T> x0(Iterable<? extends T> iterable) {
        return CollectionsKt.toList(iterable);
    }
}
