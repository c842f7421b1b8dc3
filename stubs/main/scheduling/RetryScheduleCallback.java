// Stand-in for datatransport's Uploader lambda that reschedules the next attempt.
package scheduling;

import sync.CriticalSectionGuard;
import transport.TransportTarget;

public final class RetryScheduleCallback implements CriticalSectionGuard.CriticalSection {
    public RetryScheduleCallback(UploadRunner runner, TransportTarget transportContext, int attemptNumber) {
    }

    @Override
    public Object execute() {
        throw new UnsupportedOperationException();
    }
}
