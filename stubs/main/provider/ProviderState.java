// Stand-in for emoji2's FontRequestEmojiCompatConfig.FontRequestMetadataLoader (lock, executor, load).
package provider;

import java.util.concurrent.Executor;

public abstract class ProviderState {
    public Object lock;
    public Executor executor;

    public abstract void register(ProviderCallback callback);
}
