// Stand-in for kotlin.ResultKt.createFailure: wraps the error as the failure value A2.e_2.
package M3;

import A2.e_2;

public final class b_2 {
    public static Object k(Throwable exception) {
        return new e_2(exception);
    }
}
