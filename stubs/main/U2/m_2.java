// Stand-in for the merged kotlin.sequences lambdas under their shrunk name. Kind 7 is the identity
// key of Sequence.distinct(); the other kinds are not known and stay compile-only.
package U2;

import kotlin.jvm.functions.Function1;

public final class m_2 implements Function1 {
    private final int kind;

    public m_2(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object item) {
        if (kind == 7) {
            return item;
        }
        throw new UnsupportedOperationException();
    }
}
