// Stand-in for androidx.lifecycle's LifecycleOwner as an unidentified library fragment uses it.
package component;

import androidx.lifecycle.Lifecycle;

public interface LifecycleComponent {
    Lifecycle getLifecycle();
}
