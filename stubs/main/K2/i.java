// Stand-in for the kotlin.sequences stage under its shrunk name that orders a sequence with a
// comparator (Sequence.sortedWith); kind 2 is the only kind the code builds.
package K2;

import java.util.Comparator;
import java.util.Iterator;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public final class i implements Sequence {
    private final Sequence sorted;

    public i(int kind, Sequence source, Comparator comparator) {
        sorted = SequencesKt.sortedWith(source, comparator);
    }

    @Override
    public Iterator iterator() {
        return sorted.iterator();
    }
}
