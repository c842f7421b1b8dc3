// Stand-in for connectivity_plus's ConnectivityBroadcastReceiver.
package connectivity;

import plugincalls.EventEmitter;

public final class ConnectivityReceiver {
    public EventEmitter events;
    public Connectivity connectivity;
}
