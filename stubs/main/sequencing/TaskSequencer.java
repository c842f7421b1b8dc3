// Stand-in for an unidentified library serial executor (its scheduleNext).
package sequencing;

public abstract class TaskSequencer {
    public abstract void scheduleNext();
}
