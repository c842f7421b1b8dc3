/*
 * Runs bridge requests across threads. Kind 0 runs an action on a worker thread and posts a kind 1
 * task carrying the outcome to the main handler. That kind 1 task removes the request from the
 * pending set and replies. Any other kind runs a SpeakBlock coroutine against a
 * HealthConnectClient and hands the outcome to RequestExpiryTask on the UI thread. An outcome is
 * either the result map or a Result.Failure wrapping the thrown error.
 */
package app.aldavia;

import androidx.health.connect.client.HealthConnectClient;
import io.flutter.plugin.common.MethodChannel;
import java.util.Map;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

public final class RequestTask implements Runnable {
    public final Object token;
    public final Object context;
    public final Object value;
    public final long deadlineMillis;
    public final MethodChannel.Result reply;
    public final int kind;

    public RequestTask(Object token, Object context, Object value, long deadlineMillis, MethodChannel.Result reply, int kind) {
        this.kind = kind;
        this.token = token;
        this.context = context;
        this.value = value;
        this.deadlineMillis = deadlineMillis;
        this.reply = reply;
    }

    /**
     * Builds the kind 1 reply step, with the outcome stored in value and the cancel token in
     * token.
     */
    public RequestTask(AldaVia context, BackgroundRequest cancelToken, long deadlineMillis, MethodChannel.Result reply, Object value) {
        this.kind = 1;
        this.context = context;
        this.token = cancelToken;
        this.deadlineMillis = deadlineMillis;
        this.reply = reply;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
        // Runs the action off the main thread and posts its outcome back.
        BackgroundRequest cancelToken = (BackgroundRequest) token;
        AldaVia context = (AldaVia) this.context;
        kotlin.jvm.functions.Function0 action = (kotlin.jvm.functions.Function0) this.value;
        // A request canceled before it starts never runs its action and never replies.
        if (cancelToken.canceled.get()) {
            return;
        }
        Object outcome;
        try {
            outcome = (Map) action.invoke();
        } catch (Throwable e) {
            outcome = ResultKt.createFailure(e);
        }
        // The deadline and reply travel with the outcome so the main-thread step can check expiry
        // after the action ends.
        context.mainHandler.post(new RequestTask(context, cancelToken, deadlineMillis, reply, outcome));
                return;
            }
            case 1: {
        AldaVia context2 = (AldaVia) this.context;
        BackgroundRequest cancelToken2 = (BackgroundRequest) token;
        Object outcome2 = this.value;
        // The request leaves pendingTasks under taskLock before the cancel check, so a canceled
        // request is still removed.
        synchronized (context2.taskLock) {
            context2.pendingTasks.remove(cancelToken2);
        }
        if (cancelToken2.canceled.get()) {
            return;
        }
        // Expiry is checked after the action, so a result that arrives late is replaced by the
        // expiry error.
        if (AldaVia.isExpired(deadlineMillis)) {
            AldaVia.replyError(reply, "mobile_device_request_expired", "failed");
        } else {
            Throwable error = outcome2 instanceof Result.Failure ? ((Result.Failure) outcome2).exception : null;
            if (error == null) {
                AldaVia.replyResult(4, context2, (Map) outcome2, reply);
            } else {
                String message = error.getMessage();
                // An error with no message is reported by its class name, for example
                // "IllegalStateException".
                AldaVia.replyError(reply, message == null ? error.getClass().getSimpleName() : message, "failed");
            }
        }
                return;
            }
            default: {
                HealthDataBridge hostActivity = (HealthDataBridge) this.token;
                Object impl = this.context;
                Map params = (Map) this.value;
                long deadlineMillis3 = this.deadlineMillis;
                MethodChannel.Result reply3 = this.reply;
                Object outcome3;
                try {
                    // runBlocking blocks the calling thread until SpeakBlock completes, and its
                    // map or thrown error becomes the outcome.
                    outcome3 = (Map) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, new SpeakBlock(hostActivity, (HealthConnectClient) impl, params, null));
                } catch (Throwable e) {
                    outcome3 = ResultKt.createFailure(e);
                }
                // The outcome goes back to the UI thread, where RequestExpiryTask kind 2 settles
                // the reply.
                hostActivity.activity.runOnUiThread(new RequestExpiryTask(hostActivity, deadlineMillis3, reply3, outcome3, 2));
                return;
            }
        }
    }
}
