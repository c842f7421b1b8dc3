// Stand-in for an unidentified library fragment with a list of event types.
package eventreader;

public final class EventReader {
    public String[] eventTypes;
}
