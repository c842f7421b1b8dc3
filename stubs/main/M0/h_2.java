// Compile-only stand-in for a merged comparator under its shrunk name (kind 12 orders voices for
// SequencesKt.sortedWith in TtsCallback, which nothing calls); its ordering is not known.
package M0;

import java.util.Comparator;

public final class h_2 implements Comparator {
    public h_2(int kind) {
    }

    @Override
    public int compare(Object first, Object second) {
        throw new UnsupportedOperationException();
    }
}
