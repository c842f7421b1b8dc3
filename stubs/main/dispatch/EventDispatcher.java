// Stand-in for datatransport's DefaultScheduler.
package dispatch;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

import backend.TransportBackend;

public final class EventDispatcher {
    public static Logger logger;
    public Map<String, TransportBackend> backends;
    public Executor executor;
}
