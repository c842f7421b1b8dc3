// Stand-in for androidx.lifecycle's LifecycleRegistry.
package androidx.lifecycle;

public abstract class LifecycleRegistry extends Lifecycle {
    public abstract void handleLifecycleEvent(Lifecycle.Event event);
}
