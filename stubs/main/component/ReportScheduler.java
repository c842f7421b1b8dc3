// Stand-in for an unidentified library fragment with a static dispatch function.
package component;

public final class ReportScheduler {
    public static void dispatch(ReportScheduler target) {
        throw new UnsupportedOperationException();
    }
}
