// Stand-in for datatransport's TransportScheduleCallback.
package scheduling;

public interface SchedulerHint {
}
