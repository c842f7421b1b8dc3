// Stands in for the device's location service on top of Robolectric's shadow: like a device, it refuses
// a location request for a provider that the device lacks (one taken away with removeProvider).
package host;

import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

@Implements(LocationManager.class)
public class ShadowDeviceLocationManager extends ShadowLocationManager {
    @Implementation(minSdk = Build.VERSION_CODES.R)
    @Override
    protected void getCurrentLocation(String provider, CancellationSignal signal, Executor executor, Consumer<Location> consumer) {
        if (!hasProvider(provider)) {
            throw new IllegalArgumentException("provider \"" + provider + "\" does not exist");
        }
        super.getCurrentLocation(provider, signal, executor, consumer);
    }
}
