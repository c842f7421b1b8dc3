package formatting;

import kotlin.jvm.functions.Function1;

/**
 * A Kotlin lambda (Byte) -> CharSequence. Kind 11 formats one digest byte for
 * MainActivity.sha256Hex.
 */
public final class Transformer implements Function1<Byte, CharSequence> {
    public final int kind;

    public Transformer(int kind) {
        this.kind = kind;
    }

    @Override
    public final CharSequence invoke(Byte value) {
        // Two lower-case hex digits, so the digest compares equal to a lower-cased
        // expectedSha256.
        return String.format("%02x", value);
    }
}
