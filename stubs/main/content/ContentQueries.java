// Stand-in for datatransport's WorkInitializer (its executor).
package content;

import taskexec.TaskExecutor;

public final class ContentQueries {
    public TaskExecutor executor;
}
