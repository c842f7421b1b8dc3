/*
 * Tests a value against a fixed operand in one of three ways chosen by kind: exact string
 * equality, case-insensitive string equality, or whether any event type of an event reader matches
 * an event filter.
 */
package app.bridge;

import eventreader.EventReader;
import eventreader.EventTypeMatcher;

import filters.EventFilter;

import java.util.function.Predicate;
import java.util.stream.Stream;

public final class MatchPredicate implements Predicate {
    public final int kind;
    public final Object operand;

    public MatchPredicate(int kind, Object operand) {
        this.kind = kind;
        this.operand = operand;
    }

    @Override
    public final boolean test(Object obj) {
        switch (this.kind) {
            case 0:
                String other = (String) obj;
                // The operand is the receiver here and in kind 1, so a null argument gives false
                // rather than an exception.
                return ((String) this.operand).equals(other);
            case 1:
                String other2 = (String) obj;
                return ((String) this.operand).equalsIgnoreCase(other2);
            default:
                EventFilter element = (EventFilter) this.operand;
                EventReader reader = (EventReader) obj;
                String[] eventTypes = (String[]) reader.eventTypes.clone();
                return Stream.of(eventTypes).anyMatch(new EventTypeMatcher(element));
        }
    }
}
