// Stand-in for the kotlin.sequences.Sequence that CollectionsKt.asSequence returns (B2.n_2.j0).
package B2;

import kotlin.sequences.Sequence;

public interface l_2<T> extends Sequence<T> {
}
