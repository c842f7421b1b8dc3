// Stand-in for kotlin.collections.MapsKt under its shrunk name; A2.d_2 entries become kotlin.Pair.
package B2;

import java.util.Map;

import A2.d_2;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class w_2 {
    /** getValue: throws NoSuchElementException for a missing key. */
    public static <K, V> V h0(Map<K, ? extends V> map, K key) {
        return MapsKt.getValue(map, key);
    }

    /** mapOf(pair). */
    public static <K, V> Map<K, V> k0(d_2 pair) {
        return MapsKt.mapOf(pair.pair);
    }

    /** mapOf(vararg pairs). */
    public static <K, V> Map<K, V> l0(d_2... pairs) {
        Pair[] entries = new Pair[pairs.length];
        for (int index = 0; index < pairs.length; index++) {
            entries[index] = pairs[index].pair;
        }
        return MapsKt.mapOf(entries);
    }

    public static <K, V> Map<K, V> l0(Pair<? extends K, ? extends V>... pairs) {
        return MapsKt.mapOf(pairs);
    }
}
