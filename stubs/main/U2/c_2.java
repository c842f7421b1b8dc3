// Stand-in for kotlin.sequences.TransformingSequence (map) merged with DistinctSequence (kind 0)
// under its shrunk name.
package U2;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public final class c_2 implements Sequence {
    private final Sequence sequence;

    c_2(Sequence sequence) {
        this.sequence = sequence;
    }

    public c_2(Sequence source, Function1 keySelector, int kind) {
        this(SequencesKt.distinctBy(source, keySelector));
    }

    @Override
    public Iterator iterator() {
        return sequence.iterator();
    }
}
