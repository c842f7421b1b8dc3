// Stand-in for the TextView that androidx.core's TextViewCompat.Api28Impl.getTextMetricsParams reads.
package widget;

import android.text.PrecomputedText;

public interface TextMetricsProvider {
    PrecomputedText.Params getTextMetricsParams();
}
