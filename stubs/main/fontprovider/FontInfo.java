// Stand-in for androidx.core's FontsContractCompat.FontInfo.
package fontprovider;

import android.net.Uri;

public class FontInfo {
    public int resultCode;
    public Uri uri;
}
