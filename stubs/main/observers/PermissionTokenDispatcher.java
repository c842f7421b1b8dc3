// Stand-in for the LifecycleObserver of an unidentified lifecycle library fragment.
package observers;

import androidx.lifecycle.LifecycleObserver;

import component.LifecycleComponent;
import component.ObserverTarget;

public final class PermissionTokenDispatcher implements LifecycleObserver {
    public PermissionTokenDispatcher(int kind, ObserverTarget observer, LifecycleComponent owner) {
    }
}
