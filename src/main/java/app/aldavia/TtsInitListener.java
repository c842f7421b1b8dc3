/*
 * Receives the engine's init status, records readiness on the bridge and runs every queued speech
 * task with that outcome.
 */
package app.aldavia;

import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final AldaVia bridge;

    public TtsInitListener(AldaVia bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void onInit(int result) {
        // Only status 0, TextToSpeech.SUCCESS, counts as ready.
        boolean ready = result == 0;
        bridge.ttsReady = ready;
        ArrayList pendingSpeechTasks = bridge.pendingSpeechTasks;
        // ttsInitStarted is reset before the queued tasks run, so the bridge no longer treats init
        // as in progress while they execute.
        bridge.ttsInitStarted = false;
        // Snapshot the queued tasks before clearing, then run each with the init outcome.
        Iterable pendingSpeechTasks2 = CollectionsKt.toList(pendingSpeechTasks);
        pendingSpeechTasks.clear();
        for (Function1 task : (Iterable<Function1>) pendingSpeechTasks2) {
            task.invoke(bridge.ttsReady);
        }
    }
}
