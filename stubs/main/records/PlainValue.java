// Stand-in for one value kind read by connect-client's AggregatorUtils.getValue.
package records;

public final class PlainValue {
    public double value;
}
