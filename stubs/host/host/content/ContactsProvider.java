// Stands in for Android's contacts provider (ContactsContract, authority "com.android.contacts"): raw
// contacts and their data rows (name, phones, emails) in SQLite, one contact per raw contact, answering
// the contacts, filter, lookup, raw_contacts, data, data/phones and data/emails URIs the app uses;
// batches (with back references) run through ContentProvider's own applyBatch.
package host.content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ContactsProvider extends ContentProvider {
    private static SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        if (db != null) {
            db.close();
        }
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_type TEXT,"
            + " account_name TEXT, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT)");
        db.execSQL("CREATE VIEW contacts AS SELECT r.contact_id AS _id, n.data1 AS display_name, n.data1 AS sort_key,"
            + " 'lookup-' || r.contact_id AS lookup FROM raw_contacts r LEFT JOIN data n ON n.raw_contact_id = r._id"
            + " AND n.mimetype = 'vnd.android.cursor.item/name' WHERE r.deleted = 0");
        db.execSQL("CREATE VIEW data_view AS SELECT d.*, r.contact_id AS contact_id FROM data d"
            + " JOIN raw_contacts r ON r._id = d.raw_contact_id WHERE r.deleted = 0");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        List<String> args = new ArrayList<>(Arrays.asList(selectionArgs == null ? new String[0] : selectionArgs));
        String table = segments.get(0);
        String where = selection;
        if (segments.size() == 3 && segments.get(1).equals("filter")) {
            where = and(where, "display_name LIKE ?");
            // A plain substring match on display_name, unlike the platform's filter, which matches
            // the start of name words.
            args.add("%" + segments.get(2) + "%");
        } else if (table.equals("data") && segments.size() == 2) {
            table = "data_view";
            where = and(where, "mimetype=?");
            args.add(segments.get(1).equals("phones") ? "vnd.android.cursor.item/phone_v2" : "vnd.android.cursor.item/email_v2");
        }
        return db.query(table, projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    private static String and(String selection, String clause) {
        return selection == null ? clause : "(" + selection + ") AND " + clause;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(uri.getPathSegments().get(0), null, values);
        if (uri.getPathSegments().get(0).equals("raw_contacts")) {
            // Each raw contact becomes its own contact with the same id, whereas the platform
            // provider aggregates matching raw contacts into one contact.
            db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] {id});
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(uri.getPathSegments().get(0), values, selection, selectionArgs);
    }

    /** Deletes data rows by selection, or a whole contact by its lookup URI (contacts/lookup/KEY/ID). */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (uri.getPathSegments().get(0).equals("data")) {
            return db.delete("data", selection, selectionArgs);
        }
        String[] id = {uri.getLastPathSegment()};
        db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id = ?)", id);
        // Rows are removed outright here; the platform provider only marks the raw contacts
        // deleted for a caller that is not a sync adapter.
        return db.delete("raw_contacts", "contact_id = ?", id);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
