// Stand-in for kotlin.Unit under its shrunk name.
package A2;

import kotlin.Unit;

public final class j_2 {
    public static final Unit a = Unit.INSTANCE;
}
