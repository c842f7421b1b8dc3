// Stand-in for androidx.core's TraceCompat section-label helper.
package text;

public final class TextUtil {
    public static String traceLabel(String label) {
        throw new UnsupportedOperationException();
    }
}
