// Stand-in for emoji2's MetadataRepo.
package emojirepo;

import android.graphics.Typeface;

public final class MetadataRepo {
    public MetadataRepo(Typeface typeface, Object metadataList) {
    }
}
