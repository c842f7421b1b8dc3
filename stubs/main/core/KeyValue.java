// Stand-in for kotlin.Pair under an invented name; collections.MapFactory turns it into the real Pair.
package core;

import kotlin.Pair;

public final class KeyValue {
    public final Pair pair;

    public KeyValue(String key, Object value) {
        pair = new Pair(key, value);
    }
}
