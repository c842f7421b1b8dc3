// Stand-in for helpers merged under one invented name: kotlin.ResultKt.createFailure (toFailure,
// building core.FailureResult) and emoji2's DefaultEmojiCompatConfig lookup of a font provider
// (queryFontProvider, compile-only: nothing builds the emoji loader).
package support;

import core.FailureResult;
import provider.ProviderHandle;

public final class SupportUtils {
    public static Object toFailure(Throwable exception) {
        return new FailureResult(exception);
    }

    public static ProviderHandle queryFontProvider(Object request) {
        throw new UnsupportedOperationException();
    }
}
