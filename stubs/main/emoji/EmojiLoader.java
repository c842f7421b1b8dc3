// Stand-in for emoji2's EmojiCompatInitializer.BackgroundDefaultLoader (its FontRequest).
package emoji;

public abstract class EmojiLoader {
    public Object request;
}
