// Stand-in for connect-client's HealthDataSdkServiceStubImpl (its context).
package app.bridge;

import android.content.Context;

public final class SdkService {
    public Context context;
}
