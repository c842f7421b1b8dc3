package app.aldavia;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.util.Map;
import java.util.regex.Pattern;
import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ImportMediaJob implements Function0 {
    public final AldaVia bridge;
    public final Map params;
    public final long deadlineMillis;

    public ImportMediaJob(AldaVia bridge, Map params, long deadlineMillis) {
        this.bridge = bridge;
        this.params = params;
        this.deadlineMillis = deadlineMillis;
    }

    @Override
    public final Object invoke() {
        Object parsed;
        AldaVia aldaVia = this.bridge;
        Context context = aldaVia.activity;
        try {
            parsed = Uri.parse(String.valueOf(MapsKt.getValue(params, "sourceUri")));
        } catch (Throwable e) {
            parsed = ResultKt.createFailure(e);
        }
        Uri uri = (Uri) (parsed instanceof Result.Failure ? null : parsed);
        if (uri != null && (Intrinsics.areEqual(uri.getScheme(), "content"))) {
            Map queryMediaInfo = aldaVia.queryMediaInfo(uri);
            Object displayNameValue = params.get("displayName");
            String displayName;
            if (displayNameValue == null || (displayName = displayNameValue.toString()) == null) {
                Object nameValue = queryMediaInfo.get("name");
                displayName = nameValue != null ? nameValue.toString() : "ACMEAPP-import-" + System.currentTimeMillis();
            }
            String safeMediaFileName = AldaVia.sanitizeFileName(displayName);
            String type = context.getContentResolver().getType(uri);
            if (type == null) {
                Object mimeTypeValue = queryMediaInfo.get("mimeType");
                type = mimeTypeValue != null ? mimeTypeValue.toString() : null;
                if (type == null) {
                    type = (!Intrinsics.areEqual(params.get("mediaType"), "video")) ? "image/*" : "video/*";
                }
            }
            boolean isVideo = Intrinsics.areEqual(params.get("mediaType"), "video") || StringsKt.startsWith(type, "video/", false);
            int sdkInt = Build.VERSION.SDK_INT;
            Uri collection = sdkInt >= 29 ? isVideo ? MediaStore.Video.Media.getContentUri("external_primary") : MediaStore.Images.Media.getContentUri("external_primary") : isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            ContentValues contentValues = new ContentValues();
            contentValues.put("_display_name", safeMediaFileName);
            contentValues.put("mime_type", type);
            if (sdkInt >= 29) {
                String directory = (!isVideo ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES);
                Object albumValue = params.get("albumName");
                String albumName;
                String sanitizeAlbumName;
                if (albumValue != null && (albumName = albumValue.toString()) != null) {
                    // Strip path separators and control characters, cap the length at 64.
                    String replaced = albumName.replace('/', '_');
                    Pattern pattern = Pattern.compile("[\\u0000-\\u001f]");
                    String cleaned = pattern.matcher(replaced).replaceAll("_");
                    sanitizeAlbumName = StringsKt.take(cleaned, 64);
                    if (StringsKt.isBlank(sanitizeAlbumName)) {
                        sanitizeAlbumName = "ACMEAPP";
                    }
                } else {
                    sanitizeAlbumName = null;
                }
                contentValues.put("relative_path", sanitizeAlbumName != null ? directory + "/" + sanitizeAlbumName : directory);
                contentValues.put("is_pending", Integer.valueOf(1));
            }
            Uri insert = context.getContentResolver().insert(collection, contentValues);
            if (insert != null) {
                try {
                    long copyStream = aldaVia.copyUri(uri, insert, deadlineMillis);
                    if (sdkInt >= 29) {
                        ContentResolver contentResolver = context.getContentResolver();
                        ContentValues pendingValues = new ContentValues();
                        pendingValues.put("is_pending", Integer.valueOf(0));
                        contentResolver.update(insert, pendingValues, null, null);
                    }
                    return MapsKt.mapOf(new Pair("id", insert.toString()), new Pair("name", safeMediaFileName), new Pair("mimeType", type), new Pair("sizeBytes", Long.valueOf(copyStream)), new Pair("type", isVideo ? "video" : "image"));
                } catch (Throwable e) {
                    try {
                        context.getContentResolver().delete(insert, null, null);
                    } catch (Throwable deleteError) {
                    }
                    throw e;
                }
            }
            throw new IllegalStateException("media_import_insert_failed");
        }
        throw new IllegalStateException("invalid_import_source");
    }
}
