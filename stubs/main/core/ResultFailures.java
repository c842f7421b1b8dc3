// Stand-in for kotlin.Result.exceptionOrNull-impl under an invented name (the same as A2.f_2.a).
package core;

public final class ResultFailures {
    public static Throwable failureOf(Object result) {
        return A2.f_2.a(result);
    }
}
