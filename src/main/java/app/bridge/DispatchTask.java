/*
 * Runs one of several unrelated background jobs chosen by an integer type, each reading its inputs
 * from three untyped fields that the constructors fill. The jobs are storing a health-data
 * permission token and passing it over a binder, loading an emoji font provider, collecting
 * observed Bluetooth characteristic values, answering Flutter method calls for the bridge or for a
 * file hash, and handing transport events to a backend. Each branch casts target, arg1 and arg2 to
 * the types it expects, so a task built with mismatched inputs fails with ClassCastException when
 * run. Flutter results go back to the UI thread through CallbackRunner rather than being delivered
 * from the worker.
 */
package app.bridge;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.MapsKt;

import emoji.EmojiLoader;

import kotlin.jvm.internal.Intrinsics;

import provider.ProviderCallback;
import provider.ProviderHandle;
import provider.ProviderState;

import permissions.PermissionMapper;


import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.renbevik.allcan.MainActivity;

import app.aldavia.AndroidAldaVia;
import app.aldavia.BluetoothController;
import app.aldavia.PendingGattOperation;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Logger;

import support.SupportUtils;

import events.EventContext;
import events.TransportEvent;

import encoding.BackendEncoder;

import io.flutter.plugin.common.MethodChannel;

import backend.TransportBackend;

import io.flutter.plugin.common.MethodCall;

import dispatch.EventDispatcher;
import dispatch.ScheduleTask;

import executors.SerialExecutor;

import locks.CacheLock;

import scheduling.SchedulerHint;

/**
 * Runnable whose work is selected by {@code type}; the other fields carry that work's inputs.
 */
public final class DispatchTask implements Runnable {
    /**
     * Values 0 to 4 pick the matching branch of run; any other value, including the 5 set by the
     * second constructor, falls into the transport-event branch.
     */
    public final int type;
    /**
     * Object the job acts on: the service, loader, controller, activity or dispatcher, depending
     * on type.
     */
    public final Object target;
    public final Object arg1;
    public final Object arg2;

    /**
     * Stores the four values as given; nothing is checked until run casts them.
     */
    public DispatchTask(int type, Object target, Object arg1, Object arg2) {
        this.type = type;
        this.target = target;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0: {
                HealthDataService service = (HealthDataService) target;
                String permissionToken = (String) arg1;
                BinderWrapper binderWrapper = (BinderWrapper) arg2;
                // Mode 0 is MODE_PRIVATE, and commit writes synchronously, so the token is on disk
                // before the binder call below is attempted.
                service.context.getSharedPreferences("PermissionTokenManager.healthdata", 0).edit()
                        .putString("token", permissionToken).commit();
                try {
                    // Forces a NullPointerException on a null wrapper; that exception is not a
                    // RemoteException, so it escapes run.
                    binderWrapper.getClass();
                    Parcel data = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("androidx.health.platform.client.impl.sdkservice.ISetPermissionTokenCallback");
                        // The call is one-way, so no reply parcel is passed.
                        binderWrapper.binder.transact(1, data, null, IBinder.FLAG_ONEWAY);
                    } finally {
                        // Recycling in finally returns the parcel to the pool even when transact
                        // throws.
                        data.recycle();
                    }
                } catch (RemoteException error) {
                    // A failed binder call is only logged; the token stays saved in preferences.
                    Log.e("e", "HealthDataSdkService#setPermissionToken failed: " + error.getMessage());
                }
                break;
            }

            case 1: {
                EmojiLoader loader = (EmojiLoader) target;
                PermissionMapper callback = (PermissionMapper) arg1;
                final ThreadPoolExecutor executor = (ThreadPoolExecutor) arg2;
                try {
                    // Any exception from the query or from registration below lands in the catch,
                    // as does the explicit throw when no provider is found.
                    final ProviderHandle installation = SupportUtils.queryFontProvider(loader.request);
                    if (installation != null) {
                        ProviderState state = (ProviderState) installation.holder;
                        // The executor is set under the state's own lock so that code reading it
                        // while holding that lock sees the new value.
                        synchronized (state.lock) {
                            state.executor = executor;
                        }
                        ProviderCallback cb = new ProviderCallback(callback, executor);
                        installation.holder.register(cb);
                    } else {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                } catch (Throwable exception) {
                    // On failure the callback is told first and then the executor is shut down,
                    // because no callback will ever use it.
                    callback.fail(exception);
                    executor.shutdown();
                }
                break;
            }

            case 2: {
                BluetoothController controller = (BluetoothController) target;
                BluetoothGattCharacteristic target2 = (BluetoothGattCharacteristic) arg1;
                byte[] value = (byte[]) arg2;
                PendingGattOperation pending = controller.pendingOp;
                // Values are collected only while the pending operation is an observe; a null
                // pending operation gives null here, which never equals "observe".
                if (Intrinsics.areEqual(pending != null ? pending.type : null, "observe")) {
                    java.util.UUID charUuid = pending.characteristic != null ? pending.characteristic.getUuid() : null;
                    // A pending operation without a characteristic yields a null UUID, which fails
                    // this match unless the incoming characteristic's UUID is also null.
                    if (Intrinsics.areEqual(charUuid, target2.getUuid())) {
                        // Flag 2 is Base64.NO_WRAP, so each value is one line with no newline.
                        String encoded = Base64.encodeToString(value, 2);
                        Intrinsics.checkNotNullExpressionValue(encoded, "encodeToString(...)");
                        pending.values.add(encoded);
                        // For example, with limit 3 the third matching notification reaches size 3
                        // and finishes the observe for that operation's generation.
                        if (pending.values.size() >= pending.limit) {
                            controller.finishObserve(pending.generation);
                        }
                    }
                }
                break;
            }

            case 3: {
                MainActivity activity = (MainActivity) target;
                MethodCall call = (MethodCall) arg1;
                MethodChannel.Result result = (MethodChannel.Result) arg2;
                Object response = null;
                CacheLock lock = AndroidAldaVia.cache;
                Context appContext = activity.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
                // Double-checked creation: the unlocked read avoids locking once the bridge
                // exists, and the second read inside the lock stops two threads from each creating
                // one.
                AndroidAldaVia bridge = AndroidAldaVia.instance;
                if (bridge == null) {
                    synchronized (lock) {
                        bridge = AndroidAldaVia.instance;
                        if (bridge == null) {
                            bridge = new AndroidAldaVia(appContext);
                            AndroidAldaVia.instance = bridge;
                        }
                    }
                }
                try {
                    String methodName = call.method;
                    if (methodName != null) {
                        // The case labels are String.hashCode values of "start", "stop" and
                        // "status", and each case still calls equals to rule out hash collisions.
                        // An unknown or null method leaves response null.
                        switch (methodName.hashCode()) {
                            case 109757538:
                                if (methodName.equals("start")) {
                                    Object arguments = call.arguments;
                                    // Arguments that are not a Map are treated as absent, so every
                                    // field below becomes the empty string.
                                    Map<?, ?> args = arguments instanceof Map ? (Map<?, ?>) arguments : null;
                                    Object value = args != null ? args.get("serverUrl") : null;
                                    String serverUrl = (value != null ? value.toString() : null);
                                    if (serverUrl == null)
                                        serverUrl = "";
                                    Object value2 = args != null ? args.get("token") : null;
                                    String token = (value2 != null ? value2.toString() : null);
                                    if (token == null)
                                        token = "";
                                    Object object = args != null ? args.get("deviceBrokerEndpoint") : null;
                                    String deviceBrokerEndpoint = (object != null ? object.toString() : null);
                                    if (deviceBrokerEndpoint == null)
                                        deviceBrokerEndpoint = "";
                                    Object object2 = args != null ? args.get("deviceBrokerToken") : null;
                                    String deviceBrokerToken = (object2 != null ? object2.toString() : null);
                                    if (deviceBrokerToken == null)
                                        deviceBrokerToken = "";
                                    Object handledInsets = bridge.start(serverUrl, token, deviceBrokerEndpoint, deviceBrokerToken);
                                    response = handledInsets;
                                }
                                break;
                            case 3540994:
                                if (methodName.equals("stop")) {
                                    Object handledInsets = bridge.stop();
                                    response = handledInsets;
                                }
                                break;
                            case -892481550:
                                if (methodName.equals("status")) {
                                    // Holding the bridge's monitor across both calls keeps other
                                    // code that synchronizes on the bridge from running between
                                    // the exit check and the status snapshot.
                                    synchronized (bridge) {
                                        bridge.checkProcessExited();
                                        Object handledInsets = bridge.buildStatus();
                                        response = handledInsets;
                                    }
                                }
                                break;
                            default:
                        }
                    }
                } catch (Throwable error) {
                    // Any failure becomes a status-shaped map with available false and state
                    // "failed", using the exception's class name when it has no message.
                    Object handledInsets = MapsKt.mapOf(new Pair("available", Boolean.FALSE), new Pair("state", "failed"), new Pair("error", error.getMessage() != null ? error.getMessage()
                            : error.getClass().getSimpleName()));
                    response = handledInsets;
                }
                // The reply is always posted to the UI thread, even when it is null or the error
                // map.
                activity.runOnUiThread(new CallbackRunner(6, response, result));
                break;
            }

            case 4: {
                MainActivity activity = (MainActivity) target;
                File engineLibraryDirectoryPath = (File) arg1;
                MethodChannel.Result result2 = (MethodChannel.Result) arg2;
                Object computed;
                try {
                    computed = MainActivity.sha256Hex(engineLibraryDirectoryPath);
                } catch (Throwable error) {
                    // A thrown error is wrapped as a Kotlin Result failure, so the check below
                    // turns it into a null hash.
                    computed = ResultKt.createFailure(error);
                }
                Object hash = (computed instanceof Result.Failure) ? null : computed;
                // The hash is either the computed string or null on failure, and it is delivered
                // on the UI thread.
                activity.runOnUiThread(new CallbackRunner(7, result2, (String) hash));
                break;
            }

            default: {
                EventDispatcher dispatcher = (EventDispatcher) target;
                TransportEvent transportEvent = (TransportEvent) arg1;
                String transportName = transportEvent.name;
                EventContext eventContext = (EventContext) arg2;
                dispatcher.getClass();
                Logger logger = EventDispatcher.logger;
                try {
                    // Backends are looked up by the event's transport name.
                    TransportBackend transport = dispatcher.backends.get(transportName);
                    // An unregistered name only logs a warning; the event is dropped and nothing
                    // is thrown out of run.
                    if (transport == null) {
                        String error = "Transport backend '" + transportName + "' is not registered";
                        logger.warning(error);
                        new IllegalArgumentException(error);
                    } else {
                        // A backend that is not a BackendEncoder raises ClassCastException, which
                        // the catch below logs as a scheduling error.
                        BackendEncoder backend = (BackendEncoder) transport;
                        EventContext encodedEvent = backend.encode(eventContext);
                        SerialExecutor executor = (SerialExecutor) dispatcher.executor;
                        // Encoding happens on this thread; delivery of the encoded event is queued
                        // as a further task on the dispatcher's serial executor.
                        executor.execute(new ScheduleTask(0, dispatcher, transportEvent, encodedEvent));
                    }
                } catch (Exception error) {
                    logger.warning(("Error scheduling event " + error.getMessage()));
                }
                break;
            }
        }
    }

    /**
     * Builds a type 5 task, which run handles in the transport-event branch using the dispatcher,
     * event and context. The SchedulerHint is not kept in any field.
     */
    public DispatchTask(EventDispatcher arg1, TransportEvent arg2, SchedulerHint arg3, EventContext arg4) {
        type = 5;
        target = arg1;
        this.arg1 = arg2;
        this.arg2 = arg4;
    }
}
