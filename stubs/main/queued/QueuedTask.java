// Stand-in for datatransport's WorkInitializer.ensureContextsScheduled lambda.
package queued;

import content.ContentQueries;

public final class QueuedTask {
    public QueuedTask(int kind, ContentQueries queries) {
    }
}
