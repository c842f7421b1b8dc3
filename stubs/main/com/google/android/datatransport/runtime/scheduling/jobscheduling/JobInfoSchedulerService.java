// Stand-in for datatransport's JobInfoSchedulerService, with a static int R8 left in the merged build.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.app.job.JobService;

public abstract class JobInfoSchedulerService extends JobService {
    public static int g;
}
