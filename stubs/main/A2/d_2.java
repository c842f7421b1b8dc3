// Stand-in for kotlin.Pair under its shrunk name; B2.w_2 turns it into the real Pair when a map is built.
package A2;

import kotlin.Pair;

public final class d_2 {
    public final Pair pair;

    public d_2(Object first, Object second) {
        pair = new Pair(first, second);
    }
}
