// Stand-in for emoji2's EmojiCompat.MetadataRepoLoaderCallback.
package common;

import emojirepo.MetadataRepo;

public abstract class PermissionMapper {
    public abstract void onLoaded(MetadataRepo metadataRepo);

    public abstract void onFailed(Throwable throwable);
}
