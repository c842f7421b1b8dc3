/*
 * Robolectric tests drive the photo, picker, contact and calendar actions through the device
 * control channel of MainActivity and check the reply maps and the activities they start. Fixtures
 * such as provider files, consent answers and calendars are seeded with op. Actions go through
 * call, either by exec, which waits for the finished reply, or by ask, which leaves it pending
 * until answer or a consent operation settles it. setUp starts a fresh Host and grants every
 * media, contact and calendar permission, so a test that needs a denial revokes one itself.
 */
package app.aldavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.renbevik.allcan.MainActivity;

import host.ContentHost;
import host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ContentActionsTest {
    // 142-byte JPEGs that hold only EXIF GPS tags: Oslo (59.9139, 10.7522) and Bergen (60.3913, 5.3221).
    private static final String OSLO = "/9j/4QCIRXhpZgAASUkqAAgAAAABACWIBAABAAAAGgAAAAAAAAAEAAEAAgACAAAATgAAAAIABQADAAAAUAAAAAMAAgACAAAARQAAAAQABQADAAAAaAAAAAAAAAA7AAAAAQAAADYAAAABAAAAjBMAAGQAAAAKAAAAAQAAAC0AAAABAAAAGAMAAGQAAAD/2Q==";
    private static final String BERGEN = "/9j/4QCIRXhpZgAASUkqAAgAAAABACWIBAABAAAAGgAAAAAAAAAEAAEAAgACAAAATgAAAAIABQADAAAAUAAAAAMAAgACAAAARQAAAAQABQADAAAAaAAAAAAAAAA8AAAAAQAAABcAAAABAAAANAsAAGQAAAAFAAAAAQAAABMAAAABAAAApAcAAGQAAAD/2Q==";
    /**
     * Imported photo ids are this prefix plus a counter that starts at 1 in import order;
     * importTwo asserts that Oslo gets "1", so later tests take id 1 as Oslo and id 2 as Bergen.
     */
    private static final String MEDIA = "content://media/external_primary/images/media/";
    private static final String MARCH = "2030-03-01T00:00:00Z";
    private Host host;

    @Before
    public void setUp() {
        host = Host.start();
        // Granting everything up front means a test reaches the action's own checks and does not
        // stop at a permission prompt.
        host.setPermissions(true, "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
            "android.permission.ACCESS_MEDIA_LOCATION", "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS",
            "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR");
    }

    /**
     * org.json accepts single quotes and unquoted keys, so fixture lines can be written compactly;
     * the host field picks the ContentHost operation, and its return value is handed back, for
     * example the JSONObject from content.read.
     */
    private Object op(String line) throws Exception {
        JSONObject json = new JSONObject(line);
        return ContentHost.run(host, json.getString("host"), json);
    }

    /**
     * input is a flat key, value, key, value list, so an odd length throws on input[i + 1]. Map.of
     * rejects null values, which means action must not be null. waitMs bounds how long host.call
     * blocks before it returns the reply, whether or not the reply has finished.
     */
    private Host.Reply call(long expiresAtMs, long waitMs, String action, Object... input) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < input.length; i += 2) {
            values.put((String) input[i], input[i + 1]);
        }
        Map<String, Object> args = Map.of("action", action, "input", values, "expiresAtMs", expiresAtMs);
        return host.call(MainActivity.DEVICE_CONTROL_CHANNEL, "execute", args, waitMs);
    }

    private Host.Reply exec(String action, Object... input) {
        return call(System.currentTimeMillis() + 60000, 5000, action, input);
    }

    /** Starts an action that waits for the user (a picker, a consent dialog). */
    private Host.Reply ask(String action, Object... input) {
        // With a wait of 0 the reply returns while the action still waits for a picker or consent,
        // and assertFalse proves that it has not finished on its own.
        Host.Reply reply = call(System.currentTimeMillis() + 60000, 0, action, input);
        assertFalse(reply.done);
        return reply;
    }

    /**
     * The result codes follow Android: -1 is RESULT_OK and 0 is RESULT_CANCELED. uris is JSON
     * array text placed into the result data, and null sends no data at all.
     */
    private Host.Reply answer(Host.Reply reply, int resultCode, String uris) throws Exception {
        host.answerActivity(resultCode, uris == null ? null : Host.resultData(new JSONObject("{uris:" + uris + "}")));
        host.waitFor(reply, 5000);
        return reply;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> output(Host.Reply reply) {
        // The whole reply map is the failure message, so a failed or denied action shows its error
        // code instead of only a status mismatch.
        assertEquals(String.valueOf(reply.map()), "completed", reply.map().get("status"));
        return (Map<String, Object>) reply.map().get("output");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> items(Host.Reply reply) {
        return (List<Map<String, Object>>) output(reply).get("items");
    }

    private static String error(Host.Reply reply) {
        return (String) reply.map().get("error");
    }

    /**
     * Two files are written to the host.files provider and then imported. Only Oslo is given an
     * album name, which is why photos.albums later lists both "Trip" and "Pictures". The size
     * check of 142 matches the byte length of each fixture.
     */
    private void importTwo() throws Exception {
        op("{host:'content.file', name:'oslo.jpg', base64:'" + OSLO + "'}");
        op("{host:'content.file', name:'bergen.jpg', base64:'" + BERGEN + "'}");
        assertEquals(MEDIA + "1", output(exec("photos.import", "sourceUri", "content://host.files/oslo.jpg", "albumName", "Trip")).get("id"));
        assertEquals(142L, output(exec("photos.import", "sourceUri", "content://host.files/bergen.jpg")).get("sizeBytes"));
    }

    @Test
    public void importedPhotosAreListedCountedAndGrouped() throws Exception {
        importTwo();
        // With two photos and a limit of 1, the first page returns nextCursor "1", which is the
        // offset of the second photo.
        Host.Reply page = exec("photos.list", "limit", 1);
        assertEquals("1", output(page).get("nextCursor"));
        Object next = items(exec("photos.list", "limit", 1, "cursor", "1")).get(0).get("name");
        // The photos are compared as a set because the test does not fix the listing order.
        assertEquals(Set.of("oslo.jpg", "bergen.jpg"), Set.of(items(page).get(0).get("name"), next));
        assertEquals(2, output(exec("photos.stats")).get("count"));
        assertEquals(Set.of("Trip", "Pictures"), Set.copyOf(items(exec("photos.albums")).stream().map(a -> a.get("name")).toList()));
    }

    @Test
    public void albumsArePartialPastTheScanCap() {
        // 5001 rows in one folder is one more than the scan cap of 5000. The single album reports
        // partial true and stops counting at 5000.
        ContentValues[] rows = new ContentValues[5001];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new ContentValues();
            rows[i].put("relative_path", "Pictures/Bulk");
        }
        host.activity.getContentResolver().bulkInsert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows);
        Host.Reply albums = exec("photos.albums");
        assertEquals(true, output(albums).get("partial"));
        assertEquals(5000, items(albums).get(0).get("count"));
    }

    @Test
    public void nearKeepsThePhotosWithinTheClampedRadius() throws Exception {
        importTwo();
        // 500 km is clamped to 100 km: Bergen, 300 km away, is left out.
        List<Map<String, Object>> near = items(exec("photos.near", "latitude", 59.91, "longitude", 10.75, "radiusMeters", 500000));
        assertEquals(1, near.size());
        assertEquals("oslo.jpg", near.get(0).get("name"));
    }

    @Test
    public void consentedChangesReachTheStore() throws Exception {
        importTwo();
        // photos.favorite waits until content.consent answers it. It then completes with no output
        // map, and the photo becomes visible under the favorite filter.
        Host.Reply favorite = ask("photos.favorite", "ids", List.of(MEDIA + "1"), "favorite", true);
        op("{host:'content.consent'}");
        assertEquals(Map.of("status", "completed"), favorite.map());
        assertEquals("oslo.jpg", items(exec("photos.list", "favorite", true)).get(0).get("name"));
        ask("photos.trash", "ids", List.of(MEDIA + "2"));
        op("{host:'content.consent'}");
        // Cancelling the restore with result 0 leaves Bergen trashed, and the trashed filter still
        // lists it.
        assertEquals("canceled", answer(ask("photos.restore", "ids", List.of(MEDIA + "2")), 0, null).map().get("status"));
        assertEquals("bergen.jpg", items(exec("photos.list", "trashed", true)).get(0).get("name"));
        ask("photos.delete", "ids", List.of(MEDIA + "1"));
        op("{host:'content.consent'}");
        // The count is 0 because Oslo is deleted and Bergen stays trashed, so stats leaves trashed
        // photos out.
        assertEquals(0, output(exec("photos.stats")).get("count"));
    }

    @Test
    public void exportCopiesThePhotoToTheChosenDocument() throws Exception {
        importTwo();
        // Export waits for a document to be chosen. Answering OK with copy.jpg writes all 142
        // bytes, and reading them back gives the same base64 as OSLO.
        Host.Reply export = answer(ask("photos.export", "id", MEDIA + "1"), -1, "['content://host.files/copy.jpg']");
        assertEquals(142L, output(export).get("sizeBytes"));
        assertEquals(OSLO, ((JSONObject) op("{host:'content.read', uri:'content://host.files/copy.jpg'}")).get("base64"));
    }

    @Test
    public void shareAndOpenStartTheSystemScreens() {
        // No photos are imported in this test, so share and open succeed for ids that only have
        // the right form. Share wraps an ACTION_SEND_MULTIPLE intent in a chooser.
        output(exec("photos.share", "ids", List.of(MEDIA + "1", MEDIA + "2")));
        Intent chooser = host.shadow().getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        output(exec("photos.open", "id", MEDIA + "1"));
        assertEquals(Uri.parse(MEDIA + "1"), host.shadow().getNextStartedActivity().getData());
        assertEquals(false, output(exec("photos.create_album", "name", "Trip")).get("created"));
    }

    @Test
    public void pickersCopyThePickedFiles() throws Exception {
        importTwo();
        op("{host:'content.file', name:'notes.txt', text:'Buy milk'}");
        // One picked URI is a media item and the other is a provider file. Both are copied, and
        // each reported path starts with the picked-upload prefix.
        Host.Reply photos = answer(ask("photos.pick", "limit", 2), -1, "['" + MEDIA + "1', 'content://host.files/bergen.jpg']");
        assertEquals(2, output(photos).get("count"));
        assertTrue(items(photos).get(0).get("path").toString().startsWith("/var/lib/.ahchat/mobile-media/picked-upload-"));
        Host.Reply files = answer(ask("files.pick"), -1, "['content://host.files/notes.txt']");
        // "Buy milk" is 8 bytes.
        assertEquals(8L, items(files).get(0).get("sizeBytes"));
        // The three copies (two photos and one file) are found under the app files directory,
        // although the reported paths use a different root.
        assertEquals(3, new File(host.activity.getFilesDir(), "AldaVia/data/.ahchat/mobile-media").list().length);
    }

    @Test
    public void contactsAreCreatedFoundUpdatedAndDeleted() {
        // Contact ids start at "1" in creation order.
        assertEquals("1", output(exec("contacts.create", "name", "Ada Lovelace", "phoneNumbers", List.of("+47 400 00 001"))).get("id"));
        output(exec("contacts.create", "name", "Alan Turing", "emails", List.of("alan@example.com")));
        // "lov" matches the first contact's surname even though its capital letter differs, so the
        // search ignores case and matches substrings.
        Map<String, Object> ada = items(exec("contacts.search", "query", "lov")).get(0);
        assertEquals(List.of("+47 400 00 001"), ada.get("phoneNumbers"));
        // An empty phoneNumbers list clears the stored numbers, while emails that were never set
        // come back as an empty list.
        output(exec("contacts.update", "id", "1", "name", "Ada King", "phoneNumbers", List.of()));
        assertEquals(Map.of("id", "1", "name", "Ada King", "phoneNumbers", List.of(), "emails", List.of()),
            output(exec("contacts.get", "id", "1")).get("item"));
        // Only id "2" exists, so "42" is skipped without an error and deleted is 1.
        assertEquals(1, output(exec("contacts.delete", "ids", List.of("2", "42"))).get("deleted"));
        assertEquals(1, output(exec("contacts.list")).get("count"));
    }

    @Test
    public void calendarEventsAreListedInTheirRange() throws Exception {
        op("{host:'content.calendar', name:'Holidays', account:'a', accessLevel:200}");
        op("{host:'content.calendar', name:'Personal', account:'a'}");
        assertEquals(false, items(exec("calendar.calendars")).get(0).get("writable"));
        Map<String, Object> created = output(exec("calendar.create", "title", "Dentist", "startAt", "2030-03-04T09:00:00Z", "endAt", "2030-03-04T10:00:00Z"));
        exec("calendar.create", "title", "Flight", "startAt", "2030-04-01T06:00:00Z", "endAt", "2030-04-01T08:00:00Z");
        List<Map<String, Object>> march = items(exec("calendar.list", "startAt", MARCH, "endAt", "2030-03-31T00:00:00Z"));
        assertEquals(List.of(created.get("id")), march.stream().map(e -> e.get("id")).toList());
        assertEquals("2", march.get(0).get("calendarId"));
        // Event 1 is moved into the following month. The delete then removes event 2 and ignores
        // the missing id 9, which leaves only event 1 for freebusy to report.
        exec("calendar.update", "id", "1", "startAt", "2030-04-02T09:00:00Z", "endAt", "2030-04-02T10:00:00Z");
        assertEquals(1, output(exec("calendar.delete", "ids", List.of("2", "9"))).get("deleted"));
        Host.Reply busy = exec("calendar.freebusy", "startAt", MARCH, "endAt", "2030-04-30T00:00:00Z");
        // The two values are the moved event's start and end in epoch milliseconds: 1901354400000
        // − 1901350800000 = 3600000, which is one hour.
        assertEquals(List.of(Map.of("id", "1", "calendarId", "2", "startAtMs", 1901350800000L, "endAtMs", 1901354400000L)), items(busy));
    }

    @Test
    public void listsAreClampedToAtLeastOneItem() throws Exception {
        importTwo();
        exec("contacts.create", "name", "Ada");
        exec("contacts.create", "name", "Alan");
        op("{host:'content.calendar', name:'Personal', account:'a'}");
        exec("calendar.create", "title", "A", "startAt", "2030-03-04T09:00:00Z", "endAt", "2030-03-04T10:00:00Z");
        exec("calendar.create", "title", "B", "startAt", "2030-03-05T09:00:00Z", "endAt", "2030-03-05T10:00:00Z");
        // A limit of 0 is raised to 1, and the cursor acts as an offset: cursor 1 gives next 2,
        // and the negative cursor is treated as 0, which gives next 1.
        assertEquals("2", output(exec("photos.list", "limit", 0, "cursor", "1")).get("nextCursor"));
        assertEquals("1", output(exec("photos.list", "limit", 0, "cursor", "-9")).get("nextCursor"));
        assertEquals("1", output(exec("contacts.list", "limit", 0)).get("nextCursor"));
        assertEquals(1, output(exec("calendar.list", "startAt", MARCH, "endAt", "2030-03-31T00:00:00Z", "limit", 0)).get("count"));
    }

    @Test
    public void invalidInputIsRefused() {
        assertEquals("invalid_media_ids", error(exec("photos.delete", "ids", List.of())));
        assertEquals("invalid_media_ids", error(exec("photos.share", "ids", List.of("https://example.com/a.jpg"))));
        assertEquals("invalid_media_id", error(exec("photos.export", "id", "content://com.example/1")));
        assertEquals("invalid_import_source", error(exec("photos.import", "sourceUri", "file:///sdcard/a.jpg")));
        assertEquals("contact_not_found", error(exec("contacts.update", "id", "42", "name", "x")));
        assertEquals("invalid_calendar_range", error(exec("calendar.list", "startAt", MARCH, "endAt", MARCH)));
        assertEquals("invalid_calendar_range", error(exec("calendar.list", "startAt", MARCH, "endAt", "2031-03-03T00:00:00Z")));
        assertEquals(0, output(exec("calendar.list", "startAt", MARCH, "endAt", "2031-03-02T00:00:00Z")).get("count"));
    }

    @Test
    public void deniedPermissionIsAnsweredWithTheActionPrefix() {
        // Only calendar writing is revoked. The call does not wait, so the action is still pending
        // on the permission request when answerPermissions denies it and returns the request code.
        host.setPermissions(false, "android.permission.WRITE_CALENDAR");
        Host.Reply reply = call(System.currentTimeMillis() + 60000, 0, "calendar.delete", "ids", List.of("1"));
        assertEquals(7801, host.answerPermissions(false));
        // The error code takes its prefix from the action's group, which here is "calendar".
        assertEquals(Map.of("status", "denied", "error", "calendar_permission_denied"), reply.map());
    }

    @Test
    public void onePickerAtATimeAndACancelledPickerIsCanceled() throws Exception {
        // While this picker is open, any other action that needs an activity result is refused
        // with activity_request_busy. That includes export and a trash consent.
        Host.Reply pick = ask("photos.pick");
        assertEquals("activity_request_busy", error(exec("files.pick")));
        assertEquals("activity_request_busy", error(exec("photos.export", "id", MEDIA + "1")));
        assertEquals("activity_request_busy", error(exec("photos.trash", "ids", List.of(MEDIA + "1"))));
        assertEquals(Map.of("status", "canceled"), answer(pick, 0, null).map());
        // Once the first picker is cancelled, the activity slot is free and a new picker can
        // start.
        ask("files.pick");
    }

    @Test
    public void aPickAnsweredAfterTheDeadlineIsExpired() throws Exception {
        op("{host:'content.file', name:'notes.txt', text:'Buy milk'}");
        // The deadline is 300 ms ahead, and the real 400 ms sleep passes it. Because the deadline
        // comes from System.currentTimeMillis, the test waits in wall time rather than advancing
        // the clock.
        Host.Reply pick = call(System.currentTimeMillis() + 300, 0, "files.pick");
        Thread.sleep(400);
        // An answer that arrives after the deadline is turned into an expiry error instead of a
        // result.
        assertEquals("mobile_device_request_expired", error(answer(pick, -1, "['content://host.files/notes.txt']")));
    }
}
