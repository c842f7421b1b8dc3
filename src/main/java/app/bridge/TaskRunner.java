/*
 * Executes one of fourteen small jobs, chosen by kind, against a single target object, so one
 * Runnable type can be posted to handlers and executors for many unrelated purposes. The jobs
 * include reporting foreground state over a binder and loading an emoji font, then notifying a
 * callback. Others emit connectivity state, advance process lifecycle events, run a pending action
 * once, and drain a serial executor one task at a time. The rest reply to a method channel or
 * recreate an activity, using a reflective path on older API levels.
 */
package app.bridge;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.Trace;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.renbevik.allcan.MainActivity;
import com.renbevik.allcan.ScheduledNotificationReceiver;
import com.google.android.gms.internal.play_billing.s0_2;

import common.PermissionMapper;

import component.PendingAction;
import component.ReportScheduler;

import connectivity.ConnectivityReceiver;

import content.ContentQueries;

import emojiloader.EmojiLoader;

import emojirepo.MetadataRepo;

import engine.EngineLoader;

import fontfetch.FontProviderHelper;

import fontprovider.FontInfo;

import fontsupport.FontFiles;
import fontsupport.TypefaceFactory;

import io.flutter.plugin.platform.s_2;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import messaging.ActionRunnable;

import app.aldavia.AldaVia;

import netutil.NetworkTypes;

import io.flutter.plugin.common.MethodChannel;
import plugincalls.EventEmitter;

import plugins.PluginHolder;

import queued.QueuedTask;

import recreation.ActivityRecreator;
import recreation.LifecycleCheckCallbacks;


import serial.SerialExecutor;

import taskexec.TaskExecutor;

import taskexecimpl.WorkTaskExecutor;

import text.TextUtil;

import tracing.TraceConfig;

import typefacecompat.TypefaceCompatHolder;

import widget.ReadStepsDailyContinuation;

/** Runs one of several small tasks, selected by {@code kind}, against {@code target}. */
public final class TaskRunner implements Runnable {
    /**
     * Picks the job in run(); 0 to 12 have their own case, and anything else only dereferences the
     * target.
     */
    public final int kind;
    /**
     * Cast to the type the chosen kind expects; a mismatch throws ClassCastException.
     */
    public final Object target;

    public TaskRunner(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Reports to the health SDK whether this process is in the foreground.
                ForegroundCallbackProxy callback = (ForegroundCallbackProxy) this.target;
                try {
                    ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
                    ActivityManager.getMyMemoryState(info);
                    int foreground;
                    // Three importance values count as foreground and send 1; any other value,
                    // such as 300, sends 0.
                    switch (info.importance) {
                        case 100:
                        case 125:
                        case 200:
                            foreground = 1;
                            break;
                        default:
                            foreground = 0;
                            break;
                    }
                    callback.getClass();
                    Parcel parcel = Parcel.obtain();
                    try {
                        // The descriptor goes first so the remote stub can verify the interface
                        // before reading the int.
                        parcel.writeInterfaceToken("androidx.health.platform.client.impl.sdkservice.IGetIsInForegroundCallback");
                        parcel.writeInt(foreground);
                        // The call is one-way, so no reply parcel is needed and the call does
                        // not wait for the remote side.
                        callback.binder.transact(1, parcel, null, IBinder.FLAG_ONEWAY);
                    } finally {
                        parcel.recycle();
                    }
                } catch (RemoteException e) {
                    Log.e("e", "HealthDataSdkService#getIsInForeground failed: " + e.getMessage());
                }
                break;
            }
            case 1: {
                EmojiLoader loader = (EmojiLoader) this.target;
                synchronized (loader.lock) {
                    // Without a callback nothing can receive the result, so the font is not
                    // fetched at all.
                    if (loader.callback == null) {
                        return;
                    }
                }
                Throwable th;
                try {
                    // Fetches the font synchronously on this thread; a throwing fetch goes
                    // straight to onFailed.
                    FontInfo emojiCompat = loader.fetchFont();
                    int resultCode = emojiCompat.resultCode;
                    if (resultCode == 2) {
                        synchronized (loader.lock) {
                        }
                    }
                    // Any non-zero result aborts, e.g. code 1 throws "fetchFonts result is not OK.
                    // (1)", which is then delivered through onFailed.
                    if (resultCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }
                    MetadataRepo metadataRepo;
                    try {
                        int traceMode = TraceConfig.mode;
                        // Each beginSection below is closed on both the success and failure paths,
                        // keeping the trace section stack balanced.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        FontProviderHelper helper = loader.fontProviderHelper;
                        Context context = loader.context;
                        helper.getClass();
                        FontInfo[] fonts = {emojiCompat};
                        TypefaceFactory factory = TypefaceCompatHolder.factory;
                        Trace.beginSection(TextUtil.traceLabel("TypefaceCompat.createFromFontInfo"));
                        Typeface typeface;
                        try {
                            typeface = factory.createFromFontInfo(context, fonts, 0);
                        } finally {
                            Trace.endSection();
                        }
                        MappedByteBuffer buffer = FontFiles.map(loader.context, emojiCompat.uri);
                        // Both the mapped font file and the typeface are needed to build the
                        // metadata repository.
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            metadataRepo = new MetadataRepo(typeface, s0_2.O(buffer));
                        } catch (Throwable th2) {
                            int errorTraceMode = TraceConfig.mode;
                            Trace.endSection();
                            throw th2;
                        }
                        Trace.endSection();
                    } catch (Throwable th3) {
                        int errorTraceMode = TraceConfig.mode;
                        Trace.endSection();
                        // Rethrown to the outer catch, which turns it into an onFailed call.
                        throw th3;
                    }
                    Trace.endSection();
                    // The callback is read again under the lock, since it can change while the
                    // lock is not held during loading.
                    synchronized (loader.lock) {
                        PermissionMapper callback = loader.callback;
                        if (callback != null) {
                            // onLoaded runs inside the outer try, so an exception it throws is
                            // also passed to onFailed.
                            callback.onLoaded(metadataRepo);
                        }
                    }
                    loader.cleanUp();
                    return;
                } catch (Throwable th5) {
                    th = th5;
                }
                synchronized (loader.lock) {
                    PermissionMapper callback2 = loader.callback;
                    if (callback2 != null) {
                        callback2.onFailed(th);
                    }
                }
                // cleanUp runs after either outcome.
                loader.cleanUp();
                break;
            }
            case 2: {
                ConnectivityReceiver receiver = (ConnectivityReceiver) this.target;
                EventEmitter events = receiver.events;
                ConnectivityManager connectivityManager = (ConnectivityManager) receiver.connectivity.manager;
                // Emits the network types derived from the capabilities of the currently active
                // network.
                events.emit(NetworkTypes.fromCapabilities(
                        connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork())));
                break;
            }
            case 3: {
                ProcessLifecycleOwner processLifecycleOwner = (ProcessLifecycleOwner) this.target;
                LifecycleRegistry lifecycleRegistry = processLifecycleOwner.m;
                // ON_PAUSE is sent when i is zero, which also sets j; ON_STOP is dispatched only
                // when g is zero and j is set.
                if (processLifecycleOwner.i == 0) {
                    processLifecycleOwner.j = true;
                    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                if (processLifecycleOwner.g == 0 && processLifecycleOwner.j) {
                    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    processLifecycleOwner.k = true;
                }
                break;
            }
            case 4: {
                PendingAction pendingAction = (PendingAction) this.target;
                // The action is cleared only after run() returns normally, and a null action does
                // nothing.
                Runnable runnable = pendingAction.action;
                if (runnable != null) {
                    runnable.run();
                    pendingAction.action = null;
                }
                break;
            }
            case 5:
                ReportScheduler.dispatch((ReportScheduler) this.target);
                break;
            case 6: {
                SerialExecutor serialExecutor = (SerialExecutor) this.target;
                Executor executor = serialExecutor.executor;
                ConcurrentLinkedQueue queue = serialExecutor.queue;
                AtomicBoolean atomicBoolean = serialExecutor.running;
                // Only the caller that flips running from false to true executes a task, so at
                // most one queued task of this executor runs at a time.
                if (atomicBoolean.compareAndSet(false, true)) {
                    try {
                        // An empty poll simply releases the flag.
                        Object poll = queue.poll();
                        if (poll != null) {
                            ((Runnable) poll).run();
                        }
                    } finally {
                        // Releasing the flag before checking the queue and resubmitting a fresh
                        // runner makes each task take its own executor turn, in queue order.
                        atomicBoolean.set(false);
                        if (!queue.isEmpty()) {
                            executor.execute(new TaskRunner(6, serialExecutor));
                        }
                    }
                }
                break;
            }
            case 7:
                // Sends the error code app_link_must_be_https with the message failed to the
                // channel caller.
                AldaVia.replyError((MethodChannel.Result) this.target, "app_link_must_be_https", "failed");
                break;
            case 8: {
                MainActivity mainActivity = (MainActivity) this.target;
                int marker = MainActivity.initMarker;
                try {
                    int receiverMarker = ScheduledNotificationReceiver.initMarker;
                    Context applicationContext = mainActivity.getApplicationContext();
                    ScheduledNotificationReceiver.start(applicationContext);
                } catch (Throwable e2) {
                    // The failure is caught and not thrown, so it does not leave this runnable.
                }
                break;
            }
            case 9:
                ((EngineLoader) ((PluginHolder) this.target).loader).flutterJni.prefetchDefaultFontManager();
                break;
            case 10:
                ((s_2) this.target).d(false);
                break;
            case 11: {
                ContentQueries queries = (ContentQueries) this.target;
                TaskExecutor executor = queries.executor;
                // Queues a kind 8 task for the queries on the work executor instead of running it
                // on this thread.
                QueuedTask task = new QueuedTask(8, queries);
                ((WorkTaskExecutor) executor).submit(task);
                break;
            }
            case 12: {
                Activity activity = (Activity) this.target;
                // A finishing activity is left alone.
                if (!activity.isFinishing()) {
                    Handler handler = ActivityRecreator.mainHandler;
                    Method method = ActivityRecreator.relaunchMethod;
                    int sdk = Build.VERSION.SDK_INT;
                    // From API level 28 the platform recreate() is used directly.
                    if (sdk >= 28) {
                        activity.recreate();
                    } else {
                        // Falls back to Activity.recreate() when the reflective relaunch is unavailable or fails.
                        if (((sdk != 26 && sdk != 27) || method != null)
                                && (ActivityRecreator.performStopMethod != null
                                        || ActivityRecreator.performStopFallbackMethod != null)) {
                            try {
                                // A null token or main thread, or any reflection failure, falls
                                // through to the plain recreate() below; e.g. API 27 with no
                                // relaunch method skips this block entirely.
                                Object token = ActivityRecreator.tokenField.get(activity);
                                if (token != null) {
                                    Object activityThread = ActivityRecreator.mainThreadField.get(activity);
                                    if (activityThread != null) {
                                        Application application = activity.getApplication();
                                        LifecycleCheckCallbacks lifecycleCallbacks = new LifecycleCheckCallbacks(activity);
                                        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
                                        // Posts work to the main handler before and after the
                                        // relaunch, with the second post in finally so it is
                                        // queued even if the invoke throws.
                                        handler.post(new ActionRunnable(17, lifecycleCallbacks, token));
                                        try {
                                            if (sdk == 26 || sdk == 27) {
                                                Boolean no = Boolean.FALSE;
                                                // On API 26 and 27 the activity is relaunched
                                                // through the reflected method with fixed arguments
                                                // instead of recreate().
                                                method.invoke(activityThread, token, null, null, 0, no, null, null, no, no);
                                            } else {
                                                activity.recreate();
                                            }
                                        } finally {
                                            handler.post(new ActionRunnable(18, application, lifecycleCallbacks));
                                        }
                                        // Returning here keeps the fallback recreate() below from
                                        // running a second time after success.
                                        return;
                                    }
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                        activity.recreate();
                    }
                }
                break;
            }
            default:
                ((ReadStepsDailyContinuation) this.target).getClass();
                break;
        }
    }

    /**
     * Builds a kind 7 runner that will send the https app link error to result.
     */
    public TaskRunner(AldaVia bridge, MethodChannel.Result result) {
        this(7, result);
    }
}
