// Stand-in for connect-client's aggregation InstantTimeRange.
package timerange;

import java.time.Instant;

public final class InstantRange extends TimeRange {
    public Instant start;
    public Instant end;
}
