// Stand-in for kotlin.Result.exceptionOrNull-impl, which Java cannot call by name.
package A2;

public final class f_2 {
    public static Throwable a(Object result) {
        return result instanceof e_2 ? ((e_2) result).exception : null;
    }
}
