// Stand-in for emoji2's MetadataListReader.read (R8 merged it into this play_billing class).
package com.google.android.gms.internal.play_billing;

import java.nio.MappedByteBuffer;

public final class s0_2 {
    public static Object O(MappedByteBuffer buffer) {
        throw new UnsupportedOperationException();
    }
}
