// Host stand-ins for the bridge jobs (see README): a device with arm64-v8a whose nativeLibraryDir
// holds the runtime stand-in (stubs/host/bridge/libproot.so, for proot running the node bridge) and
// a proot loader; "bridge.runtime" shows the runtime process and the files under files/AldaVia.
package host;

import android.app.Application;

import app.aldavia.AndroidAldaVia;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.stream.Stream;

final class BridgeHost {
    private BridgeHost() {
    }

    static void install(Application app) {
        // Only arm64-v8a is reported as a supported ABI, whatever ABI the JVM actually runs on.
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        File lib = new File(app.getFilesDir().getParentFile(), "lib");
        lib.mkdirs();
        File proot = new File(lib, "libproot.so");
        File loader = new File(lib, "libproot_loader.so");
        try {
            Files.copy(new File("stubs/host/bridge/libproot.so").toPath(), proot.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The loader is an empty file, and an existing one is kept as it is, so here it only
            // has to exist and be executable.
            loader.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        proot.setExecutable(true);
        loader.setExecutable(true);
        app.getApplicationInfo().nativeLibraryDir = lib.getAbsolutePath();
    }

    static Object run(Host host, String op, JSONObject line) throws Exception {
        if (!op.equals("bridge.runtime")) {
            throw new IllegalArgumentException("unknown host operation " + op);
        }
        AndroidAldaVia bridge = AndroidAldaVia.instance;
        Process process = bridge == null ? null : bridge.process;
        JSONObject out = new JSONObject().put("alive", process != null && process.isAlive());
        if (process != null) {
            out.put("pid", process.pid());
        }
        Path base = new File(host.activity.getFilesDir(), "AldaVia").toPath();
        JSONObject files = new JSONObject();
        if (Files.isDirectory(base)) {
            try (Stream<Path> walk = Files.walk(base)) {
                for (Iterator<Path> it = walk.filter(Files::isRegularFile).sorted().iterator(); it.hasNext(); ) {
                    Path file = it.next();
                    files.put(base.relativize(file).toString(), new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim());
                }
            }
        }
        return out.put("files", files);
    }
}
