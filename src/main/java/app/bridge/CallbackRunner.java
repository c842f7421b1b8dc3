/*
 * Runs one of eleven deferred callbacks chosen by kind, with first and second as its two
 * arguments. The types of those arguments depend on the kind. Kinds 0 through 9 each cast the pair
 * and act on it, and any other kind removes a message from a registry set. Each branch returns
 * after its work. Every throwable, checked ones included, leaves run() unchanged through
 * sneakyThrow, so code that posts this to an executor or handler sees the original exception.
 */
package app.bridge;

import android.app.job.JobParameters;
import android.graphics.Typeface;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.renbevik.allcan.MainActivity;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import component.LifecycleComponent;
import component.ObserverTarget;

import connectivity.ConnectivityReceiver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import messaging.Message;

import methodcalls.MessageRegistry;
import io.flutter.plugin.common.MethodChannel;

import app.aldavia.AndroidAldaVia;
import app.aldavia.RuntimeState;

import observers.PermissionTokenDispatcher;

import sequencing.TaskSequencer;

import widget.ReadStepsDailyContinuation;

public final class CallbackRunner implements Runnable {
    /**
     * Selects the branch in run(); values 0 to 9 have their own case and all others fall to the
     * registry removal.
     */
    public final int kind;
    /**
     * First and second are cast to a different type for each kind, so the pair must match what
     * that kind's case expects or run() throws ClassCastException.
     */
    public final Object first;
    public final Object second;

    public CallbackRunner(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            switch (this.kind) {
                case 0: {
                    SdkService service = (SdkService) this.first;
                    PermissionTokenCallbackProxy callback = (PermissionTokenCallbackProxy) this.second;
                    service.getClass();
                    try {
                        // A missing stored token is replaced before writing, so writeString never
                        // receives null.
                        String token = service.context.getSharedPreferences("PermissionTokenManager.healthdata", 0)
                                .getString("token", null);
                        if (token == null) {
                            token = "";
                        }
                        callback.getClass();
                        Parcel parcel = Parcel.obtain();
                        try {
                            // The interface descriptor must come first so the receiving stub can
                            // check it before reading the token.
                            parcel.writeInterfaceToken("androidx.health.platform.client.impl.sdkservice.IGetPermissionTokenCallback");
                            parcel.writeString(token);
                            // FLAG_ONEWAY: no reply is read, so the caller is never
                            // blocked by the remote side.
                            callback.binder.transact(1, parcel, null, IBinder.FLAG_ONEWAY);
                        } finally {
                            // Recycled in finally so the pooled parcel is returned even when
                            // transact throws.
                            parcel.recycle();
                        }
                    } catch (RemoteException e) {
                        Log.e("e", "HealthDataSdkService#getPermissionToken failed: " + e.getMessage());
                    }
                    return;
                }
                case 1: {
                    ConnectivityReceiver receiver = (ConnectivityReceiver) this.first;
                    ArrayList initiatingCallerTypes = (ArrayList) this.second;
                    // Forwards the list of caller types to the receiver's event emitter unchanged.
                    receiver.events.emit(initiatingCallerTypes);
                    return;
                }
                case 2: {
                    ViewGroup container = (ViewGroup) this.first;
                    // Ends the pending view transition for the given child on its container.
                    container.endViewTransition((View) this.second);
                    return;
                }
                case 3: {
                    LifecycleComponent owner = (LifecycleComponent) this.first;
                    ObserverTarget observer = (ObserverTarget) this.second;
                    // Wraps the observer and owner in a dispatcher of kind 1 and registers it on
                    // the owner's lifecycle.
                    owner.getLifecycle().addObserver(new PermissionTokenDispatcher(1, observer, owner));
                    return;
                }
                case 4: {
                    TaskSequencer sequencer = (TaskSequencer) this.first;
                    Runnable runnable = (Runnable) this.second;
                    sequencer.getClass();
                    try {
                        runnable.run();
                    } finally {
                        // In finally so the sequencer moves on to its next task even if this
                        // runnable throws; the exception still propagates afterwards.
                        sequencer.scheduleNext();
                    }
                    return;
                }
                case 5: {
                    Process process = (Process) this.first;
                    AndroidAldaVia bridgeProcess = (AndroidAldaVia) this.second;
                    // Blocks until the process exits; an InterruptedException here is rethrown
                    // through sneakyThrow.
                    int exitCode = process.waitFor();
                    synchronized (bridgeProcess) {
                        // Fields are reset only when this process is still the current one, so a
                        // process started after it keeps its own fields.
                        if (bridgeProcess.process == process) {
                            bridgeProcess.process = null;
                            bridgeProcess.serverUrl = "";
                            bridgeProcess.token = "";
                            bridgeProcess.endpoint = "";
                            bridgeProcess.brokerToken = "";
                            RuntimeState value = bridgeProcess.state;
                            // An exit outside a requested stop is recorded as a failure, e.g. exit
                            // code 1 yields lastError android_mobile_bridge_exited_1.
                            if (value != RuntimeState.STOPPING && value != RuntimeState.STOPPED) {
                                bridgeProcess.state = RuntimeState.FAILED;
                                bridgeProcess.lastError = "android_mobile_bridge_exited_" + exitCode;
                            }
                        }
                    }
                    return;
                }
                case 6: {
                    Map values = (Map) this.first;
                    MethodChannel.Result result = (MethodChannel.Result) this.second;
                    int marker = MainActivity.initMarker;
                    // A null map is reported to the channel caller as not implemented rather than
                    // as a null success.
                    if (values == null) {
                        result.notImplemented();
                    } else {
                        result.success(values);
                    }
                    return;
                }
                case 7: {
                    MethodChannel.Result result = (MethodChannel.Result) this.first;
                    String value = (String) this.second;
                    int marker = MainActivity.initMarker;
                    result.success(value);
                    return;
                }
                case 8: {
                    JobInfoSchedulerService service = (JobInfoSchedulerService) this.first;
                    JobParameters parameters = (JobParameters) this.second;
                    int marker = JobInfoSchedulerService.g;
                    // Passing false tells the scheduler the job need not be rescheduled.
                    service.jobFinished(parameters, false);
                    return;
                }
                case 9:
                    ((ReadStepsDailyContinuation) this.first).onTypefaceReady((Typeface) this.second);
                    return;
                default: {
                    MessageRegistry registry = (MessageRegistry) this.first;
                    Message msg = (Message) this.second;
                    // Removal synchronizes on the set itself, so it is serialized with other code
                    // that locks the same set.
                    synchronized ((HashSet) registry.messages) {
                        ((HashSet) registry.messages).remove(msg);
                    }
                    return;
                }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows checked exceptions such as InterruptedException from Process.waitFor() unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
