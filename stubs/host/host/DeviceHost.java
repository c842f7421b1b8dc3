// Host stand-ins for the device jobs (see README): installed by the start, driven by "device.*" script lines.
package host;

import android.app.Application;

import org.json.JSONObject;

final class DeviceHost {
    private DeviceHost() {
    }

    static void install(Application app) {
    }

    static Object run(Host host, String op, JSONObject line) throws Exception {
        throw new IllegalArgumentException("unknown host operation " + op);
    }
}
