// Stand-in for kotlin.ResultKt.createFailure under an invented name.
package results;

import kotlin.ResultKt;

public final class Results {
    public static Object failure(Throwable exception) {
        return ResultKt.createFailure(exception);
    }
}
