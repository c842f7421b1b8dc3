// Stand-in for datatransport's EventInternal.
package events;

public abstract class EventContext {
}
