// Stand-in for emoji2's FontRequestEmojiCompatConfig.FontRequestMetadataLoader.
package emojiloader;

import android.content.Context;

import common.PermissionMapper;
import fontfetch.FontProviderHelper;
import fontprovider.FontInfo;

public abstract class EmojiLoader {
    public Object lock;
    public PermissionMapper callback;
    public FontProviderHelper fontProviderHelper;
    public Context context;

    public abstract FontInfo fetchFont();

    public abstract void cleanUp();
}
