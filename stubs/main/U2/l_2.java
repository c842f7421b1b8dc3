// Stand-in for kotlin.sequences.SequencesKt under its shrunk name.
package U2;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public final class l_2 {
    /** map. */
    public static c_2 b0(Sequence source, Function1 transform) {
        return new c_2(SequencesKt.map(source, transform));
    }

    /** take. */
    public static Sequence d0(Sequence source, int n) {
        return SequencesKt.take(source, n);
    }

    /** toList. */
    public static List e0(Sequence source) {
        return SequencesKt.toList(source);
    }
}
