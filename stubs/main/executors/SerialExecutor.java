// Stand-in for datatransport's SafeLoggingExecutor.
package executors;

import java.util.concurrent.Executor;

public abstract class SerialExecutor implements Executor {
}
