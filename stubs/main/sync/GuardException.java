// Stand-in for datatransport's SynchronizationException.
package sync;

public final class GuardException extends RuntimeException {
}
