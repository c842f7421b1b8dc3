// Stand-in for connect-client's aggregation TimeRange.
package timerange;

public abstract class TimeRange {
}
