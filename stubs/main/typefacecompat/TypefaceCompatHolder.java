// Stand-in for androidx.core's TypefaceCompat (its static sTypefaceCompatImpl).
package typefacecompat;

import fontsupport.TypefaceFactory;

public final class TypefaceCompatHolder {
    public static TypefaceFactory factory;
}
