/*
 * Provides a predicate for Kotlin sequences with two modes chosen by kind. Kind 0 tests a map of
 * strings against a text query; any other kind tests a TTS Voice against a locale prefix. Each
 * call returns a Boolean for one element.
 */
package app.aldavia;

import android.speech.tts.Voice;

import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class VoiceFilter implements Function1 {
    public final int kind;
    public final String filter;

    public VoiceFilter(String filter, int kind) {
        this.kind = kind;
        this.filter = filter;
    }

    @Override
    public final Object invoke(Object p1) {
        switch (this.kind) {
            case 0: {
                // Matches when the query is empty or any value contains it.
                Map map = (Map) p1;
                String query = this.filter;
                // An empty query matches every map, including a map with no values.
                if (query.length() == 0) {
                    return true;
                }
                Collection values = map.values();
                if (values.isEmpty()) {
                    return false;
                }
                for (Iterator iterator = values.iterator(); iterator.hasNext();) {
                    // Each value must be a String, and it is lowercased with Locale.ROOT before
                    // the case-sensitive contains. So "cat" matches "Catalog", while "Cat" does
                    // not.
                    String value = ((String) iterator.next()).toLowerCase(Locale.ROOT);
                    if (StringsKt.contains(value, query, false)) {
                        return true;
                    }
                }
                return false;
            }
            default: {
                // Matches voices whose language tag starts with the locale, ignoring case.
                Voice voice = (Voice) p1;
                String localeTag = this.filter;
                boolean matches = true;
                if (localeTag != null) {
                    String languageTag = voice.getLocale().toLanguageTag();
                    // The prefix test ignores case, so "EN" matches a voice tagged "en-GB"; a null
                    // locale matches every voice.
                    if (!StringsKt.startsWith(languageTag, localeTag, true)) {
                        matches = false;
                    }
                }
                return matches;
            }
        }
    }
}
