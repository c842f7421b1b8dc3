// Stand-in for androidx.core's TypefaceCompatUtil.mmap.
package fontsupport;

import android.content.Context;
import android.net.Uri;

import java.nio.MappedByteBuffer;

/**
 * map throws instead of mapping.
 */
public final class FontFiles {
    public static MappedByteBuffer map(Context context, Uri uri) {
        throw new UnsupportedOperationException();
    }
}
