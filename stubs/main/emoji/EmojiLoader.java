// Stand-in for emoji2's EmojiCompatInitializer.BackgroundDefaultLoader (its FontRequest).
package emoji;

public final class EmojiLoader {
    public Object request;
}
