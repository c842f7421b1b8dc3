// Stand-in for datatransport's TransportContext.
package transport;

public abstract class TransportTarget {
}
