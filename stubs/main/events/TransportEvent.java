// Stand-in for datatransport's TransportContext (its backend name).
package events;

public final class TransportEvent {
    public String name;
}
