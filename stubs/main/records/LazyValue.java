// Stand-in for one value kind read by connect-client's AggregatorUtils.getValue.
package records;

import java.util.function.Supplier;

public final class LazyValue {
    public Supplier<Double> supplier;
}
