// Stand-in for the executor type datatransport's WorkInitializer holds.
package taskexec;

public interface TaskExecutor {
}
