// Stand-in for connect-client's HealthConnectClient interface, of which only the Companion field
// is reached under this name; the client itself is typed HealthConnectClient.
package X;

import androidx.health.connect.client.HealthConnectClient;

public final class b_2 {
    public static final HealthConnectClient.Companion a_4 = HealthConnectClient.Companion;
}
