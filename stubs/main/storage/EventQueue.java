// Stand-in for datatransport's EventStore.
package storage;

public interface EventQueue {
}
