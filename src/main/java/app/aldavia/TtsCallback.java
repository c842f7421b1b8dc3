/*
 * Runs a text-to-speech action on a ready engine, chosen by kind. Kind 0 applies the request's
 * locale, rate and pitch, speaks the text and replies with whether the speak call was accepted.
 * Any other kind lists the engine's voices, filtered by locale prefix, sorted, capped by limit and
 * mapped to items. Both kinds reply through the bridge on the given result.
 */
package app.aldavia;

import io.flutter.plugin.common.MethodChannel;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;
import kotlin.sequences.FilteringSequence;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public final class TtsCallback implements Function1 {
    public final AldaVia bridge;
    public final Object params;
    public final MethodChannel.Result reply;
    public final int kind;

    public TtsCallback(int kind, AldaVia bridge, Map params, MethodChannel.Result reply) {
        this.kind = kind;
        this.params = params;
        this.bridge = bridge;
        this.reply = reply;
    }

    @Override
    public final Object invoke(Object t) {
        TextToSpeech textToSpeech = (TextToSpeech) t;
        switch (kind) {
            case 0: {
        Map params = (Map) this.params;
        Object speakParameters = params.get("locale");
        if (speakParameters != null) {
            String label = speakParameters.toString();
            if (label != null) {
                // The locale is read as a language tag such as "en-US". The return value of
                // setLanguage is not checked, so an unsupported locale does not fail the request.
                textToSpeech.setLanguage(Locale.forLanguageTag(label));
            }
        }
        // Rate and pitch arrive in 0..1 and are mapped to 0.25..1.75.
        Object speakParameters2 = params.get("rate");
        Number speechRate = (speakParameters2 instanceof Number) ? (Number) speakParameters2 : null;
        // With no rate given, the default 0.5 maps to 1.0. Rate 1 maps to 1.75 and rate 0 to 0.25,
        // and values outside 0..1 are passed through the same formula without clamping.
        textToSpeech.setSpeechRate((speechRate != null ? speechRate.floatValue() : 0.5f) * 1.5f + 0.25f);
        Object speakParameters3 = params.get("pitch");
        Number pitch = (speakParameters3 instanceof Number) ? (Number) speakParameters3 : null;
        textToSpeech.setPitch((pitch != null ? pitch.floatValue() : 0.5f) * 1.5f + 0.25f);
        // QUEUE_FLUSH drops any speech already queued. Each call gets a fresh random utterance
        // id.
        int speak = textToSpeech.speak(String.valueOf(MapsKt.getValue(params, "text")), TextToSpeech.QUEUE_FLUSH, null, "acmeapp-" + UUID.randomUUID());
                // SUCCESS means the utterance was queued, not finished, so the reply reports
                // speaking as true right away.
                if (speak == TextToSpeech.SUCCESS) {
                    AldaVia.replyResult(4, bridge, MapsKt.mapOf(new Pair("speaking", Boolean.TRUE)), reply);
                } else {
                    AldaVia.replyError(reply, "text_to_speech_failed", "failed");
                }
                return Unit.INSTANCE;
            }
            default: {
        Map map = (Map) this.params;
        Object speakParameters4 = map.get("locale");
        Number limit = null;
        String localeTag = speakParameters4 != null ? speakParameters4.toString() : null;
        Object speakParameters5 = map.get("limit");
        if ((speakParameters5 instanceof Number)) {
            limit = (Number) speakParameters5;
        }
        // limit is clamped to 1..100, so 0 becomes 1 and 500 becomes 100; with no numeric limit,
        // at most 50 voices are returned.
        int maxCount = limit != null ? RangesKt.coerceIn(limit.intValue(), 1, 100) : 50;
        Set<Voice> voices = textToSpeech.getVoices();
        // getVoices can return null, so SetsKt.emptySet() is used in its place.
        Set voiceSet = voices == null ? SetsKt.emptySet() : voices;
        Sequence voiceSequence = CollectionsKt.asSequence(voiceSet);
        // Only voices whose language tag starts with the locale are kept; a null locale keeps
        // every voice.
        Sequence matchingVoices = new FilteringSequence(voiceSequence, true, new VoiceFilter(localeTag, 1));
        // The matching voices are sorted, the first maxCount are kept and each is mapped to an
        // item, so count never exceeds maxCount.
        List items = SequencesKt.toList(SequencesKt.map(SequencesKt.take(SequencesKt.sortedWith(matchingVoices, new M0.h_2(12)), maxCount), new U2.m_2(6)));
        Map mapOf = MapsKt.mapOf(new Pair("items", items), new Pair("count", Integer.valueOf(items.size())));
        AldaVia.replyResult(4, bridge, mapOf, this.reply);
                return Unit.INSTANCE;
            }
        }
    }
}
