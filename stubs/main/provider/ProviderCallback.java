// Stand-in for emoji2's BackgroundDefaultLoader MetadataRepoLoaderCallback.
package provider;

import java.util.concurrent.ThreadPoolExecutor;

import permissions.PermissionMapper;

/**
 * Constructor keeps neither argument.
 */
public final class ProviderCallback {
    public ProviderCallback(PermissionMapper callback, ThreadPoolExecutor executor) {
    }
}
