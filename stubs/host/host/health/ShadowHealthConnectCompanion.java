// Stands in for Health Connect's presence on the device: a Robolectric shadow of
// HealthConnectClient.Companion whose getSdkStatus and getOrCreate answer from FakeHealthConnect.
package host.health;

import android.content.Context;

import androidx.health.connect.client.HealthConnectClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "androidx.health.connect.client.HealthConnectClient$Companion", isInAndroidSdk = false)
public class ShadowHealthConnectCompanion {
    @Implementation
    protected int getSdkStatus(Context context, String providerPackageName) {
        return FakeHealthConnect.current.sdkStatus;
    }

    @Implementation
    protected HealthConnectClient getOrCreate(Context context, String providerPackageName) {
        if (FakeHealthConnect.current.sdkStatus != HealthConnectClient.SDK_AVAILABLE) {
            throw new IllegalStateException("Service not available");
        }
        return FakeHealthConnect.current;
    }
}
