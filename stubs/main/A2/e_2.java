// Stand-in for kotlin.Result.Failure (final in the stdlib): the failure value M3.b_2.k builds.
package A2;

import java.io.Serializable;

public final class e_2 implements Serializable {
    public final Throwable exception;

    public e_2(Throwable exception) {
        this.exception = exception;
    }
}
