// Stand-in for datatransport's WorkScheduler.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import transport.TransportTarget;

public interface WorkScheduler {
    void schedule(TransportTarget transportContext, int attemptNumber, boolean force);
}
