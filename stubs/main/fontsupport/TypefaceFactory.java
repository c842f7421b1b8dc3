// Stand-in for androidx.core's TypefaceCompatBaseImpl (createFromFontInfo).
package fontsupport;

import android.content.Context;
import android.graphics.Typeface;

import fontprovider.FontInfo;

public interface TypefaceFactory {
    /**
     * Unlike androidx.core's TypefaceCompatBaseImpl.createFromFontInfo, this takes no
     * CancellationSignal as its second argument.
     */
    Typeface createFromFontInfo(Context context, FontInfo[] fonts, int style);
}
