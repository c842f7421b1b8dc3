// Stand-in for androidx.core's ResourcesCompat.FontCallback.
package widget;

import android.graphics.Typeface;

/**
 * Declares only one abstract callback, which receives a ready Typeface.
 */
public abstract class ReadStepsDailyContinuation {
    public abstract void onTypefaceReady(Typeface typeface);
}
