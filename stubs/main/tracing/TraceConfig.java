// Stand-in for androidx.core's TraceCompat (a static int R8 left behind).
package tracing;

public final class TraceConfig {
    public static int mode;
}
