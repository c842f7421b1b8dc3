/*
 * Gates a queued text-to-speech action on engine initialization. Given the init outcome, it
 * replies with the expiry error if the deadline has passed. It replies with an unavailable error
 * if init failed or the bridge holds no engine. Otherwise it passes the bridge's engine to the
 * next callback.
 */
package app.aldavia;

import io.flutter.plugin.common.MethodChannel;
import android.speech.tts.TextToSpeech;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class TtsInitCallback implements Function1 {
    public final AldaVia bridge;
    public final long deadlineMillis;
    public final MethodChannel.Result reply;
    public final kotlin.jvm.functions.Function1 next;

    public TtsInitCallback(AldaVia bridge, long deadlineMillis, MethodChannel.Result reply, kotlin.jvm.functions.Function1 tts) {
        this.bridge = bridge;
        this.deadlineMillis = deadlineMillis;
        this.reply = reply;
        this.next = tts;
    }

    @Override
    public final Object invoke(Object t) {
        boolean ready = (Boolean) t;
        TextToSpeech textToSpeech = bridge.textToSpeech;
        MethodChannel.Result result = this.reply;
        // Expiry is checked first, so a late init reports expiry even when the engine is ready.
        if (AldaVia.isExpired(deadlineMillis)) {
            AldaVia.replyError(result, "mobile_device_request_expired", "failed");
        } else if (!ready || textToSpeech == null) {
            AldaVia.replyError(result, "text_to_speech_unavailable", "unavailable");
        } else {
            next.invoke(textToSpeech);
        }
        return Unit.INSTANCE;
    }
}
