// Stand-in for connect-client's HealthConnectClient.Companion: a = getOrCreate(context),
// b = the Health Connect settings action.
package X;

import android.content.Context;

import androidx.health.connect.client.HealthConnectClient;

public final class a_2 {
    public static final String b = HealthConnectClient.Companion.getHealthConnectSettingsAction();

    public static HealthConnectClient a(HealthConnectClient.Companion companion, Context context) {
        return companion.getOrCreate(context);
    }
}
