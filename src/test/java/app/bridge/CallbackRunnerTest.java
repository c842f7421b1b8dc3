/*
 * Checks that CallbackRunner, run with 2 on a container and a child removed during a view
 * transition, leaves the child without a parent.
 */
package app.bridge;

import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallbackRunnerTest {
    @Test
    public void endingAViewTransitionDetachesTheRemovedView() {
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        View child = new View(container.getContext());
        container.addView(child);
        // Until endViewTransition, startViewTransition keeps the removed child attached, so its
        // parent is still set before the runner runs.
        container.startViewTransition(child);
        container.removeView(child);
        new CallbackRunner(2, container, child).run();
        assertNull(child.getParent());
    }
}
