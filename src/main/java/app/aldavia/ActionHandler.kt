/*
 * ActionHandler wraps one device action in a callable object: the numeric kind picks a branch in
 * invoke, which casts the stored target, action name and arguments, then queries or changes
 * platform content providers, the geocoder or the Open-Meteo forecast service. Kinds 0 to 5 handle
 * media listing, contacts, calendar (passed to handleCalendar), geocoding, weather and media
 * deletion, and any other kind takes a separate forwarding path. Most branches get the activity
 * from the AldaVia target and use its companion helpers to turn cursor rows or JSON into maps.
 * They return plain maps, usually items plus count. The secondary constructors either take the
 * kind explicitly or fix it to 4 or 5, so the fields must hold the types the matching branch casts
 * to, or the casts in invoke fail.
 */
package app.aldavia

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.MediaStore
import app.aldavia.AldaVia.Companion.getIntColumn
import app.aldavia.AldaVia.Companion.getLongColumn
import app.aldavia.AldaVia.Companion.getStringColumn
import app.aldavia.AldaVia.Companion.mediaToMap
import app.aldavia.AldaVia.Companion.toLimitedMap
import java.net.URL
import java.time.Instant
import java.util.Locale
import javax.net.ssl.HttpsURLConnection

/**
 * Implements the Kotlin function type () -> Any?, so an instance can be passed wherever a
 * no-argument function is expected; all four fields are untyped and are interpreted only inside
 * invoke, according to kind.
 */
class ActionHandler(val kind: Int, val target: Any?, val action: Any?, val args: Any?) :
    () -> Any? {
    /**
     * Takes the kind explicitly; the constructors differ in parameter types and order, which is
     * how overload resolution tells them apart.
     */
    constructor(action: String, target: AldaVia, args: Map<*, *>, kind: Int) :
            this(kind, target, action, args)
    /**
     * Always builds kind 4, the weather branch.
     */
    constructor(action: String, args: Map<*, *>, target: AldaVia) :
            this(4, target, action, args)
    /**
     * Always builds kind 5, whose branch treats args as a list of content URIs to delete.
     */
    constructor(args: List<*>, action: String, target: AldaVia) :
            this(5, target, action, args)


    /**
     * Dispatches calendar.* action names against CalendarContract; an unknown name throws
     * IllegalStateException, and required keys read with getValue throw NoSuchElementException
     * when absent.
     */
    private fun handleCalendar(): Any? {
        val action = action as String
        val activity = (target as AldaVia).activity
        val args = args as Map<String, Any?>
        return when (action) {
            "calendar.list", "calendar.freebusy" -> {
                // startAt and endAt must be text that Instant.parse accepts, meaning an ISO-8601
                // instant; anything else throws DateTimeParseException.
                val start = Instant.parse(args.getValue("startAt").toString()).toEpochMilli()
                val end = Instant.parse(args.getValue("endAt").toString()).toEpochMilli()
                // The window must be non-empty and at most 366 days long: 366 × 86,400,000 =
                // 31,622,400,000 ms. Equal start and end are rejected, as is any span one
                // millisecond longer than that.
                if (end <= start || end - start > 366L * 86_400_000L) {
                    throw IllegalArgumentException("invalid_calendar_range")
                }
                // A numeric limit is clamped, so 500 becomes 100 and 0 becomes 1; a missing or
                // non-numeric value gives 50.
                val limit = (args["limit"] as? Number)?.toInt()?.coerceIn(1, 100) ?: 50
                val builder =
                    CalendarContract.Instances.CONTENT_URI.buildUpon()
                // The Instances URI expects begin and then end appended as path segments, and the
                // provider expands recurring events into the occurrences that fall inside that
                // window.
                ContentUris.appendId(builder, start)
                ContentUris.appendId(builder, end)
                // The selection and its argument both come from calendarId, so the single
                // placeholder is only used when a value exists to fill it.
                val selection = if (args["calendarId"] != null) {
                    "${CalendarContract.Instances.CALENDAR_ID}=?"
                } else {
                    null
                }
                val selectionArgs = args["calendarId"]?.let { arrayOf(it.toString()) }
                val items = mutableListOf<Map<String, Any?>>()
                activity.contentResolver.query(
                    builder.build(),
                    arrayOf(
                        CalendarContract.Instances.EVENT_ID,
                        CalendarContract.Instances.CALENDAR_ID,
                        CalendarContract.Instances.TITLE,
                        CalendarContract.Instances.BEGIN,
                        CalendarContract.Instances.END,
                        CalendarContract.Instances.EVENT_LOCATION,
                        CalendarContract.Instances.ALL_DAY
                    ),
                    selection,
                    selectionArgs,
                    "${CalendarContract.Instances.BEGIN} ASC"
                )?.use { cursor ->
                    while (cursor.moveToNext() && items.size < limit) {
                        // Event and calendar ids are returned as strings, while start and end stay
                        // epoch milliseconds.
                        val item = mapOf(
                            "id" to cursor.getLongColumn(CalendarContract.Instances.EVENT_ID).toString(),
                            "calendarId" to cursor.getLongColumn(CalendarContract.Instances.CALENDAR_ID).toString(),
                            "title" to cursor.getStringColumn(CalendarContract.Instances.TITLE),
                            "startAtMs" to cursor.getLongColumn(CalendarContract.Instances.BEGIN),
                            "endAtMs" to cursor.getLongColumn(CalendarContract.Instances.END),
                            "location" to cursor.getStringColumn(CalendarContract.Events.EVENT_LOCATION),
                            "allDay" to (cursor.getIntColumn(CalendarContract.Instances.ALL_DAY) == 1)
                        )
                        // For calendar.freebusy each row keeps only id, calendarId, startAtMs and
                        // endAtMs, dropping title, location and allDay.
                        items.add(if (action == "calendar.freebusy") item.filterKeys { it in setOf("id", "calendarId", "startAtMs", "endAtMs") } else item)
                    }
                }
                // The count is the number of rows actually collected, so it never exceeds the
                // limit even when more instances match.
                mapOf("items" to items, "count" to items.size)
            }
            "calendar.create" -> {
                // Without an explicit calendar, the first visible writable calendar is used.
                val calendarId = (args["calendarId"]?.toString()?.toLongOrNull())
                    ?: activity.contentResolver.query(
                        CalendarContract.Calendars.CONTENT_URI,
                        arrayOf(CalendarContract.Calendars._ID),
                        "${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL}>=? AND ${CalendarContract.Calendars.VISIBLE}=1",
                        arrayOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString()),
                        null
                    )?.use { if (it.moveToFirst()) it.getLong(0) else null }
                    ?: throw IllegalStateException("writable_calendar_unavailable")
                // With partial = false, the values come from AldaVia.calendarValues; the calendar
                // id is put afterwards, so it replaces any CALENDAR_ID already in the values.
                val values = AldaVia.calendarValues(args, partial = false).apply {
                    put(CalendarContract.Events.CALENDAR_ID, calendarId)
                }
                // A null URI from insert means the provider rejected the row, which is turned into
                // an exception instead of a result.
                val uri = activity.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
                    ?: throw IllegalStateException("calendar_create_failed")
                // parseId reads the numeric last path segment of the returned event URI.
                mapOf("id" to ContentUris.parseId(uri).toString(), "created" to true)
            }
            "calendar.update" -> {
                // The id is required, and text that is not a number throws NumberFormatException
                // before any update is made.
                val id = args.getValue("id").toString().toLong()
                val values = AldaVia.calendarValues(args, partial = true)
                // A calendarId that does not parse as a long is ignored, not reported as an error.
                args["calendarId"]?.toString()?.toLongOrNull()?.let { values.put(CalendarContract.Events.CALENDAR_ID, it) }
                val updated = activity.contentResolver.update(
                    ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id),
                    values,
                    null,
                    null
                )
                // An id that matches no event gives updated = false rather than an exception.
                mapOf("id" to id.toString(), "updated" to (updated > 0))
            }
            "calendar.delete" -> {
                // Only the first 50 ids are used. Each id is converted with toLong, so a
                // non-numeric entry throws partway through and leaves earlier deletions in place.
                val ids = args["ids"] as List<*>
                var changed = 0
                ids.take(50).forEach { raw ->
                    changed += activity.contentResolver.delete(
                        ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, raw.toString().toLong()),
                        null,
                        null
                    )
                }
                // deleted is the sum of the row counts the provider reports, so ids that did not
                // exist add nothing.
                mapOf("deleted" to changed)
            }
            "calendar.calendars" -> {
                val limit = (args["limit"] as? Number)?.toInt()?.coerceIn(1, 100) ?: 50
                val items = mutableListOf<Map<String, Any?>>()
                // All calendars are listed with no filter, sorted by display name. writable uses
                // the same access-level threshold as the default-calendar lookup in
                // calendar.create.
                activity.contentResolver.query(
                    CalendarContract.Calendars.CONTENT_URI,
                    arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.VISIBLE),
                    null,
                    null,
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME
                )?.use { c ->
                    while (c.moveToNext() && items.size < limit) items.add(mapOf("id" to c.getLongColumn(CalendarContract.Calendars._ID).toString(), "name" to c.getStringColumn(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME), "account" to c.getStringColumn(CalendarContract.Calendars.ACCOUNT_NAME), "writable" to (c.getIntColumn(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL) >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR), "visible" to (c.getIntColumn(CalendarContract.Calendars.VISIBLE) == 1)))
                }
                mapOf("items" to items, "count" to items.size)
            }
            else -> throw IllegalStateException("unknown_calendar_action")
        }
    }

    /**
     * Each kind reads its own shape of action, target and args; kind 2 is handled entirely in
     * handleCalendar.
     */
    override fun invoke(): Any? = when (kind) {
        // Kind 0 queries the external MediaStore Files collection. Filters go into clauses joined
        // with AND, and each ? placeholder gets its value in clauseArgs in the same order.
        0 -> run {
            val action = action as String
            val target = target as AldaVia
            val args = args as Map<String, Any?>
            val resolver = target.activity.contentResolver
            val collection = MediaStore.Files.getContentUri("external")
            val clauses = mutableListOf<String>()
            val clauseArgs = mutableListOf<String>()
            // mediaType selects "image", "video", or both types for any other value or when it is
            // missing.
            when (args["mediaType"]?.toString() ?: "all") {
                "image" -> clauses += "${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}"
                "video" -> clauses += "${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}"
                else -> clauses += "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE},${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO})"
            }
            // albumId is matched against BUCKET_ID through a placeholder, so its text is bound as
            // a value rather than inserted into the SQL.
            args["albumId"]?.toString()?.let {
                clauses += "${MediaStore.MediaColumns.BUCKET_ID}=?"
                clauseArgs += it
            }
            // The favorite filter applies only on API 30 and later and only when the value is a
            // real Boolean; otherwise it is silently left out.
            if (Build.VERSION.SDK_INT >= 30 && args["favorite"] is Boolean) {
                clauses += "${MediaStore.MediaColumns.IS_FAVORITE}=?"
                clauseArgs += if (args["favorite"] == true) "1" else "0"
            }
            val limit = (args["limit"] as? Number)?.toInt()?.coerceIn(1, 100) ?: 50
            // The cursor argument is a row offset carried as a string and clamped to 0..100,000;
            // non-numeric text gives 0.
            val offset = args["cursor"]?.toString()?.toIntOrNull()?.coerceIn(0, 100_000) ?: 0
            val projection = mutableListOf(
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT,
                MediaStore.MediaColumns.BUCKET_ID,
                MediaStore.MediaColumns.BUCKET_DISPLAY_NAME
            )
            // DURATION, IS_FAVORITE and IS_TRASHED are requested only on the API levels where
            // MediaStore defines them, so older devices get a shorter projection.
            if (Build.VERSION.SDK_INT >= 29) projection += MediaStore.MediaColumns.DURATION
            if (Build.VERSION.SDK_INT >= 30) projection += listOf(
                MediaStore.MediaColumns.IS_FAVORITE,
                MediaStore.MediaColumns.IS_TRASHED
            )
            val projectionArray = projection.toTypedArray()
            // Selection, sorting and the row limit are passed as query arguments.
            val queryArgs = android.os.Bundle().apply {
                // Without optional filters the selection contains just the media-type clause, so
                // it is never empty.
                putString(ContentResolver.QUERY_ARG_SQL_SELECTION, clauses.joinToString(" AND "))
                putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, clauseArgs.toTypedArray())
                putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, arrayOf(MediaStore.MediaColumns.DATE_ADDED))
                putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING)
                if (action != "photos.stats") {
                    // The limit covers skipped rows too, so the page can be reached: offset 100
                    // and limit 50 ask for 150 rows. Albums ask for 5001 rows past the offset so
                    // that a row past the 5000 scan cap can be detected. Stats set no limit, so
                    // the count covers every matching row.
                    putInt(ContentResolver.QUERY_ARG_LIMIT, offset + if (action == "photos.albums") 5001 else limit)
                }
                // On API 30 and later, trashed = true returns only trashed items; any other value
                // excludes them.
                if (Build.VERSION.SDK_INT >= 30) putInt(
                    MediaStore.QUERY_ARG_MATCH_TRASHED,
                    if (args["trashed"] == true) MediaStore.MATCH_ONLY else MediaStore.MATCH_EXCLUDE
                )
            }
            // The Bundle overload of query, which carries the row limit, exists from API 26
            // onward.
            val cursor = if (Build.VERSION.SDK_INT >= 26) {
                resolver.query(
                    collection,
                    projectionArray,
                    queryArgs,
                    null
                )
            } else {
                // Older platforms take the same filter as a plain selection without a row limit.
                resolver.query(
                    collection,
                    projectionArray,
                    clauses.joinToString(" AND "),
                    clauseArgs.toTypedArray(),
                    "${MediaStore.MediaColumns.DATE_ADDED} DESC"
                )
            }
            // A null cursor from the provider produces an empty page instead of an error.
            cursor?.use {
                when (action) {
                    "photos.stats" -> mapOf("count" to it.count, "trashed" to (args["trashed"] == true))
                    "photos.albums" -> {
                        // Moving to offset − 1 places the cursor just before the first wanted row.
                        // With offset 100 it sits at 99 and the next moveToNext reads row 100; if
                        // fewer rows exist, an empty page is returned.
                        if (offset > 0 && !it.moveToPosition(offset - 1)) return@use mapOf("items" to emptyList<Any>(), "count" to 0)
                        val byAlbum = linkedMapOf<String, MutableMap<String, Any?>>()
                        var scanned = 0
                        // At most 5000 rows past the offset are grouped, however many albums they
                        // contain.
                        while (scanned < 5000 && it.moveToNext()) {
                            scanned++
                            val id = it.getStringColumn(MediaStore.MediaColumns.BUCKET_ID).orEmpty()
                            // Up to 5000 rows are grouped by album; new albums stop being added once the page is full.
                            if (id.isNotEmpty() && (byAlbum.containsKey(id) || byAlbum.size < limit)) {
                                // Rows arrive newest first, and the linked map keeps albums in
                                // first-seen order; each album takes its name from the first row
                                // seen for it.
                                val album = byAlbum.getOrPut(id) {
                                    mutableMapOf(
                                        "id" to id,
                                        "name" to it.getStringColumn(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME).orEmpty(),
                                        "count" to 0
                                    )
                                }
                                // The count covers only the scanned rows, so for a large library
                                // it can be lower than the album's real size.
                                album["count"] = (album["count"] as Int) + 1
                            }
                        }
                        val values = byAlbum.values.toList()
                        // partial is true only when the scan stopped at 5000 and another row
                        // follows; the 5001-row limit set on API 26 and later is what lets that
                        // extra row exist.
                        mapOf("items" to values, "count" to byAlbum.size, "partial" to (scanned == 5000 && it.moveToNext()))
                    }
                    else -> {
                        // Positions the cursor for the page in the same way as the albums case.
                        if (offset > 0 && !it.moveToPosition(offset - 1)) return@use mapOf("items" to emptyList<Any>(), "count" to 0)
                        val items = mutableListOf<Map<String, Any?>>()
                        // Each row is converted by mediaToMap, which is given the collection URI;
                        // the loop stops after limit rows.
                        while (it.moveToNext() && items.size < limit) items += it.mediaToMap(collection)
                        // nextCursor is offset plus page size when the page is full. For example,
                        // offset 50 and limit 50 give "100". A full last page still returns a
                        // cursor, and the next request gets an empty page.
                        mapOf("items" to items, "count" to items.size, "nextCursor" to if (items.size == limit) (offset + items.size).toString() else null)
                    }
                }
            } ?: mapOf("items" to emptyList<Any>(), "count" to 0)
        }
        // Kind 1 reads and writes contacts through ContactsContract, keyed by aggregate contact
        // id.
        1 -> {
            val action = action as String
            val target = target as AldaVia
            val context = target.activity
            val args = args as Map<String, Any?>
            when (action) {
                "contacts.list", "contacts.search", "contacts.get" -> {
                    val limit = (args["limit"] as? Number)?.toInt()?.coerceIn(1, 100) ?: 50
                    // A negative or non-numeric offset becomes 0; unlike the media branch, there
                    // is no upper cap.
                    val offset = args["cursor"]?.toString()?.toIntOrNull()?.takeIf { it >= 0 } ?: 0
                    val projection =
                        arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME)
                    // Search appends the URI-encoded query as a path segment of the filter URI; a
                    // missing query key throws NoSuchElementException.
                    val uri = if (action == "contacts.search") {
                        Uri.withAppendedPath(
                            ContactsContract.Contacts.CONTENT_FILTER_URI,
                            Uri.encode(args.getValue("query").toString())
                        )
                    } else {
                        ContactsContract.Contacts.CONTENT_URI
                    }
                    // contacts.get narrows the plain contacts URI to one _ID, and the same list
                    // and paging code then runs.
                    val selection =
                        if (action == "contacts.get") "${ContactsContract.Contacts._ID}=?" else null
                    val selectionArgs = if (action == "contacts.get") arrayOf(args.getValue("id").toString()) else null
                    val contacts = linkedMapOf<String, MutableMap<String, Any?>>()
                    context.contentResolver.query(
                        uri,
                        projection,
                        selection,
                        selectionArgs,
                        "${ContactsContract.Contacts.SORT_KEY_PRIMARY} COLLATE LOCALIZED ASC"
                    )?.use {
                        // The offset is applied by skipping rows inside the loop rather than by
                        // moving the cursor, so every skipped row is still read.
                        var scanned = 0
                        // The cursor argument is a row offset into the query result.
                        while (it.moveToNext() && contacts.size < limit) {
                            // With offset 2, rows 0 and 1 are skipped and row 2 is the first one
                            // kept.
                            val current = scanned++
                            if (current < offset) continue
                            val id = it.getStringColumn(ContactsContract.Contacts._ID).orEmpty()
                            // A row with an empty id still uses up an offset slot but adds no
                            // entry; a repeated id replaces the earlier map.
                            if (id.isNotEmpty()) contacts[id] = mutableMapOf(
                                "id" to id,
                                "name" to it.getStringColumn(ContactsContract.Contacts.DISPLAY_NAME).orEmpty(),
                                "phoneNumbers" to mutableListOf<String>(),
                                "emails" to mutableListOf<String>()
                            )
                        }
                    }
                    // Runs after the contacts cursor is closed, with the id-keyed map and the list
                    // keys created for each entry above.
                    target.collectContactValues(contacts, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "phoneNumbers")
                    target.collectContactValues(contacts, ContactsContract.CommonDataKinds.Email.CONTENT_URI, "emails")
                    val contactList = contacts.values.toList()
                    // nextCursor follows the same full-page rule as the media listing.
                    mutableMapOf<String, Any?>("items" to contactList, "count" to contactList.size, "nextCursor" to if (contactList.size == limit) (offset + contactList.size).toString() else null).apply {
                        // contacts.get also returns the single match as item, or null when the id
                        // matched nothing.
                        if (action == "contacts.get") put("item", contactList.firstOrNull())
                    }
                }
                "contacts.create" -> {
                    // Builds a batch where the second insert back-references result 0, the new raw
                    // contact, which has no account type or name. The required name is stored as
                    // both display name and given name.
                    val ops = arrayListOf(
                        ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                            .build(),
                        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, args.getValue("name"))
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, args.getValue("name"))
                            .build()
                    )
                    // backReference = 0 points the added data rows at the raw contact inserted at
                    // index 0 of this batch.
                    target.addContactData(ops, args, backReference = 0)
                    val results =
                        context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
                    // The first batch result belongs to the raw contact insert, and the last
                    // segment of its URI is the raw contact id.
                    val rawContactUri = results.firstOrNull()?.uri
                    val rawContactId = rawContactUri?.lastPathSegment
                    // The aggregate contact id is looked up after the batch, and it is null if no
                    // raw-contact row is found.
                    val contactId = rawContactId?.let { rawId ->
                        context.contentResolver.query(
                            ContactsContract.RawContacts.CONTENT_URI,
                            arrayOf(ContactsContract.RawContacts.CONTACT_ID),
                            "${ContactsContract.RawContacts._ID}=?",
                            arrayOf(rawId),
                            null
                        )?.use { if (it.moveToFirst()) it.getLong(0).toString() else null }
                    }
                    mapOf("created" to true, "id" to contactId, "rawContactUri" to rawContactUri?.toString())
                }
                "contacts.update" -> {
                    // The single-element array serves as the selection arguments and also supplies
                    // the returned id.
                    val contactId = arrayOf(args.getValue("id").toString())
                    // Only the first non-deleted raw contact of the contact is changed; if there
                    // is none, IllegalStateException is thrown before any operation is built.
                    val rawContactId = context.contentResolver.query(
                        ContactsContract.RawContacts.CONTENT_URI,
                        arrayOf(ContactsContract.RawContacts._ID),
                        "${ContactsContract.RawContacts.CONTACT_ID}=? AND ${ContactsContract.RawContacts.DELETED}=0",
                        contactId,
                        null
                    )?.use { if (it.moveToFirst()) it.getLong(0) else null }
                        ?: throw IllegalStateException("contact_not_found")
                    val ops = arrayListOf<ContentProviderOperation>()
                    // The name is changed only when the key is present with a non-null value.
                    args["name"]?.let { name ->
                        ops.add(
                            ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                .withSelection(
                                    "${ContactsContract.Data.RAW_CONTACT_ID}=? AND ${ContactsContract.Data.MIMETYPE}=?",
                                    arrayOf(rawContactId.toString(), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                                )
                                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, name)
                                .build()
                        )
                    }
                    // Presence of a key, even with an empty value, deletes all existing rows of
                    // that kind for the raw contact before addContactData adds to the same batch.
                    if (args.containsKey("phoneNumbers") || args.containsKey("emails")) {
                        listOfNotNull(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.takeIf { args.containsKey("phoneNumbers") },
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.takeIf { args.containsKey("emails") }
                        ).forEach { mimetype ->
                            ops.add(
                                ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                                    .withSelection(
                                        "${ContactsContract.Data.RAW_CONTACT_ID}=? AND ${ContactsContract.Data.MIMETYPE}=?",
                                        arrayOf(rawContactId.toString(), mimetype)
                                    )
                                    .build()
                            )
                        }
                        target.addContactData(ops, args, rawContactId = rawContactId)
                    }
                    // When nothing was requested, no batch is sent, yet updated is still reported
                    // as true.
                    if (ops.isNotEmpty()) {
                        context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
                    }
                    mapOf("updated" to true, "id" to contactId.first())
                }
                "contacts.delete" -> {
                    // Only the first 50 ids are processed.
                    val ids = args["ids"] as List<*>
                    var changed = 0
                    ids.take(50).forEach { raw ->
                        val id = raw.toString()
                        // Deletion goes through the lookup URI, which needs the LOOKUP_KEY; an id
                        // with no contact row moves on to the next id via return@forEach.
                        val lookup = context.contentResolver.query(
                            ContactsContract.Contacts.CONTENT_URI,
                            arrayOf(ContactsContract.Contacts.LOOKUP_KEY),
                            "${ContactsContract.Contacts._ID}=?",
                            arrayOf(id),
                            null
                        )?.use { if (it.moveToFirst()) it.getString(0) else null } ?: return@forEach
                        changed += context.contentResolver.delete(
                            ContactsContract.Contacts.getLookupUri(id.toLong(), lookup),
                            null,
                            null
                        )
                    }
                    // deleted is the total row count the provider reports over all processed ids.
                    mapOf("deleted" to changed)
                }
                else -> throw IllegalStateException("unknown_contacts_action")
            }
        }
        2 -> handleCalendar()
        // Kind 3 turns coordinates into addresses or an address into coordinates with the platform
        // Geocoder, using the default locale.
        3 -> {
            val action = action as String
            val target = target as AldaVia
            val geocoder = Geocoder(target.activity, Locale.getDefault())
            val args = args as Map<String, Any?>
            // Reverse geocoding needs numeric latitude and longitude and always asks for 5
            // results; every other action forward-geocodes the address text.
            val addresses: List<Address>? = if (action == "location.reverse_geocode") {
                val latitude = (args.getValue("latitude") as Number).toDouble()
                val longitude = (args.getValue("longitude") as Number).toDouble()
                geocoder.getFromLocation(latitude, longitude, 5)
            } else {
                val query = args.getValue("address").toString()
                // The forward limit is clamped to 1..10 and defaults to 5.
                val limit = (args["limit"] as? Number)?.toInt()?.coerceIn(1, 10) ?: 5
                geocoder.getFromLocationName(query, limit)
            }
            // A null result is treated as empty. Address lines are joined with ", ", and an
            // address with maxAddressLineIndex of −1 gives an empty range and an empty string.
            val mapped = (addresses ?: emptyList()).take(10).map { a ->
                mapOf(
                    "address" to (0..a.maxAddressLineIndex).joinToString(", ") { a.getAddressLine(it) },
                    "latitude" to a.latitude,
                    "longitude" to a.longitude,
                    "country" to a.countryName,
                    "locality" to a.locality,
                    "postalCode" to a.postalCode
                )
            }
            mapOf("items" to mapped)
        }
        // Kind 4 fetches forecasts. weather.alerts returns at once without any network or location
        // access.
        4 -> {
            val action = action as String
            val target = target as AldaVia
            when (action) {
                "weather.alerts" -> mapOf("alerts" to emptyList<Any>(), "supported" to false, "reason" to "open_meteo_forecast_has_no_official_alert_feed")
                else -> {
                    val args = args as Map<String, Any?>
                    // Given coordinates are used only when both are numbers; if either is missing,
                    // both come from the last known location.
                    val preset = (args["latitude"] as? Number)?.toDouble()
                    val presetLongitude = (args["longitude"] as? Number)?.toDouble()
                    val location = if (preset == null || presetLongitude == null) {
                        val locationManager =
                            target.activity.getSystemService(LocationManager::class.java)
                        AldaVia.lastKnownLocation(locationManager)
                            ?: throw IllegalStateException("location_unavailable")
                    } else null
                    // location is non-null whenever either given value is null, which is the case
                    // where the !! is reached.
                    val latitude = preset ?: location!!.latitude
                    val longitude = presetLongitude ?: location!!.longitude
                    // days is clamped to 1..7 and defaults to 3; it drives forecast_days and the
                    // sizes of the hourly and daily sections.
                    val days = (args["days"] as? Number)?.toInt()?.coerceIn(1, 7) ?: 3
                    // Coordinates are appended through Double.toString, and timezone=auto asks the
                    // service to pick the zone from the coordinates.
                    val url = "https://api.open-meteo.com/v1/forecast?latitude=" + latitude +
                        "&longitude=" + longitude +
                        "&current=temperature_2m,apparent_temperature,precipitation,weather_code,wind_speed_10m&hourly=temperature_2m,precipitation_probability,weather_code&daily=weather_code,temperature_2m_max,temperature_2m_min,precipitation_probability_max&forecast_days=" +
                        days + "&timezone=auto"
                    // Connect and read timeouts are 8 seconds each; failures surface as
                    // IOException from the connection.
                    val json = (URL(url).openConnection() as HttpsURLConnection).run {
                        connectTimeout = 8_000
                        readTimeout = 8_000
                        setRequestProperty("Accept", "application/json")
                        try {
                            // The response body is read up to 256000 characters.
                            inputStream.bufferedReader().use { reader ->
                                val builder = StringBuilder(minOf(256_000, 16_384))
                                val buffer = CharArray(4096)
                                while (builder.length < 256_000) {
                                    // Each read asks for at most the space left. With 254,000
                                    // characters held, the next read takes up to 2,000. A body cut
                                    // off at the cap makes the JSONObject parse throw
                                    // JSONException.
                                    val read = reader.read(buffer, 0, minOf(4096, 256_000 - builder.length))
                                    if (read < 0) break
                                    builder.append(buffer, 0, read)
                                }
                                builder.toString()
                            }
                        } finally {
                            // disconnect runs in finally, so the connection is released even when
                            // reading throws.
                            disconnect()
                        }
                    }.let { org.json.JSONObject(it) }
                    // Coordinates and timezone come from the response when present, falling back
                    // to the requested coordinates.
                    hashMapOf<String, Any?>("source" to "Open-Meteo", "latitude" to json.optDouble("latitude", latitude), "longitude" to json.optDouble("longitude", longitude), "timezone" to json.optString("timezone"))
                        .apply {
                            // weather.report includes all three sections. The caps are 20 current
                            // values, days × 24 hourly entries (72 for 3 days) and days daily
                            // entries.
                            if (action in setOf("weather.current", "weather.report")) put("current", json.optJSONObject("current")?.let { it.toLimitedMap(20) })
                            if (action in setOf("weather.hourly", "weather.report")) put("hourly", json.optJSONObject("hourly")?.let { it.toLimitedMap(days * 24) })
                            if (action in setOf("weather.daily", "weather.report")) put("daily", json.optJSONObject("daily")?.let { it.toLimitedMap(days) })
                            // alerts is always an empty list in forecast results.
                            put("alerts", emptyList<Any>())
                        }
                }
            }
        }
        // Kind 5 deletes each URI in the list only when the action is photos.delete; any other
        // action leaves changed at 0.
        5 -> {
            val action = action as String
            val target = target as AldaVia
            var changed = 0
            (args as List<Uri>).forEach { uri ->
                if (action == "photos.delete") changed += target.activity.contentResolver.delete(
                    uri,
                    null,
                    null
                )
            }
            mapOf("changed" to changed)
        }
        else -> {
            // Any other kind casts the fields to the h3 types, calls listSource.a(), and passes
            // the result with keySource.h.d to e on owner.b; a null b throws NullPointerException.
            val owner = target as h3.d_2
            val listSource = action as h3.k_2
            val keySource = args as h3.a_2
            val handler = owner.b!!
            val list = listSource.a()
            handler.e(keySource.h.d, list)
        }
    }
}
