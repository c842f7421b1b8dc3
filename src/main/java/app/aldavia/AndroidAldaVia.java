/*
 * Installs and runs a sandboxed bridge runtime on Android. It unpacks a root filesystem archive
 * from the app assets into private storage and checks it against a SHA-256 text asset. It then
 * launches a Node process inside proot and reports the result as a status map. start() runs in a
 * fixed order: validate the inputs, stop any tracked process, kill leftover processes, prepare the
 * rootfs, write the identity and config files, then launch. The process handle, the applied config
 * strings, state and lastError are shared by the synchronized start/stop methods and a watcher
 * thread that clears them when the process exits.
 */
package app.aldavia;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

import locks.CacheLock;
import support.BridgeProvider;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;

/**
 * Every File field is derived from one Context in the constructor. The mutable runtime fields are
 * changed inside the synchronized start/stop methods and inside the watcher's block, which locks
 * the same instance.
 */
public final class AndroidAldaVia {
    private static final String TAG = "AndroidAldaVia";
    private static final String RUNTIME_ASSET_DIR = "mobile_bridge";

    /**
     * Volatile, so a value written on one thread is visible to reads on other threads without
     * locking.
     */
    public static volatile AndroidAldaVia instance;

    public static final BridgeProvider PROVIDER = new BridgeProvider(16);

    /**
     * Refers to the same object as PROVIDER, seen through its CacheLock type.
     */
    public static final CacheLock cache = PROVIDER;

    /**
     * The application context is kept rather than the caller's context, so this object does not
     * hold on to an Activity.
     */
    public final Context context;
    public final File runtimeDir;
    public final File rootfsDir;
    /**
     * Kept outside rootfsDir, so data placed here survives when prepareRuntime replaces the
     * rootfs. launchProcess bind-mounts ahchatDir into the sandbox as /var/lib/.ahchat.
     */
    public final File dataDir;
    public final File allcanDataDir;
    public final File ahchatDir;
    /**
     * deviceJsonFile is the persistent copy. rootfsDeviceJsonFile, inside the rootfs, is copied
     * here only when this copy is missing, and buildStatus reads this one first.
     */
    public final File deviceJsonFile;
    public final File rootfsDeviceJsonFile;
    /**
     * Holds the "dev_" launch id. legacyLaunchDeviceIdFile is the older location, which is read as
     * a fallback and copied here by prepareRuntime.
     */
    public final File launchDeviceIdFile;
    public final File brokerJsonFile;
    public final File legacyLaunchDeviceIdFile;
    public final File logsDir;
    /**
     * Written inside the extracted rootfs. When its trimmed content equals the runtime.sha256
     * asset, the installed rootfs is treated as current.
     */
    public final File runtimeShaFile;

    /**
     * Moves through STARTING, RUNNING, STOPPING, STOPPED and FAILED in this class. UNAVAILABLE is
     * set when the device lacks arm64 or API 26.
     */
    public RuntimeState state = RuntimeState.READY;

    /**
     * Last serverUrl/token passed to launchProcess. start compares them with new inputs to skip a
     * relaunch. A process exit clears these two, but only stopProcess clears endpoint and
     * brokerToken.
     */
    public String serverUrl = "";

    public String token = "";

    /**
     * Filled by launchProcess from the broker JSON file it reads back, not directly from start's
     * arguments.
     */
    public String endpoint = "";

    public String brokerToken = "";

    /**
     * Lazy caches filled on first use. After that they are not recomputed for the life of this
     * object.
     */
    public volatile String cachedDeviceName;

    public volatile String cachedDeviceId;

    /**
     * Volatile because the watcher thread and checkProcessExited both read it. A non-null value
     * can still refer to a process that has already exited.
     */
    public volatile Process process;

    /**
     * Either a short error code such as "invalid_arguments" or an exception message. It is null
     * while nothing has failed.
     */
    public String lastError;

    /**
     * Only builds File paths, for example <filesDir>/AldaVia/runtime/rootfs and
     * <filesDir>/AldaVia/data/.ahchat. Nothing is created on disk until prepareRuntime or the
     * other writers run.
     */
    public AndroidAldaVia(final Context context) {
        this.context = context.getApplicationContext();
        final File base = new File(this.context.getFilesDir(), "AldaVia");
        runtimeDir = new File(base, "runtime");
        rootfsDir = new File(runtimeDir, "rootfs");
        dataDir = new File(base, "data");
        allcanDataDir = new File(dataDir, "allcan");
        ahchatDir = new File(dataDir, ".ahchat");
        deviceJsonFile = new File(ahchatDir, "device.json");
        rootfsDeviceJsonFile = new File(rootfsDir, "root/.ahchat/device.json");
        launchDeviceIdFile = new File(ahchatDir, "mobile-launch-device-id");
        brokerJsonFile = new File(ahchatDir, "mobile-device-broker.json");
        legacyLaunchDeviceIdFile = new File(dataDir, "mobile-launch-device-id");
        logsDir = new File(base, "logs");
        runtimeShaFile = new File(rootfsDir, ".allcan-runtime-sha256");
    }

    /**
     * Every path returns buildStatus(). Its NoSuchAlgorithmException comes from bridgeIdFor and is
     * not caught, even inside the catch block. All four inputs must be non-null, because trimText
     * calls length() on them.
     */
    public synchronized LinkedHashMap start(
        final String serverUrlInput,
        final String tokenInput,
        final String endpointInput,
        final String brokerTokenInput
    ) throws NoSuchAlgorithmException {
        final String nextServerUrl = trimText(serverUrlInput);
        final String nextToken = trimText(tokenInput);
        final String nextEndpoint = trimText(endpointInput);
        final String nextBrokerToken = trimText(brokerTokenInput);
        if (!isSupportedUrlScheme(nextServerUrl) || nextToken.length() == 0) {
            state = RuntimeState.FAILED;
            lastError = "invalid_arguments";
            return buildStatus();
        }
        // The broker token needs at least 32 characters. The endpoint must be plain http to a
        // loopback host with an explicit port and the path /v1/actions.
        if (!isValidDeviceBroker(nextEndpoint, nextBrokerToken)) {
            state = RuntimeState.FAILED;
            lastError = "invalid_device_broker";
            return buildStatus();
        }
        if (!supportsArm64()) {
            state = RuntimeState.UNAVAILABLE;
            lastError = "android_arm64_api_26_required";
            return buildStatus();
        }
        // Runs first so that a process that already died is not counted as running, and its exit
        // code lands in lastError.
        checkProcessExited();
        final Process currentProcess = process;
        final boolean running = currentProcess != null && currentProcess.isAlive();
        // Skips the restart only when the process is alive and all four trimmed values equal the
        // applied ones. A change to any single field forces a full stop and relaunch.
        if (
            running
                && Objects.equals(serverUrl, nextServerUrl)
                && Objects.equals(token, nextToken)
                && Objects.equals(endpoint, nextEndpoint)
                && Objects.equals(brokerToken, nextBrokerToken)
        ) {
            return buildStatus();
        }
        state = RuntimeState.STARTING;
        lastError = null;
        try {
            // The old process is stopped before prepareRuntime, which may rename and replace the
            // directory it runs from.
            if (running) {
                stopProcess();
            }
            // Also removes bridge processes from earlier app runs that the process field does not
            // track.
            killStaleProcesses();
            prepareRuntime();
            // Config files are written after prepareRuntime, because a fresh install swaps in a
            // new rootfsDir. Files written earlier into the old rootfs would be deleted along with
            // the backup.
            writeBridgeJson();
            final File mobileConfigDir = new File(rootfsDir, "opt/allcan/bridge");
            mobileConfigDir.mkdirs();
            // The launch command reads these two files with cat when the shell starts, so they
            // must exist before launchProcess runs.
            writeFileAtomically(new File(mobileConfigDir, ".mobile-bridge-server-url"), nextServerUrl);
            writeFileAtomically(new File(mobileConfigDir, ".mobile-bridge-token"), nextToken);
            // Must come before launchProcess, which reads endpoint and brokerToken back from this
            // file.
            writeBrokerConfig(nextEndpoint, nextBrokerToken);
            launchProcess(nextServerUrl, nextToken);
            return buildStatus();
        } catch (final Throwable error) {
            Log.e(TAG, "Unable to start Android local Bridge", error);
            state = RuntimeState.FAILED;
            final String message = error.getMessage();
            lastError = message != null ? message : error.getClass().getSimpleName();
            return buildStatus();
        }
    }

    /**
     * Like start, it checks for an exited process first, so a crash that happened before this call
     * is recorded before the reset.
     */
    public synchronized LinkedHashMap stop() throws NoSuchAlgorithmException {
        checkProcessExited();
        try {
            stopProcess();
            return buildStatus();
        } catch (final Throwable error) {
            Log.e(TAG, "Unable to stop Android local Bridge", error);
            state = RuntimeState.FAILED;
            final String message = error.getMessage();
            lastError = message != null ? message : error.getClass().getSimpleName();
            return buildStatus();
        }
    }

    /**
     * When no live process is tracked, it still kills stale processes and resets the fields, so
     * stop() on an idle runtime reports STOPPED and clears lastError. Otherwise it sends the stop
     * request, waits, and falls back to SystemHelpers.destroyProcess and waitForExit when
     * waitForExitResult returns false. Callers hold the instance lock, so the watcher thread waits
     * here and then finds process no longer equal to its own.
     */
    public void stopProcess() throws InterruptedException {
        final Process currentProcess = process;
        if (currentProcess == null || !currentProcess.isAlive()) {
            killStaleProcesses();
            process = null;
            serverUrl = "";
            token = "";
            endpoint = "";
            brokerToken = "";
            state = RuntimeState.STOPPED;
            lastError = null;
            return;
        }
        state = RuntimeState.STOPPING;
        // The tracked proot process has the proot binary path in its command line, so this sweep
        // can already signal it and its children.
        killStaleProcesses();
        // Checked again because the sweep above may already have ended the process.
        if (currentProcess.isAlive()) {
            currentProcess.destroy();
        }
        if (!SystemHelpers.waitForExitResult(currentProcess)) {
            SystemHelpers.destroyProcess(currentProcess);
            SystemHelpers.waitForExit(currentProcess);
        }
        process = null;
        serverUrl = "";
        token = "";
        endpoint = "";
        brokerToken = "";
        state = RuntimeState.STOPPED;
        lastError = null;
    }

    /**
     * Reports the runtime as a map. "available" needs arm64 on API 26 or later, both proot files,
     * a rootfs archive asset and the sha asset. When it is false, "state" reads "unavailable"
     * whatever the state field holds. getOrCreateDeviceId may create the launch id file as a side
     * effect.
     */
    public LinkedHashMap buildStatus() throws NoSuchAlgorithmException {
        boolean available = false;
        if (supportsArm64() && prootBinary().isFile() && prootLoader().isFile()) {
            try {
                if (!hasRootfsAsset()) {
                    // Throwing routes control into the catch below, so a missing archive leaves
                    // available false.
                    throw new IllegalStateException("Check failed.");
                }
                // Opened and closed at once only to test that the asset exists. A missing asset
                // throws and is caught.
                context.getAssets().open(RUNTIME_ASSET_DIR + "/runtime.sha256").close();
                available = true;
            } catch (final Throwable error) {
                available = false;
            }
        }
        boolean runtimePrepared = false;
        if (runtimeShaFile.isFile()) {
            try {
                // readRuntimeSha throws when the asset is missing. The catch then reports the
                // runtime as not prepared instead of failing the whole status.
                runtimePrepared = trimText(readText(runtimeShaFile)).equals(readRuntimeSha());
            } catch (final Throwable error) {
                runtimePrepared = false;
            }
        }
        final String deviceId = getOrCreateDeviceId();
        final LinkedHashMap<String, Object> status = new LinkedHashMap<>();
        status.put("available", available);
        status.put("state", available ? state.value : "unavailable");
        status.put("deviceName", deviceName());
        status.put("runtimePrepared", runtimePrepared);
        status.put("sandboxed", true);
        status.put("dataDirectory", dataDir.getAbsolutePath());
        String storedDeviceId = null;
        // The persistent identity file is read before the one inside the rootfs. optString returns
        // "" for a missing key, so a file without deviceId is passed over like a missing one.
        for (final File file : new File[] {deviceJsonFile, rootfsDeviceJsonFile}) {
            try {
                final String value = new JSONObject(readText(file)).optString("deviceId");
                if (!value.isEmpty()) {
                    storedDeviceId = value;
                    break;
                }
            } catch (final Throwable error) {
                // missing or unreadable identity files are skipped
            }
        }
        // Falls back to the launch id when neither JSON file has one. If both are null, the
        // null-filtering below drops the key.
        status.put("deviceId", storedDeviceId != null ? storedDeviceId : deviceId);
        status.put("launchDeviceId", deviceId);
        status.put("bridgeId", deviceId != null ? bridgeIdFor(deviceId) : null);
        status.put("error", lastError);
        // Entries whose value is null are copied out. For example, lastError == null leaves no
        // "error" key, and a null launch id removes "launchDeviceId" and "bridgeId".
        final LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (final Map.Entry<String, Object> entry : status.entrySet()) {
            if (entry.getValue() != null) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    public boolean hasRootfsAsset() {
        // The gzip name is tried first, matching the order prepareRuntime uses to open the
        // archive.
        for (final String name : new String[] {RUNTIME_ASSET_DIR + "/rootfs.tar.gz", RUNTIME_ASSET_DIR + "/rootfs.tar"}) {
            try {
                context.getAssets().open(name).close();
                return true;
            } catch (final Throwable error) {
                // try the next archive name
            }
        }
        return false;
    }

    public static boolean supportsArm64() {
        // O is API level 26. arm64-v8a only has to appear somewhere in the ABI list, not first.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && Arrays.stream(Build.SUPPORTED_ABIS).anyMatch("arm64-v8a"::equals);
    }

    /**
     * Creates each directory the launch needs, and is safe to repeat because mkdirs leaves
     * existing directories alone. var/lib/.ahchat is the bind-mount target inside the rootfs, and
     * cache/allcan-proot becomes PROOT_TMP_DIR.
     */
    public void ensureDirectories() {
        dataDir.mkdirs();
        ahchatDir.mkdirs();
        logsDir.mkdirs();
        new File(context.getCacheDir(), "allcan-proot").mkdirs();
        new File(rootfsDir, "var/lib/.ahchat").mkdirs();
    }

    public void prepareRuntime() throws ErrnoException, IOException {
        // Moves any old allcan data into .ahchat before the identity files below are looked up
        // there.
        migrateDirectory(allcanDataDir, ahchatDir);
        if (!deviceJsonFile.exists() && rootfsDeviceJsonFile.isFile()) {
            ahchatDir.mkdirs();
            copyFile(rootfsDeviceJsonFile, deviceJsonFile);
            // 0600 is octal, meaning read and write for the owner only.
            Os.chmod(deviceJsonFile.getAbsolutePath(), 0600);
        }
        if (!launchDeviceIdFile.exists() && legacyLaunchDeviceIdFile.isFile()) {
            ahchatDir.mkdirs();
            copyFile(legacyLaunchDeviceIdFile, launchDeviceIdFile);
        }
        // The expected digest text comes from the asset, so a changed asset forces re-extraction
        // on the next start.
        final String requiredSha = readRuntimeSha();
        final List<File> requiredFiles = Arrays.asList(new File(rootfsDir, "opt/allcan/bridge/cli.cjs"),
            new File(rootfsDir, "opt/allcan/bridge/spreadsheetQueryWorkerCli.cjs"),
            new File(rootfsDir, "opt/allcan/bridge/sessionPersistenceWorkerCli.cjs"),
            new File(rootfsDir, "opt/allcan/bridge/localSkillImportWorkerCli.cjs"),
            new File(rootfsDir, "opt/allcan/bridge/documentChunkWorkerCli.cjs"),
            new File(rootfsDir, "opt/allcan/bridge/mobile-preload.cjs"),
            new File(rootfsDir, "opt/allcan/bridge/node_modules/pdfjs-dist/legacy/build/pdf.mjs"),
            new File(rootfsDir, "opt/allcan/bridge/node_modules/pdfjs-dist/legacy/build/pdf.worker.mjs"),
            new File(rootfsDir, "opt/allcan/node/bin/node"),
            new File(rootfsDir, "opt/allcan/codex/allcan-runtime-x")
        );
        // Fast path: when the digest matches and every required file exists, no extraction
        // happens. A deleted file such as node/bin/node alone is enough to trigger a full
        // reinstall.
        if (
            runtimeShaFile.isFile()
                && trimText(readText(runtimeShaFile)).equals(requiredSha)
                && requiredFiles.stream().allMatch(File::isFile)
        ) {
            ensureDirectories();
            return;
        }
        // The archive is extracted into staging, and then two renames swap it in. A failed
        // extraction therefore never leaves a half-written rootfsDir.
        final File staging = new File(runtimeDir, ".rootfs.staging");
        final File previous = new File(runtimeDir, ".rootfs.previous");
        // Leftovers from an earlier interrupted attempt are removed so that extraction starts from
        // an empty tree.
        deleteRecursively(staging);
        deleteRecursively(previous);
        staging.mkdirs();
        InputStream gzip = null;
        try {
            // The gzip archive is preferred. If it cannot be opened, the plain tar is opened
            // instead, and that open throws when neither asset exists.
            gzip = context.getAssets().open(RUNTIME_ASSET_DIR + "/rootfs.tar.gz");
        } catch (final Throwable error) {
            gzip = null;
        }
        try (
            TarArchiveInputStream input = new TarArchiveInputStream(gzip != null
                ? new GZIPInputStream(buffered(gzip))
                : buffered(context.getAssets().open(RUNTIME_ASSET_DIR + "/rootfs.tar"))
            )
        ) {
            extractArchive(input, staging);
        }
        final List<File> files = Arrays.asList(new File(staging, "opt/allcan/bridge/cli.cjs"),
            new File(staging, "opt/allcan/bridge/spreadsheetQueryWorkerCli.cjs"),
            new File(staging, "opt/allcan/bridge/sessionPersistenceWorkerCli.cjs"),
            new File(staging, "opt/allcan/bridge/localSkillImportWorkerCli.cjs"),
            new File(staging, "opt/allcan/bridge/documentChunkWorkerCli.cjs"),
            new File(staging, "opt/allcan/bridge/mobile-preload.cjs"),
            new File(staging, "opt/allcan/bridge/node_modules/pdfjs-dist/legacy/build/pdf.mjs"),
            new File(staging, "opt/allcan/bridge/node_modules/pdfjs-dist/legacy/build/pdf.worker.mjs"),
            new File(staging, "opt/allcan/node/bin/node"),
            new File(staging, "opt/allcan/codex/allcan-runtime-x")
        );
        // The archive must contain the same file set that the fast path checks. Otherwise the
        // install is abandoned before the current rootfs is touched.
        if (files.stream().anyMatch(file -> !file.isFile())) {
            throw new IllegalStateException("android_mobile_bridge_runtime_incomplete");
        }
        // The digest file is written inside staging, so it appears in rootfsDir only together with
        // a complete tree.
        writeText(new File(staging, ".allcan-runtime-sha256"), requiredSha + "\n");
        runtimeDir.mkdirs();
        final boolean hadOriginal = rootfsDir.exists();
        // The current tree is kept as .rootfs.previous until the new one is in place.
        if (hadOriginal && !rootfsDir.renameTo(previous)) {
            throw new IllegalStateException("android_mobile_bridge_runtime_backup_failed");
        }
        try {
            if (!staging.renameTo(rootfsDir)) {
                throw new IllegalStateException("android_mobile_bridge_runtime_install_failed");
            }
        } catch (final Throwable error) {
            // If installing the new tree fails, the backup is renamed back so the runtime is not
            // left without a rootfs. The original error is then rethrown.
            if (hadOriginal && !rootfsDir.exists()) {
                previous.renameTo(rootfsDir);
            }
            throw error;
        }
        // The backup is dropped only after a successful swap, and anything written into the old
        // rootfs goes with it.
        deleteRecursively(previous);
        ensureDirectories();
    }

    /**
     * Returns the asset's text with surrounding whitespace removed. IOException propagates when
     * the asset is absent.
     */
    public String readRuntimeSha() throws IOException {
        try (
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open(RUNTIME_ASSET_DIR + "/runtime.sha256"), StandardCharsets.UTF_8),
                8192
            )
        ) {
            return trimText(readAll(reader));
        }
    }

    /**
     * Both proot files are resolved in the app's native library directory, which LD_LIBRARY_PATH
     * also points to at launch.
     */
    public File prootBinary() {
        return new File(context.getApplicationInfo().nativeLibraryDir, "libproot.so");
    }

    public File prootLoader() {
        return new File(context.getApplicationInfo().nativeLibraryDir, "libproot_loader.so");
    }

    /**
     * Starts Node inside proot, using rootfsDir as the root filesystem. Host /dev, /proc and /sys
     * are bound in, and ahchatDir is bound to /var/lib/.ahchat. -0 makes the process appear to run
     * as root, and --link2symlink emulates hard links with symlinks. Node's stdout and stderr are
     * both appended to logs/bridge-runtime.log.
     */
    public void launchProcess(final String serverUrl, final String token) throws IOException, InterruptedException {
        if (!prootBinary().isFile() || !prootBinary().canExecute()) {
            throw new IllegalStateException("android_mobile_bridge_proot_missing");
        }
        if (!prootLoader().isFile() || !prootLoader().canExecute()) {
            throw new IllegalStateException("android_mobile_bridge_proot_loader_missing");
        }
        final List<String> command = Arrays.asList(prootBinary().getAbsolutePath(),
            "-0",
            "--link2symlink",
            "-r",
            rootfsDir.getAbsolutePath(),
            "-b",
            "/dev",
            "-b",
            "/proc",
            "-b",
            "/sys",
            "-b",
            ahchatDir.getAbsolutePath() + ":/var/lib/.ahchat",
            "-w",
            "/root",
            "/bin/sh",
            "-c",
            "exec /opt/allcan/node/bin/node --require /opt/allcan/bridge/mobile-preload.cjs /opt/allcan/bridge/cli.cjs run --server-url \"$(cat /opt/allcan/bridge/.mobile-bridge-server-url)\" --token \"$(cat /opt/allcan/bridge/.mobile-bridge-token)\" --data-dir /var/lib/.ahchat"
        );
        // appendTo keeps the output of earlier runs. The log file grows across launches.
        final File log = new File(logsDir, "bridge-runtime.log");
        final ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(log));
        final Map<String, String> environment = builder.environment();
        // Every sandbox path below under /var/lib/.ahchat resolves, through the bind mount, to
        // files in ahchatDir on the host.
        environment.put("PROOT_TMP_DIR", new File(context.getCacheDir(), "allcan-proot").getAbsolutePath());
        environment.put("PROOT_LOADER", prootLoader().getAbsolutePath());
        environment.put("LD_LIBRARY_PATH", context.getApplicationInfo().nativeLibraryDir);
        environment.put("HOME", "/root");
        environment.put("TMPDIR", "/tmp");
        environment.put("PATH", "/opt/allcan/node/bin:/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin");
        environment.put("AHCHAT_BUNDLED_CODEX_BIN", "/opt/allcan/codex/allcan-runtime-x");
        environment.put("CODEX_HOME", "/var/lib/.ahchat/codex-home");
        environment.put("AHCHAT_CODEX_HOME", "/var/lib/.ahchat/codex-home");
        environment.put("AHCHAT_MOBILE_BRIDGE", "1");
        environment.put("AHCHAT_ALLOW_BRIDGE_DEVICE_MIGRATION", "1");
        environment.put("AHCHAT_DEVICE_IDENTITY_FILE", "/var/lib/.ahchat/device.json");
        environment.put("AHCHAT_DEVICE_IDENTITY_DEVICE_ID_FILE", "/var/lib/.ahchat/mobile-launch-device-id");
        environment.put("AHCHAT_MOBILE_USER_DATA_ROOT", "/var/lib/.ahchat");
        environment.put("AHCHAT_MOBILE_PLATFORM", "android");
        environment.put("AHCHAT_MOBILE_DEVICE_NAME", deviceName());
        environment.put("PIP_BREAK_SYSTEM_PACKAGES", "1");
        environment.put("PIP_DISABLE_PIP_VERSION_CHECK", "1");
        environment.put("PIP_NO_CACHE_DIR", "1");
        environment.put("AHCHAT_LOG_LEVEL", "INFO");
        environment.put("NO_COLOR", "1");
        // process is set straight after start(), before the watcher starts, so the watcher's
        // identity check compares against this exact Process.
        final Process started = builder.start();
        process = started;
        this.serverUrl = serverUrl;
        this.token = token;
        String brokerEndpoint;
        // The broker JSON is parsed twice, once per field. An unreadable file or missing key
        // leaves "" for that field.
        try {
            brokerEndpoint = new JSONObject(readText(brokerJsonFile)).optString("endpoint");
        } catch (final Throwable error) {
            brokerEndpoint = "";
        }
        endpoint = brokerEndpoint;
        String brokerTokenValue;
        try {
            brokerTokenValue = new JSONObject(readText(brokerJsonFile)).optString("token");
        } catch (final Throwable error) {
            brokerTokenValue = "";
        }
        brokerToken = brokerTokenValue;
        // Waits for exit on a separate thread. Under the instance lock it acts only if process
        // still refers to this Process, so a watcher left from a replaced or stopped launch
        // changes nothing. An exit counts as a failure unless the state is already STOPPED.
        final Thread watcher = new Thread(() -> {
            try {
                started.waitFor();
            } catch (final InterruptedException error) {
                return;
            }
            synchronized (AndroidAldaVia.this) {
                if (process != started) {
                    return;
                }
                process = null;
                this.serverUrl = "";
                this.token = "";
                if (state != RuntimeState.STOPPED) {
                    state = RuntimeState.FAILED;
                    lastError = "android_mobile_bridge_exited_" + started.exitValue();
                }
            }
        });
        watcher.setName("allcan-bridge-watch");
        // Daemon, so a blocked waitFor does not keep the JVM alive.
        watcher.setDaemon(true);
        watcher.start();
        // A 500 ms grace period catches processes that die at once. Exit code 1, for example,
        // throws "android_mobile_bridge_exited_1", which start's catch stores as lastError.
        Thread.sleep(500);
        if (!started.isAlive()) {
            throw new IllegalStateException("android_mobile_bridge_exited_" + started.exitValue());
        }
        state = RuntimeState.RUNNING;
        lastError = null;
        Log.i(TAG, "Android local Bridge started");
    }

    /**
     * Polling counterpart to the watcher, run from the synchronized start/stop methods. A process
     * that exited is recorded as FAILED with its exit code, or -1 if exitValue throws, unless a
     * stop already set STOPPED.
     */
    public void checkProcessExited() {
        final Process current = process;
        if (current == null || current.isAlive()) {
            return;
        }
        int exitCode;
        try {
            exitCode = current.exitValue();
        } catch (final Throwable error) {
            exitCode = -1;
        }
        process = null;
        serverUrl = "";
        token = "";
        if (state != RuntimeState.STOPPED) {
            state = RuntimeState.FAILED;
            lastError = "android_mobile_bridge_exited_" + exitCode;
        }
    }

    /**
     * Finds processes owned by this app's uid whose command line names the proot binary, the
     * bridge cli, or the runtime app-server, and adds all of their descendants. It sends SIGTERM
     * to each, waits 250 ms, then sends SIGKILL to each.
     */
    public void killStaleProcesses() throws InterruptedException {
        final int myUid = android.os.Process.myUid();
        final int myPid = android.os.Process.myPid();
        final File procDir = new File("/proc");
        final File[] children = procDir.listFiles();
        final File[] processDirs = children != null ? children : new File[0];
        final List<AppProcess> processes = new ArrayList<>();
        for (final File processDir : processDirs) {
            final Integer pid = parseIntOrNull(processDir.getName());
            // Non-numeric /proc entries such as "self" parse to null and are skipped, as are pid
            // 0, pid 1 and this app's own pid.
            if (pid == null || pid <= 1 || pid == myPid) {
                continue;
            }
            // the status file holds the owner uid and the parent pid
            Integer uid = null;
            Integer parentPidValue = null;
            try (
                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(new File(processDir, "status")), StandardCharsets.UTF_8),
                    8192
                )
            ) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (line.startsWith("Uid:")) {
                        final String[] parts = Pattern.compile("\\s+").split(line, -1);
                        // The first number after "Uid:" is taken. For
                        // "Uid:\t10234\t10234\t10234\t10234", splitting on whitespace gives
                        // parts[1] = "10234".
                        uid = parts.length > 1 ? parseIntOrNull(parts[1]) : null;
                    }
                    else if (line.startsWith("PPid:")) {
                        final String[] parts = Pattern.compile("\\s+").split(line, -1);
                        parentPidValue = parts.length > 1 ? parseIntOrNull(parts[1]) : null;
                    }
                }
            } catch (final Throwable error) {
                // The process can exit between listing /proc and reading its status, so unreadable
                // entries are skipped.
                continue;
            }
            if (uid == null || uid != myUid) {
                continue;
            }
            String commandLine;
            try (FileInputStream input = new FileInputStream(new File(processDir, "cmdline"))) {
                // cmdline separates arguments with NUL bytes. Turning them into spaces lets the
                // substring checks below match paths across arguments.
                commandLine = new String(readBytes(input), StandardCharsets.UTF_8).replace('\0', ' ');
            } catch (final Throwable error) {
                commandLine = "";
            }
            // A missing PPid becomes 0, which is never in the pid set because pids 0 and 1 are
            // skipped above.
            processes.add(new AppProcess(commandLine, pid, parentPidValue != null ? parentPidValue : 0));
        }
        final List<AppProcess> targets = new ArrayList<>();
        for (final AppProcess process : processes) {
            final String commandLine = process.commandLine;
            if (
                commandLine.contains(prootBinary().getAbsolutePath())
                    || commandLine.contains("/opt/allcan/bridge/cli.cjs")
                    || commandLine.contains("allcan-runtime-x app-server")
            ) {
                targets.add(process);
            }
        }
        final Set<Integer> pids = new LinkedHashSet<>();
        for (final AppProcess process : targets) {
            pids.add(process.pid);
        }
        // Repeats until a full pass adds nothing, so whole descendant chains are found whatever
        // the order in /proc. For example, with target 100, child 101 (parent 100) and grandchild
        // 102 (parent 101), both 101 and 102 are added.
        boolean changed = true;
        while (changed) {
            changed = false;
            for (final AppProcess process : processes) {
                if (pids.contains(process.parentPid) && pids.add(process.pid)) {
                    changed = true;
                }
            }
        }
        if (pids.isEmpty()) {
            return;
        }
        for (final int pid : pids) {
            try {
                // Errors from pids that have already exited are ignored.
                Os.kill(pid, OsConstants.SIGTERM);
            } catch (final Throwable error) {
                // the process may already be gone
            }
        }
        // Gives processes 250 ms to exit after SIGTERM. SIGKILL then ends any that remain.
        Thread.sleep(250);
        for (final int pid : pids) {
            try {
                Os.kill(pid, OsConstants.SIGKILL);
            } catch (final Throwable error) {
                // the process may already be gone
            }
        }
        Log.i(TAG, "Cleaned " + pids.size() + " Android local Bridge processes");
    }

    /**
     * The temporary ".name.tmp" file sits in the same directory, so the rename replaces the target
     * in one step, and readers see either the old or the new content. The parent directory must
     * already exist.
     */
    public static void writeFileAtomically(final File file, final String contents) throws ErrnoException, IOException {
        final File temporary = new File(file.getParentFile(), "." + file.getName() + ".tmp");
        writeText(temporary, contents);
        Os.rename(temporary.getAbsolutePath(), file.getAbsolutePath());
    }

    /**
     * Merges into any existing bridge.json, so keys other than bridgeId are kept. An unreadable
     * file is replaced by a new object. Nothing is written when no launch id can be obtained.
     */
    public void writeBridgeJson() throws ErrnoException, IOException, NoSuchAlgorithmException, JSONException {
        final String deviceId = getOrCreateDeviceId();
        if (deviceId == null) {
            return;
        }
        ahchatDir.mkdirs();
        final File bridgeJsonFile = new File(ahchatDir, "bridge.json");
        JSONObject existing;
        try {
            existing = new JSONObject(readText(bridgeJsonFile));
        } catch (final Throwable error) {
            existing = new JSONObject();
        }
        final JSONObject json = existing.put("bridgeId", bridgeIdFor(deviceId));
        writeFileAtomically(bridgeJsonFile, json.toString());
        Os.chmod(bridgeJsonFile.getAbsolutePath(), 0600);
    }

    /**
     * The file is rewritten from scratch with version 1, the endpoint and the token, then
     * restricted to owner read and write.
     */
    public void writeBrokerConfig(final String endpointValue, final String brokerTokenValue)
        throws ErrnoException, IOException, JSONException {
        ahchatDir.mkdirs();
        final String json = new JSONObject().put("version", 1)
            .put("endpoint", endpointValue)
            .put("token", brokerTokenValue)
            .toString();
        writeFileAtomically(brokerJsonFile, json);
        Os.chmod(brokerJsonFile.getAbsolutePath(), 0600);
    }

    /**
     * Returns the cached id, or the first id file whose trimmed content starts with "dev_" and is
     * at least 8 characters long. Otherwise it generates "dev_" plus 32 lowercase hex digits, 36
     * characters in all. If writing that file fails, it returns null and caches nothing, so the
     * next call tries again.
     */
    public String getOrCreateDeviceId() {
        final String current = cachedDeviceId;
        if (current != null) {
            return current;
        }
        String existing = null;
        for (final File file : new File[] {launchDeviceIdFile, legacyLaunchDeviceIdFile}) {
            try {
                final String device = trimText(readText(file));
                if (device.startsWith("dev_") && device.length() >= 8) {
                    existing = device;
                    break;
                }
            } catch (final Throwable error) {
                // missing or unreadable files are skipped
            }
        }
        if (existing != null) {
            cachedDeviceId = existing;
            return existing;
        }
        final String generated = "dev_" + UUID.randomUUID().toString()
            .replace("-", "")
            .toLowerCase(Locale.ROOT);
        try {
            final File parent = launchDeviceIdFile.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            writeText(launchDeviceIdFile, generated + "\n");
            cachedDeviceId = generated;
            return generated;
        } catch (final Throwable error) {
            return null;
        }
    }

    /**
     * Uses the system "device_name" setting when it is non-blank. Otherwise it joins manufacturer
     * and model, with equal values kept once: "Google" and "Pixel 7" give "Google Pixel 7", while
     * "X" and "X" give "X". With neither it uses "Android". The resource suffix is appended and
     * the result is cached.
     */
    public String deviceName() {
        final String existing = cachedDeviceName;
        if (existing != null) {
            return existing;
        }
        String systemName;
        try {
            systemName = Settings.Global.getString(context.getContentResolver(), "device_name");
        } catch (final Throwable error) {
            systemName = null;
        }
        systemName = systemName != null ? trimText(systemName) : "";
        final Set<String> modelParts = new LinkedHashSet<>();
        for (final String part : Arrays.asList(Build.MANUFACTURER, Build.MODEL)) {
            final String trimmed = trimText(part);
            if (trimmed.length() > 0) {
                modelParts.add(trimmed);
            }
        }
        final StringBuilder modelName = new StringBuilder();
        for (final String part : modelParts) {
            if (modelName.length() > 0) {
                modelName.append(' ');
            }
            modelName.append(part);
        }
        final String androidLabel = context.getString(R.string.allcan_android_device_suffix);
        final String baseName = systemName.length() == 0
            ? (modelName.length() == 0 ? "Android" : modelName.toString())
            : systemName;
        return cachedDeviceName = baseName + androidLabel;
    }

    public static boolean isValidDeviceBroker(final String endpoint, final String brokerToken) {
        if (brokerToken.length() < 32) {
            return false;
        }
        try {
            final URI uri = new URI(endpoint);
            final String scheme = uri.getScheme();
            return Objects.equals(scheme != null ? scheme.toLowerCase(Locale.ROOT) : null, "http")
                && Arrays.asList("127.0.0.1", "localhost", "[::1]").contains(uri.getHost())
                && uri.getPort() >= 1
                && uri.getPort() <= 65_535
                && Objects.equals(uri.getPath(), "/v1/actions");
        } catch (final Throwable error) {
            return false;
        }
    }

    /**
     * The scheme check ignores letter case. A relative value like "example.com" has a null scheme,
     * and unparsable text is caught, so both return false.
     */
    public static boolean isSupportedUrlScheme(final String value) {
        String scheme;
        try {
            final String result = new URI(value).getScheme();
            scheme = result != null ? result.toLowerCase(Locale.ROOT) : null;
        } catch (final Throwable error) {
            scheme = null;
        }
        return Arrays.asList("http", "https", "ws", "wss").contains(scheme);
    }

    /**
     * Each child is moved by rename when the target has no entry of that name, and same-named
     * directories are merged recursively. A child that clashes with an existing non-directory
     * stays in source, and source is deleted only when nothing is left in it. A rename that fails
     * throws.
     */
    public static void migrateDirectory(final File source, final File target) {
        if (!source.isDirectory()) {
            return;
        }
        target.mkdirs();
        final File[] children = source.listFiles();
        if (children != null) {
            for (final File child : children) {
                final File destination = new File(target, child.getName());
                if (!destination.exists()) {
                    if (!child.renameTo(destination)) {
                        throw new IllegalStateException("android_mobile_bridge_data_migration_failed");
                    }
                }
                else if (child.isDirectory() && destination.isDirectory()) {
                    migrateDirectory(child, destination);
                }
            }
        }
        final File[] remaining = source.listFiles();
        if (remaining != null && remaining.length == 0) {
            source.delete();
        }
    }

    /**
     * Every entry path goes through resolveSafeFile before anything is written. Symlinks are
     * created at once using their stored target text. Hard links wait until all regular files
     * exist. Directory modes are applied last, once their contents have been written.
     */
    public static void extractArchive(final TarArchiveInputStream input, final File destination)
        throws ErrnoException, IOException {
        final List<Map.Entry<File, Integer>> directoryModes = new ArrayList<>();
        final List<Map.Entry<File, File>> pendingHardLinks = new ArrayList<>();
        for (TarArchiveEntry entry = input.getNextEntry(); entry != null; entry = input.getNextEntry()) {
            final File output = resolveSafeFile(destination, entry.getName());
            if (entry.isDirectory()) {
                output.mkdirs();
                directoryModes.add(new AbstractMap.SimpleImmutableEntry<>(output, entry.getMode()));
                continue;
            }
            final byte typeFlag = entry.getLinkFlag();
            // '2': symbolic link
            if (typeFlag == TarConstants.LF_SYMLINK) {
                final File parent = output.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                // Deletes any existing file at the path, because Os.symlink fails when the path is
                // taken.
                output.delete();
                Os.symlink(entry.getLinkName(), output.getAbsolutePath());
                continue;
            }
            // '1': hard link, created once all regular files exist
            if (typeFlag == TarConstants.LF_LINK) {
                final File parent = output.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                // The link target is resolved inside destination as well. A target outside the
                // tree throws here, before any link is made.
                pendingHardLinks.add(new AbstractMap.SimpleImmutableEntry<>(output, resolveSafeFile(destination, entry.getLinkName())));
                continue;
            }
            // regular files are '0' or NUL; '5' and names ending in '/' are directories
            if (
                typeFlag != TarConstants.LF_OLDNORM
                    && typeFlag != TarConstants.LF_NORMAL
                    && (typeFlag == TarConstants.LF_DIR || entry.getName().endsWith("/"))
            ) {
                continue;
            }
            final File parent = output.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (FileOutputStream stream = new FileOutputStream(output)) {
                // TarArchiveInputStream reports end of stream at the end of the current entry, so
                // this copies just one entry's bytes.
                copyStream(input, stream);
            }
            // Applies the header mode. For example, 0755 keeps node/bin/node executable.
            Os.chmod(output.getAbsolutePath(), entry.getMode());
        }
        for (final Map.Entry<File, File> item : pendingHardLinks) {
            final File source = item.getKey();
            final File destinationFile = item.getValue();
            if (!destinationFile.exists()) {
                throw new IllegalStateException("android_mobile_bridge_hardlink_target_missing");
            }
            source.delete();
            // Os.link takes the existing file first and the new name second. The new name is
            // cleared first because link fails when the name is taken.
            Os.link(destinationFile.getAbsolutePath(), source.getAbsolutePath());
        }
        // deepest directories first, so that restrictive modes do not block their children
        final ListIterator<Map.Entry<File, Integer>> reversed = directoryModes.listIterator(directoryModes.size());
        while (reversed.hasPrevious()) {
            final Map.Entry<File, Integer> item = reversed.previous();
            final File directory = item.getKey();
            final int mode = item.getValue();
            Os.chmod(directory.getAbsolutePath(), mode);
        }
    }

    /**
     * Strips a leading "./", canonicalizes the path, and accepts only the root itself or paths
     * under root plus a separator. "../x" throws. Because of the separator, a root of /a/rootfs
     * does not accept /a/rootfs2. Canonicalizing also resolves symlinks that already exist, so a
     * path running through an extracted link that points outside is rejected.
     */
    public static File resolveSafeFile(final File destination, final String entryName) throws IOException {
        final String relativePath = entryName.startsWith("./") ? entryName.substring(2) : entryName;
        final String root = destination.getCanonicalPath();
        final File file = new File(destination, relativePath).getCanonicalFile();
        if (file.getPath().equals(root) || file.getPath().startsWith(root + File.separator)) {
            return file;
        }
        throw new IllegalStateException("android_mobile_bridge_archive_path_invalid");
    }

    /**
     * Hashes "allcan-mobile-bridge:" followed by the id with SHA-256, writes it as lowercase hex,
     * and keeps the first 12 of the 64 hex characters. The result is "bridge_" plus 12 characters,
     * 19 in total. %02x on a negative byte formats its unsigned value, so each byte gives exactly
     * two digits.
     */
    public static String bridgeIdFor(final String deviceId) throws NoSuchAlgorithmException {
        final String seed = "allcan-mobile-bridge:".concat(deviceId);
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        final byte[] hash = digest.digest(seed.getBytes(StandardCharsets.UTF_8));
        final StringBuilder hex = new StringBuilder();
        for (final byte value : hash) {
            hex.append(String.format("%02x", value));
        }
        final String joined = hex.toString();
        return "bridge_".concat(joined.substring(0, Math.min(12, joined.length())));
    }

    /**
     * Strips every leading and trailing char that is Java whitespace or a Unicode space character.
     * This covers the no-break space, which String.trim() keeps. A null value throws
     * NullPointerException.
     */
    private static String trimText(final String value) {
        int start = 0;
        int end = value.length();
        while (start < end && (Character.isWhitespace(value.charAt(start)) || Character.isSpaceChar(value.charAt(start)))) {
            start++;
        }
        while (end > start && (Character.isWhitespace(value.charAt(end - 1)) || Character.isSpaceChar(value.charAt(end - 1)))) {
            end--;
        }
        return value.substring(start, end);
    }

    private static Integer parseIntOrNull(final String value) {
        try {
            return Integer.parseInt(value);
        } catch (final NumberFormatException error) {
            return null;
        }
    }

    private static BufferedInputStream buffered(final InputStream input) {
        // Avoids wrapping a stream that is already buffered a second time.
        return input instanceof BufferedInputStream ? (BufferedInputStream) input : new BufferedInputStream(input, 8192);
    }

    private static void copyStream(final InputStream input, final OutputStream output) throws IOException {
        final byte[] buffer = new byte[8192];
        // Copies until read() returns -1. Neither stream is closed here.
        for (int count = input.read(buffer); count >= 0; count = input.read(buffer)) {
            output.write(buffer, 0, count);
        }
    }

    private static byte[] readBytes(final InputStream input) throws IOException {
        // available() is only a size hint, with 8192 bytes as the smallest starting buffer.
        final ByteArrayOutputStream output = new ByteArrayOutputStream(Math.max(8192, input.available()));
        copyStream(input, output);
        return output.toByteArray();
    }

    private static String readAll(final Reader reader) throws IOException {
        final StringBuilder builder = new StringBuilder();
        final char[] buffer = new char[8192];
        for (int count = reader.read(buffer); count >= 0; count = reader.read(buffer)) {
            builder.append(buffer, 0, count);
        }
        return builder.toString();
    }

    /**
     * A missing file throws FileNotFoundException, which callers use to mean there is no value.
     */
    private static String readText(final File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file)) {
            return new String(readBytes(input), StandardCharsets.UTF_8);
        }
    }

    /**
     * Creates or truncates the file. Its parent directory must already exist.
     */
    private static void writeText(final File file, final String text) throws IOException {
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Refuses to overwrite, so callers check that the target is absent before calling.
     */
    private static void copyFile(final File source, final File target) throws IOException {
        if (target.exists()) {
            throw new IOException("The destination file already exists.");
        }
        final File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (FileInputStream input = new FileInputStream(source); FileOutputStream output = new FileOutputStream(target)) {
            copyStream(input, output);
        }
    }

    /**
     * Deletes children before their parent, because File.delete cannot remove a non-empty
     * directory. Failed deletes are ignored, and a path that does not exist is a no-op.
     */
    private static void deleteRecursively(final File file) {
        if (file.isDirectory()) {
            final File[] children = file.listFiles();
            if (children != null) {
                for (final File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        file.delete();
    }
}
