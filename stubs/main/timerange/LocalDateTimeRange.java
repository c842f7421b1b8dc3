// Stand-in for connect-client's aggregation LocalTimeRange.
package timerange;

import java.time.LocalDateTime;

public final class LocalDateTimeRange extends TimeRange {
    public LocalDateTime start;
    public LocalDateTime end;
}
