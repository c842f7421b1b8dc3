// Stand-in for emoji2's EmojiCompat.MetadataRepoLoaderCallback (its onFailed).
package permissions;

public abstract class PermissionMapper {
    public abstract void fail(Throwable throwable);
}
