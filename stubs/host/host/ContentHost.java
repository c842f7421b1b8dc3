// Host stand-ins for the content jobs (see README): installed by the start, driven by "content.*" script lines.
package host;

import android.app.Application;

import org.json.JSONObject;

final class ContentHost {
    private ContentHost() {
    }

    static void install(Application app) {
    }

    static Object run(Host host, String op, JSONObject line) throws Exception {
        throw new IllegalArgumentException("unknown host operation " + op);
    }
}
