// Stand-in for R8's outlined string concatenation under an invented name: the prefix, then the number.
package tasks;

public final class StringHelpers {
    public static String concat(int value, String prefix) {
        return prefix + value;
    }
}
