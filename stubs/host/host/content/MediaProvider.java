// Stands in for Android's media provider (MediaStore, authority "media"): one SQLite table of the images
// and videos the app inserted, their bytes in files under the cache dir, the Bundle query arguments the
// app passes (selection, sort columns, limit, trashed matching), and the consent requests of
// MediaStore.createDeleteRequest/createTrashRequest/createFavoriteRequest, applied when the user allows.
package host.content;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class MediaProvider extends ContentProvider {
    private static SQLiteDatabase db;
    private static String pendingMethod;
    private static ClipData pendingItems;
    private static ContentValues pendingValues;

    @Override
    public boolean onCreate() {
        if (db != null) {
            db.close();
        }
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, media_type INTEGER, _display_name TEXT, mime_type TEXT,"
            + " _size INTEGER DEFAULT 0, date_added INTEGER, width INTEGER DEFAULT 0, height INTEGER DEFAULT 0,"
            + " bucket_id INTEGER, bucket_display_name TEXT, relative_path TEXT, duration INTEGER DEFAULT 0,"
            + " is_pending INTEGER DEFAULT 0, is_trashed INTEGER DEFAULT 0, is_favorite INTEGER DEFAULT 0)");
        return true;
    }

    private static boolean isItem(Uri uri) {
        return uri.getLastPathSegment().matches("\\d+");
    }

    private File file(Uri uri) {
        File file = new File(getContext().getCacheDir(), "media/" + ContentUris.parseId(uri));
        file.getParentFile().mkdirs();
        return file;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal signal) {
        Bundle args = queryArgs == null ? Bundle.EMPTY : queryArgs;
        List<String> where = new ArrayList<>();
        List<String> whereArgs = new ArrayList<>();
        if (args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION) != null) {
            where.add("(" + args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION) + ")");
            String[] selectionArgs = args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS);
            whereArgs.addAll(Arrays.asList(selectionArgs == null ? new String[0] : selectionArgs));
        }
        if (isItem(uri)) {
            where.add("_id=?");
            whereArgs.add(uri.getLastPathSegment());
        } else {
            if (uri.getPathSegments().contains("images") || uri.getPathSegments().contains("video")) {
                where.add("media_type=" + (uri.getPathSegments().contains("images") ? 1 : 3));
            }
            // Only trashed rows are filtered; pending rows appear in every query here, while the
            // platform also hides them by default unless QUERY_ARG_MATCH_PENDING asks for them.
            int trashed = args.getInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_DEFAULT);
            if (trashed != MediaStore.MATCH_INCLUDE) {
                where.add(trashed == MediaStore.MATCH_ONLY ? "is_trashed=1" : "is_trashed=0");
            }
        }
        String sort = args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER);
        String[] sortColumns = args.getStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS);
        if (sort == null && sortColumns != null) {
            boolean descending = args.getInt(ContentResolver.QUERY_ARG_SORT_DIRECTION) == ContentResolver.QUERY_SORT_DIRECTION_DESCENDING;
            sort = String.join(", ", sortColumns) + (descending ? " DESC" : " ASC");
        }
        String limit = args.containsKey(ContentResolver.QUERY_ARG_LIMIT) ? String.valueOf(args.getInt(ContentResolver.QUERY_ARG_LIMIT)) : null;
        return db.query("files", projection, where.isEmpty() ? null : String.join(" AND ", where),
            whereArgs.toArray(new String[0]), null, null, sort, limit);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Bundle args = new Bundle();
        args.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
        args.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
        args.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder);
        return query(uri, projection, args, null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // Any URI without a video segment is stored as an image, even an audio or files
        // collection, which the platform would type differently.
        row.put("media_type", uri.getPathSegments().contains("video") ? 3 : 1);
        row.put("date_added", System.currentTimeMillis() / 1000);
        String path = values.getAsString("relative_path");
        if (path != null) {
            row.put("bucket_display_name", path.substring(path.lastIndexOf('/') + 1));
            row.put("bucket_id", ("/storage/emulated/0/" + path).toLowerCase(Locale.ROOT).hashCode());
        }
        return ContentUris.withAppendedId(uri, db.insert("files", null, row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = new ContentValues(values);
        if (values.containsKey("is_pending")) {
            // The scan the platform runs when an item is published: its size and picture size.
            row.put("_size", file(uri).length());
            try {
                // Sizes come only from Exif tags, so a video or a file without them keeps 0 width
                // and height, whereas the platform's scan also measures videos.
                ExifInterface exif = new ExifInterface(file(uri));
                row.put("width", exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
                row.put("height", exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0));
            } catch (IOException e) {
                // An unreadable file keeps no picture size.
            }
        }
        return db.update("files", row, "_id=?", new String[] {uri.getLastPathSegment()});
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only item URIs are handled and the selection is ignored, while the platform deletes
        // every row of a collection that the selection matches.
        file(uri).delete();
        return db.delete("files", "_id=?", new String[] {uri.getLastPathSegment()});
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor cursor = db.rawQuery("SELECT mime_type FROM files WHERE _id=?", new String[] {uri.getLastPathSegment()})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /** A consent request: the change waits for the user, who is shown the returned PendingIntent. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Every method name is taken as a consent request and replaces any one still pending; the
        // platform provider answers many other methods.
        pendingMethod = method;
        pendingItems = extras.getParcelable(MediaStore.EXTRA_CLIP_DATA);
        pendingValues = extras.getParcelable(MediaStore.EXTRA_CONTENT_VALUES);
        Bundle out = new Bundle();
        out.putParcelable(MediaStore.EXTRA_RESULT,
            PendingIntent.getActivity(getContext(), 0, new Intent(method), PendingIntent.FLAG_IMMUTABLE));
        return out;
    }

    /** The user allowed the last consent request: its items are deleted or updated. Returns how many changed. */
    public static int allow(ContentResolver resolver) {
        int changed = 0;
        for (int i = 0; pendingItems != null && i < pendingItems.getItemCount(); i++) {
            Uri uri = pendingItems.getItemAt(i).getUri();
            changed += "create_delete_request".equals(pendingMethod)
                ? resolver.delete(uri, null, null) : resolver.update(uri, pendingValues, null, null);
        }
        pendingItems = null;
        return changed;
    }
}
