// Stand-in for the executor behind datatransport's WorkInitializer (its execute).
package taskexecimpl;

import queued.QueuedTask;
import taskexec.TaskExecutor;

public interface WorkTaskExecutor extends TaskExecutor {
    void submit(QueuedTask task);
}
