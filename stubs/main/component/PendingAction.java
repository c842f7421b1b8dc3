// Stand-in for androidx.activity's ComponentActivity.ReportFullyDrawnExecutorImpl (its pending Runnable).
package component;

public final class PendingAction {
    public Runnable action;
}
