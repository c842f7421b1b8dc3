// Stand-in for connectivity_plus's Connectivity.getCapabilitiesList.
package netutil;

import android.net.NetworkCapabilities;

import java.util.List;

/**
 * Throws instead of listing types.
 */
public final class NetworkTypes {
    public static List<String> fromCapabilities(NetworkCapabilities capabilities) {
        throw new UnsupportedOperationException();
    }
}
