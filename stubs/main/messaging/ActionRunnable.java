// Stand-in for androidx.core's ActivityRecreator posted lambdas (R8-merged Runnable).
package messaging;

public final class ActionRunnable implements Runnable {
    public ActionRunnable(int kind, Object first, Object second) {
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException();
    }
}
