// Host stand-ins for the content jobs (see README): installed by the start, driven by "content.*" script lines.
// The media, contacts and calendar providers are host.content.MediaProvider, ContactsProvider and
// CalendarProvider under the system authorities; host.content.FilesProvider (content://host.files/NAME)
// holds the documents that a picker hands back, an import reads or an export writes.
package host;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;

import host.content.CalendarProvider;
import host.content.ContactsProvider;
import host.content.FilesProvider;
import host.content.MediaProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class ContentHost {
    private ContentHost() {
    }

    static void install(Application app) {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        Robolectric.setupContentProvider(FilesProvider.class, FilesProvider.ROOT.getAuthority());
    }

    public static Object run(Host host, String op, JSONObject line) throws Exception {
        ContentResolver resolver = host.activity.getContentResolver();
        switch (op) {
            case "content.file": {
                // A document {name, text|base64}: prints its content URI.
                Uri uri = Uri.withAppendedPath(FilesProvider.ROOT, line.getString("name"));
                byte[] bytes = line.has("base64")
                    ? Base64.decode(line.getString("base64"), Base64.DEFAULT)
                    : line.getString("text").getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = resolver.openOutputStream(uri, "w")) {
                    out.write(bytes);
                }
                return uri.toString();
            }
            case "content.read": {
                // What a content URI {uri} holds: its size and its bytes in base64.
                try (InputStream in = resolver.openInputStream(Uri.parse(line.getString("uri")))) {
                    byte[] bytes = in.readAllBytes();
                    return new JSONObject().put("size", bytes.length).put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP));
                }
            }
            case "content.calendar": {
                // An account's calendar {name, account, accessLevel?}, as its sync adapter adds it: prints its id.
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, line.getString("name"));
                values.put(CalendarContract.Calendars.ACCOUNT_NAME, line.getString("account"));
                values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, line.optInt("accessLevel", CalendarContract.Calendars.CAL_ACCESS_OWNER));
                return ContentUris.parseId(resolver.insert(CalendarContract.Calendars.CONTENT_URI, values));
            }
            case "content.consent": {
                // The user allows the media consent dialog: the system makes the change, then the app gets RESULT_OK.
                int changed = MediaProvider.allow(resolver);
                JSONObject answered = host.answerActivity(-1, null);
                return (answered == null ? new JSONObject() : answered).put("changed", changed);
            }
            default:
                throw new IllegalArgumentException("unknown host operation " + op);
        }
    }
}
