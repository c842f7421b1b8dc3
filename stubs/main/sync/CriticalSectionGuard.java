// Stand-in for datatransport's SynchronizationGuard.
package sync;

public interface CriticalSectionGuard {
    Object runLocked(CriticalSection section);

    interface CriticalSection {
        Object execute();
    }
}
