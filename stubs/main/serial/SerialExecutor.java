// Stand-in for Flutter's DartMessenger.SerialTaskQueue.
package serial;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fields only, unlike Flutter's queue, which also runs its tasks.
 */
public final class SerialExecutor {
    public Executor executor;
    public ConcurrentLinkedQueue queue;
    public AtomicBoolean running;
}
