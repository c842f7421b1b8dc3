// Stand-in for datatransport's TransportBackend.decorate.
package encoding;

import events.EventContext;

public interface BackendEncoder {
    EventContext encode(EventContext event);
}
