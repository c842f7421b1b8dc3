// Compile-only stand-in for connect-client's HealthConnectClient, used as a field type only.
package healthclient;

import androidx.health.connect.client.HealthConnectClient;

public interface HealthConnectClientApi extends HealthConnectClient {
}
