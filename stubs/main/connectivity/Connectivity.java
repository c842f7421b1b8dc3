// Stand-in for connectivity_plus's Connectivity (its ConnectivityManager).
package connectivity;

import android.net.ConnectivityManager;

public final class Connectivity {
    public ConnectivityManager manager;
}
