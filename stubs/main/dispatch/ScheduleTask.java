// Stand-in for datatransport's DefaultScheduler persist-and-schedule critical section (R8-merged Runnable).
package dispatch;

import events.EventContext;
import events.TransportEvent;

public final class ScheduleTask implements Runnable {
    public ScheduleTask(int kind, EventDispatcher dispatcher, TransportEvent transportEvent, EventContext event) {
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException();
    }
}
