// Stand-in for datatransport's TransportContext.
package transport;

public final class TransportTarget {
}
