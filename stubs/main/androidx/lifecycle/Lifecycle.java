// Stand-in for androidx.lifecycle's Lifecycle (lifecycle-common is not on the class path).
package androidx.lifecycle;

public abstract class Lifecycle {
    public abstract void addObserver(LifecycleObserver observer);

    public enum Event {
        ON_PAUSE,
        ON_STOP
    }
}
