// Stand-in for connect-client's HealthDataSdkServiceStubImpl (its context).
package app.bridge;

import android.content.Context;

public final class HealthDataService {
    public Context context;
}
