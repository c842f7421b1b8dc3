// Stand-in for an unidentified library fragment's event-type predicate.
package eventreader;

import java.util.function.Predicate;

import filters.EventFilter;

public final class EventTypeMatcher implements Predicate<String> {
    public EventTypeMatcher(EventFilter filter) {
    }

    @Override
    public boolean test(String eventType) {
        throw new UnsupportedOperationException();
    }
}
