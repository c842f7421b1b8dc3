// Stand-in for emoji2's FontRequestEmojiCompatConfig (its metadata loader).
package provider;

public final class ProviderHandle {
    public ProviderState holder;
}
