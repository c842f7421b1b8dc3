// Stand-in for kotlin.jvm.functions.Function1 under its shrunk name: g(x) is invoke(x).
package M2;

import kotlin.jvm.functions.Function1;

public interface l_2 extends Function1<Object, Object> {
    Object g(Object p1);

    @Override
    default Object invoke(Object p1) {
        return g(p1);
    }
}
