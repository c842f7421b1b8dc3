// Stands in for Android's calendar provider (CalendarContract, authority "com.android.calendar"): the
// calendars the script adds and the events the app writes, in SQLite, answering the calendars, events
// and instances/when/BEGIN/END URIs the app uses (an instance per event that overlaps the range).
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

public final class CalendarProvider extends ContentProvider {
    private static SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        if (db != null) {
            db.close();
        }
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, account_name TEXT,"
            + " account_type TEXT, calendar_access_level INTEGER, visible INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT,"
            + " eventLocation TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, allDay INTEGER DEFAULT 0)");
        // Each event yields exactly one instance; the platform provider would expand a repeating
        // event into one instance per occurrence.
        db.execSQL("CREATE VIEW instances AS SELECT _id AS event_id, calendar_id, title, eventLocation, allDay,"
            + " dtstart AS begin, dtend AS \"end\" FROM events");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if (!segments.get(0).equals("instances")) {
            return db.query(segments.get(0), projection, selection, selectionArgs, null, null, sortOrder);
        }
        List<String> args = new ArrayList<>(Arrays.asList(selectionArgs == null ? new String[0] : selectionArgs));
        args.add(segments.get(3));
        args.add(segments.get(2));
        String range = "begin <= ? AND \"end\" >= ?";
        return db.query("instances", projection, selection == null ? range : "(" + selection + ") AND " + range,
            args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Unlike the platform provider, the selection and the URI's table are ignored: only the
        // events row whose id ends the URI changes.
        return db.update("events", values, "_id=?", new String[] {uri.getLastPathSegment()});
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("events", "_id=?", new String[] {uri.getLastPathSegment()});
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
