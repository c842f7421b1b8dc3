// Stand-in for datatransport's Uploader.
package scheduling;

import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;

import storage.EventQueue;
import sync.CriticalSectionGuard;
import transport.TransportTarget;

/**
 * upload is abstract; the library's Uploader implements it.
 */
public abstract class UploadRunner {
    public CriticalSectionGuard guard;
    public EventQueue eventStore;
    public Context context;
    public WorkScheduler rescheduler;

    public abstract void upload(TransportTarget transportContext, int attemptNumber);
}
