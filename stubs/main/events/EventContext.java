// Stand-in for datatransport's EventInternal.
package events;

public final class EventContext {
}
