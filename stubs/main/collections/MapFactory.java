// Stand-in for kotlin.collections.MapsKt.mapOf under an invented name; core.KeyValue entries become kotlin.Pair.
package collections;

import java.util.Map;

import core.KeyValue;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class MapFactory {
    public static <K, V> Map<K, V> mapOf(KeyValue... entries) {
        Pair[] pairs = new Pair[entries.length];
        for (int index = 0; index < entries.length; index++) {
            pairs[index] = entries[index].pair;
        }
        return MapsKt.mapOf(pairs);
    }

    public static <K, V> Map<K, V> mapOfSingle(KeyValue entry) {
        return MapsKt.mapOf(entry.pair);
    }
}
