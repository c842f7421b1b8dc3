// The host stand-ins that the start installs before MainActivity starts, and the script
// operations each of them plays (an operation "area.name" goes to that area's stand-in).
package host;

import android.app.Application;

import org.json.JSONObject;

final class Hosts {
    private Hosts() {
    }

    static void install(Application app) {
        ContentHost.install(app);
        DeviceHost.install(app);
        BridgeHost.install(app);
        BleHost.install(app);
        HealthHost.install(app);
    }

    /** Runs one area operation of a script line; returns what it prints, or throws if unknown. */
    static Object run(Host host, String op, JSONObject line) throws Exception {
        switch (op.substring(0, Math.max(op.indexOf('.'), 0))) {
            case "content":
                return ContentHost.run(host, op, line);
            case "device":
                return DeviceHost.run(host, op, line);
            case "bridge":
                return BridgeHost.run(host, op, line);
            case "ble":
                return BleHost.run(host, op, line);
            case "health":
                return HealthHost.run(host, op, line);
            default:
                throw new IllegalArgumentException("unknown host operation " + op);
        }
    }
}
