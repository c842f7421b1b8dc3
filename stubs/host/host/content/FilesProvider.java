// Stands in for the documents that the system's pickers hand back and that an export creates
// (content://host.files/NAME): files under the cache dir, with the openable columns, a type guessed from
// the name, reads and writes.
package host.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

public final class FilesProvider extends ContentProvider {
    public static final Uri ROOT = Uri.parse("content://host.files");

    @Override
    public boolean onCreate() {
        return true;
    }

    private File file(Uri uri) {
        File file = new File(getContext().getCacheDir(), "files/" + uri.getLastPathSegment());
        file.getParentFile().mkdirs();
        return file;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        if (file(uri).exists()) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add("_display_name", uri.getLastPathSegment());
            row.add("_size", file(uri).length());
            row.add("mime_type", getType(uri));
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The type comes only from the name's extension, so an unknown or missing extension gives
        // null, while a document provider must report a MIME type for each document.
        return URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return file(uri).delete() ? 1 : 0;
    }
}
