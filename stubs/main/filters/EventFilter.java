// Stand-in for the filter type of an unidentified library fragment.
package filters;

public final class EventFilter {
}
