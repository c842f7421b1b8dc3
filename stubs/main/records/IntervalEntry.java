// Stand-in for connect-client's IntervalRecord.
package records;

import java.time.Instant;
import java.time.ZoneOffset;

public interface IntervalEntry {
    Instant getStartTime();

    Instant getEndTime();

    ZoneOffset getStartZoneOffset();

    ZoneOffset getEndZoneOffset();
}
