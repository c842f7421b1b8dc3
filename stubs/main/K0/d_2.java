// Stand-in for R8's outlined string concatenation under its shrunk name.
package K0;

public final class d_2 {
    public static String n(String prefix, long value) {
        return prefix + value;
    }

    public static String o(String prefix, String separator, int first, int second) {
        return prefix + first + separator + second;
    }
}
