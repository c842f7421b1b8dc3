// Compile-only stand-in for emoji2's DefaultEmojiCompatConfig lookup of a font provider
// (queryFontProvider), under an invented name: nothing builds the emoji loader.
package support;

import provider.ProviderHandle;

public final class SupportUtils {
    public static ProviderHandle queryFontProvider(Object request) {
        throw new UnsupportedOperationException();
    }
}
