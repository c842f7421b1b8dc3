// Stand-in for emoji2's FontRequestEmojiCompatConfig.FontProviderHelper.
package fontfetch;

public class FontProviderHelper {
}
