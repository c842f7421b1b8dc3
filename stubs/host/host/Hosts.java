// The host stand-ins that the start installs before MainActivity starts, and the script
// operations each of them plays (an operation "area.name" goes to that area's stand-in).
package host;

import android.app.Application;

import org.json.JSONObject;

final class Hosts {
    private Hosts() {
    }

    static void install(Application app) {
    }

    /** Runs one area operation of a script line; returns what it prints, or throws if unknown. */
    static Object run(Host host, String op, JSONObject line) throws Exception {
        throw new IllegalArgumentException("unknown host operation " + op);
    }
}
