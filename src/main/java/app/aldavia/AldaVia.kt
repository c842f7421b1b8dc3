/*
 * Routes action strings from a Flutter method channel to Android features such as intents,
 * notifications, media, location, clipboard, speech and playback, and answers each call with a map
 * holding a status and an output or an error. handle picks a handler by exact action or by prefix.
 * Short work runs inline; slow work goes through submitAsync onto a two-thread pool and is
 * recorded in pendingTasks. Screens that return a result first store a PendingRequest in the
 * single activeRequest slot, then call startActivityForResult or startIntentSenderForResult.
 * Location, playback and speech each keep their own shared state, reset by the code paths that
 * finish those calls.
 */
package app.aldavia

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.AlarmClock
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import callbacks.PrepareTimeout
import com.renbevik.allcan.MainActivity
import com.renbevik.allcan.ScheduledNotificationReceiver
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URLEncoder
import java.time.Instant
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * Holds one MainActivity and all per-bridge state. In the code here only pendingTasks is accessed
 * under taskLock; every other var field is read and written without locking.
 */
class AldaVia(@JvmField val activity: MainActivity) {
    @JvmField var pendingRequest: PendingRequest? = null
    /**
     * Single slot for the one outstanding activity-result launch. Export, pick, consent, speech
     * listen and file pick refuse with activity_request_busy while it is set, and clear it again
     * if their launch throws.
     */
    @JvmField var activeRequest: PendingRequest? = null
    /**
     * Current player; media.play releases any earlier one before creating a new one, and
     * media.stop releases it and sets it to null.
     */
    @JvmField var mediaPlayer: MediaPlayer? = null
    /**
     * Callback stored by media.play. It is invoked before a new play, on stop, and when
     * setDataSource or prepareAsync throws. finishPlayback clears it once the play call has been
     * answered.
     */
    @JvmField var playbackCancel: (() -> Unit)? = null
    @JvmField var textToSpeech: TextToSpeech? = null
    /**
     * withTts runs its action at once only when this is true and an engine exists; otherwise the
     * action is queued in pendingSpeechTasks. ttsInitStarted makes withTts construct the engine
     * only once.
     */
    @JvmField var ttsReady = false
    @JvmField var ttsInitStarted = false
    /**
     * Non-null while location.current waits for a fix, so a second call fails with
     * location_request_busy. Invoking it finishes that call with no location.
     */
    @JvmField var locationRequest: (() -> Unit)? = null
    /**
     * Two threads, so at most two submitted tasks run at once; further tasks wait in the pool's
     * queue.
     */
    @JvmField val executor: ExecutorService = Executors.newFixedThreadPool(2)
    /**
     * Posts to the main looper. It carries the location and media-prepare timeouts and is also
     * handed to the Bluetooth controller.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    @JvmField val bluetoothHandler = BluetoothController(activity, mainHandler)
    /**
     * Null below Android 8 (API 26); handle then answers every health.* action with
     * health_connect_requires_android_8 instead of dispatching.
     */
    @JvmField val healthConnect = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        HealthDataBridge(activity)
    } else {
        null
    }
    /**
     * Set here to stopped, preparing, paused or playing, and reported by playbackState as state.
     */
    @JvmField var playbackStateName = "stopped"
    /**
     * TtsInitCallback entries added by withTts while the engine is not yet ready; each keeps its
     * reply, expiry and action.
     */
    @JvmField val pendingSpeechTasks = ArrayList<TtsInitCallback>()
    @JvmField val taskLock = Any()
    /**
     * submitAsync adds each BackgroundRequest here under taskLock before the task is handed to the
     * executor.
     */
    @JvmField val pendingTasks = ArrayList<BackgroundRequest>()

    /**
     * Order matters where prefixes overlap. bluetooth.open_settings is tested before the
     * bluetooth. prefix, and device.info/system.status before system., so handleSystem never
     * receives system.status. Any Throwable from a handler is turned into one failed reply.
     * Examples are a required key missing (getValue throws NoSuchElementException), a bad cast, or
     * an explicit IllegalArgumentException.
     */
    fun handle(action: String, args: Map<String, Any?>, expiresAtMs: Long, reply: MethodChannel.Result) {
        try {
            when {
                action == "camera.capture" || action == "camera.video" -> openCamera(action, args, reply)
                action == "bluetooth.open_settings" -> startActivityOrReply(
                    reply,
                    Intent(Settings.ACTION_BLUETOOTH_SETTINGS),
                    "bluetooth_settings_unavailable",
                )
                action.startsWith("bluetooth.") -> bluetoothHandler.dispatch(action, args, expiresAtMs, reply)
                // system.status goes to a QueryTask on the executor, so this check must stay above
                // the system. branch further down.
                action == "device.info" || action == "system.status" ->
                    submitAsync(action, reply, expiresAtMs, QueryTask(this, args, 0))
                action == "files.pick" -> pickFiles(args, expiresAtMs, reply)
                action.startsWith("photos.") -> handlePhotos(action, args, expiresAtMs, reply)
                action.startsWith("contacts.") ->
                    submitAsync(action, reply, expiresAtMs, ActionHandler(action, this, args, 1))
                action.startsWith("location.") -> handleLocation(action, args, expiresAtMs, reply)
                action.startsWith("alarm.") -> handleAlarm(action, args, reply)
                action.startsWith("calendar.") ->
                    submitAsync(action, reply, expiresAtMs, ActionHandler(action, this, args, 2))
                action.startsWith("clipboard.") -> handleClipboard(action, args, reply)
                action.startsWith("notification.") -> handleNotification(action, args, reply)
                action.startsWith("uri.") -> handleUri(action, args, reply)
                action == "phone.dial" -> dialPhone(args, reply)
                action == "email.compose" -> composeEmail(args, reply)
                action == "maps.open" -> handleMaps(args, reply)
                action == "market.open" -> openMarket(args, reply)
                action == "intent.open" -> openIntentUri(args, reply)
                action == "sms.compose" -> composeSms(args, reply)
                action.startsWith("media.") -> handleMedia(action, args, expiresAtMs, reply)
                action.startsWith("speech.") -> handleSpeech(action, args, expiresAtMs, reply)
                action.startsWith("weather.") ->
                    submitAsync(action, reply, expiresAtMs, ActionHandler(action, args, this))
                action.startsWith("health.") -> {
                    val health = healthConnect
                    if (health == null) {
                        replyError(reply, "health_connect_requires_android_8", "unavailable")
                    } else {
                        health.handleMethodCall(action, args, expiresAtMs, reply)
                    }
                }
                action.startsWith("apps.") -> handleApps(action, args, expiresAtMs, reply)
                action.startsWith("system.") -> handleSystem(action, args, reply)
                else -> replyError(reply, "unknown_mobile_device_action", "failed")
            }
        } catch (throwable: Throwable) {
            // A Throwable can have a null message, for example a bare NullPointerException, so the
            // simple class name is sent instead; replyError cuts the text to 256 characters.
            replyError(reply, throwable.message ?: throwable.javaClass.simpleName, "failed")
        }
    }

    /**
     * Each MediaPlayer getter is wrapped in runCatching because a released or unprepared player
     * can throw IllegalStateException. Position and duration then fall back to 0 and playing to
     * false. With no player the result is 0, 0 and false, while state still shows
     * playbackStateName.
     */
    fun playbackState(): Map<String, Any?> {
        val player = mediaPlayer
        return mapOf(
            "state" to playbackStateName,
            "positionMs" to runCatching { player?.currentPosition ?: 0 }.getOrDefault(0),
            "durationMs" to runCatching { player?.duration ?: 0 }.getOrDefault(0),
            "playing" to runCatching { player != null && player.isPlaying }.getOrDefault(false),
        )
    }

    fun handleNotification(action: String, args: Map<String, Any?>, reply: MethodChannel.Result) {
        val manager = activity.getSystemService(NotificationManager::class.java)
        when (action) {
            "notification.list" -> {
                // limit defaults to 50 and is clamped to 1..100, so 500 becomes 100 and 0 becomes
                // 1. activeNotifications returns only the notifications this app has posted.
                val limit = (args["limit"] as? Number)?.toInt()?.coerceIn(1, 100) ?: 50
                val items = manager.activeNotifications.take(limit).map { item ->
                    mapOf(
                        "id" to (item.tag ?: item.id.toString()),
                        "title" to item.notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString(),
                        "body" to item.notification.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString(),
                    )
                }
                replyResult(reply, mapOf("items" to items, "count" to items.size))
            }

            "notification.send" -> {
                // getOrCreateId keeps a supplied id, cut to 128 characters, or makes a random UUID
                // when none is given; the reply returns it so the caller can cancel later.
                val id = args.getOrCreateId()
                ScheduledNotificationReceiver.showNotification(
                    activity,
                    id,
                    args.getValue("title").toString(),
                    args.getValue("body").toString(),
                )
                replyResult(reply, mapOf("id" to id))
            }

            "notification.schedule" -> {
                // Instant.parse accepts only an ISO-8601 instant with a zone designator such as Z.
                // A local time without an offset throws DateTimeParseException, which handle
                // reports as failed.
                val triggerMs = Instant.parse(args.getValue("fireAt").toString()).toEpochMilli()
                if (triggerMs <= System.currentTimeMillis()) throw IllegalArgumentException("notification_time_in_past")
                // The upper bound is 31 × 24 × 60 × 60 × 1000 = 2,678,400,000 ms after the current
                // time.
                if (triggerMs - System.currentTimeMillis() > 31L * 24L * 60L * 60L * 1000L) {
                    throw IllegalArgumentException("notification_time_too_far")
                }
                val id = args.getOrCreateId()
                val stateStore = activity.getSharedPreferences("agent_scheduled_notifications", Context.MODE_PRIVATE)
                // The cap counts every key in the agent_scheduled_notifications preferences file
                // and blocks at 100. An id already stored there passes even at the cap, since
                // scheduling it again does not add a key.
                if (!stateStore.contains(id) && stateStore.all.size >= 100) {
                    throw IllegalArgumentException("too_many_pending_notifications")
                }
                val title = args.getValue("title").toString()
                val body = args.getValue("body").toString()
                ScheduledNotificationReceiver.scheduleNotification(activity, id, title, body, triggerMs)
                replyResult(reply, mapOf("id" to id, "fireAtMs" to triggerMs, "exact" to false))
            }

            "notification.pending" -> {
                val limit = (args["limit"] as? Number)?.toInt()?.coerceIn(1, 100) ?: 50
                val items = ScheduledNotificationReceiver.pendingNotifications(activity, limit)
                replyResult(reply, mapOf("items" to items, "count" to items.size))
            }

            "notification.cancel" -> {
                // ids must be a list; a missing or non-list value makes the cast throw, and handle
                // reports it. At most 50 ids are taken, each cut to 128 characters.
                val ids = (args["ids"] as List<*>).take(50).map { it.toString().take(128) }
                ids.forEach { id ->
                    val requestCode = id.hashCode()
                    manager.cancel(id, requestCode)
                    manager.cancel(requestCode)
                    // FLAG_NO_CREATE returns the existing broadcast PendingIntent for this request
                    // code and receiver, or null when none exists, so the lookup never creates
                    // one. PendingIntent matching ignores extras, so the empty intent still finds
                    // it.
                    val pendingIntent = PendingIntent.getBroadcast(
                        activity,
                        requestCode,
                        Intent(activity, ScheduledNotificationReceiver::class.java),
                        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
                    )
                    if (pendingIntent != null) {
                        activity.getSystemService(AlarmManager::class.java).cancel(pendingIntent)
                        pendingIntent.cancel()
                    }
                    // Runs for every id whether or not an alarm or a shown notification was found.
                    ScheduledNotificationReceiver.removeScheduled(activity, id)
                }
                // canceled counts the ids processed, not the ones that actually existed.
                replyResult(reply, mapOf("canceled" to ids.size))
            }

            "notification.clear" -> {
                // cancelAll removes only this app's posted notifications; scheduled alarms and
                // stored entries are not touched here.
                manager.cancelAll()
                replyResult(reply, mapOf("cleared" to true))
            }

            else -> {
                val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                startActivityOrReply(reply, intent, "notification_settings_unavailable")
            }
        }
    }

    fun handleMaps(args: Map<String, Any?>, reply: MethodChannel.Result) {
        // Coordinates win when both latitude and longitude are numbers; otherwise a non-blank
        // address is required. For example, 10.0, 20.0 with label "My spot" gives
        // geo:10.0,20.0?q=10.0,20.0(My+spot), because URLEncoder turns spaces into +.
        val uri = if (args["latitude"] is Number && args["longitude"] is Number) {
            val latitude = (args["latitude"] as Number).toDouble()
            val longitude = (args["longitude"] as Number).toDouble()
            val label = URLEncoder.encode(args["label"]?.toString().orEmpty(), "UTF-8")
            Uri.parse("geo:$latitude,$longitude?q=$latitude,$longitude($label)")
        } else {
            val address = args["address"]?.toString()?.takeIf { it.isNotBlank() }
            if (address == null) {
                replyError(reply, "map_destination_required", "failed")
                return
            }
            // geo:0,0?q=<text> is the geo URI form that asks the map app to search for the encoded
            // text.
            Uri.parse("geo:0,0?q=${URLEncoder.encode(address, "UTF-8")}")
        }
        startActivityOrReply(reply, Intent(Intent.ACTION_VIEW, uri), "maps_unavailable")
    }

    /**
     * The market: intent is started directly, without FLAG_ACTIVITY_NEW_TASK. Only if
     * startActivity throws, for example ActivityNotFoundException with no store app, does it fall
     * back to the web store page through startActivityOrReply.
     */
    fun openMarket(args: Map<String, Any?>, reply: MethodChannel.Result) {
        val packageName = args.getValue("packageName").toString()
        // The name is validated before it is placed into either store URI, so nothing else can be
        // appended to the query.
        requirePackageName(packageName)
        val marketIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=$packageName"),
        )
        if (runCatching { activity.startActivity(marketIntent) }.isSuccess) {
            replyResult(reply)
            return
        }
        startActivityOrReply(
            reply,
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$packageName"),
            ),
            "app_market_unavailable",
        )
    }

    /**
     * Only intent: and android-app: URIs are parsed. The parsed intent must be implicit, use VIEW,
     * DIAL or SENDTO, and carry data whose lowercased scheme is in allowedSchemes. An intent with
     * no data fails the scheme check, because null is not in the set. A malformed URI makes
     * parseUri throw URISyntaxException.
     */
    fun openIntentUri(args: Map<String, Any?>, reply: MethodChannel.Result) {
        val rawUri = args.getValue("uri").toString()
        if (!rawUri.startsWith("intent:") && !rawUri.startsWith("android-app:")) {
            throw IllegalArgumentException("intent_uri_required")
        }
        val intent = Intent.parseUri(rawUri, Intent.URI_INTENT_SCHEME)
        if (intent.component != null) throw IllegalArgumentException("explicit_intent_component_not_allowed")
        if (intent.action !in allowedIntentActions) throw IllegalArgumentException("intent_action_not_allowed")
        if (intent.data?.scheme?.lowercase(Locale.ROOT) !in allowedSchemes) {
            throw IllegalArgumentException("intent_data_scheme_not_allowed")
        }
        // Strip anything from the URI that could redirect the intent or carry extra payload.
        intent.selector = null
        // With the package also cleared, the system resolves among every app that matches the
        // action and data.
        intent.setPackage(null)
        intent.clipData = null
        intent.replaceExtras(Bundle())
        startActivityOrReply(reply, intent, "intent_handler_unavailable")
    }

    fun handleUri(action: String, args: Map<String, Any?>, reply: MethodChannel.Result) {
        if (action == "uri.share") {
            val text = args["text"]?.toString()
            val link = args["uri"]?.toString()
            // text and uri are joined with a newline, skipping whichever is absent: text "a" and
            // uri "b" give "a\nb". If both are missing or the joined text is blank, the share
            // fails.
            val content = listOfNotNull(text, link).joinToString("\n")
            if (content.isBlank()) throw IllegalArgumentException("share_content_required")
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, content)
                args["subject"]?.let { putExtra(Intent.EXTRA_SUBJECT, it.toString()) }
            }
            // A chooser with a null title is always shown, even when the user has a default app
            // for text/plain.
            startActivityOrReply(reply, Intent.createChooser(send, null), "share_unavailable")
        } else {
            val uri = Uri.parse(args.getValue("uri").toString())
            if (uri.scheme?.lowercase(Locale.ROOT) !in allowedSchemes) {
                throw IllegalArgumentException("uri_scheme_not_allowed")
            }
            startActivityOrReply(reply, Intent(Intent.ACTION_VIEW, uri), "uri_handler_unavailable")
        }
    }

    /**
     * Both camera actions open the still-image camera without asking for a result. The reply
     * reports mode photo, echoes the asked mode only as requestedMode, and returns no capture.
     */
    fun openCamera(action: String, args: Map<String, Any?>, reply: MethodChannel.Result) {
        val probedMode = if (action == "camera.video" || args["mediaType"] == "video") "video" else "photo"
        startActivityOrReply(
            reply,
            Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA),
            "camera_unavailable",
            mapOf(
                "opened" to true,
                "mode" to "photo",
                "requestedMode" to probedMode,
                "videoAvailableInCamera" to true,
                "capturesReturned" to false,
            ),
        )
    }

    fun handlePhotos(action: String, args: Map<String, Any?>, expiresAtMs: Long, reply: MethodChannel.Result) {
        when (action) {
            "photos.create_album" -> replyResult(
                reply,
                mapOf(
                    "name" to args.getValue("name").toString(),
                    "created" to false,
                    "implicitOnImport" to true,
                ),
            )

            "photos.export" -> {
                if (activeRequest != null) {
                    replyError(reply, "activity_request_busy", "failed")
                    return
                }
                val uri = parseMediaUri(args.getValue("id").toString())
                if (uri == null) {
                    replyError(reply, "invalid_media_id", "failed")
                    return
                }
                // A displayName is passed through sanitizeFileName. Without one, the title is a
                // fixed prefix plus the row id, so id 42 ends in -export-42. ContentUris.parseId
                // throws when the last path segment is not a number, and handle reports that.
                val title = args["displayName"]?.toString()?.let { sanitizeFileName(it) }
                    ?: "ALLCAN-export-${ContentUris.parseId(uri)}"
                val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = activity.contentResolver.getType(uri) ?: "*/*"
                    putExtra(Intent.EXTRA_TITLE, title)
                }
                // The slot is filled before launching so the result, arriving later with request
                // code 7803, can find it. If startActivityForResult throws, the slot is cleared
                // and the call is answered here instead.
                activeRequest = PendingRequest("photos.export", args, expiresAtMs, reply)
                if (runCatching { activity.startActivityForResult(intent, 7803) }.isFailure) {
                    activeRequest = null
                    replyError(reply, "document_export_unavailable", "unavailable")
                }
            }

            "photos.import" -> submitAsync(action, reply, expiresAtMs, ImportMediaJob(this, args, expiresAtMs))

            "photos.share" -> {
                // ids that are not media-provider content URIs are dropped silently; only an empty
                // result is an error.
                val uris = (args["ids"] as? List<*>)?.mapNotNull { parseMediaUri(it.toString()) } ?: emptyList()
                if (uris.isEmpty()) {
                    replyError(reply, "invalid_media_ids", "failed")
                    return
                }
                val intent = Intent(if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE)
                intent.type = "*/*"
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The read grant from FLAG_GRANT_READ_URI_PERMISSION applies to the intent's data
                // and ClipData, so every URI is repeated in the ClipData as well as in
                // EXTRA_STREAM. One URI uses ACTION_SEND with a single stream; more use
                // ACTION_SEND_MULTIPLE with a list.
                val clip = ClipData.newUri(activity.contentResolver, "media", uris.first())
                for (uri in uris.drop(1)) {
                    clip.addItem(ClipData.Item(uri))
                }
                intent.clipData = clip
                if (uris.size == 1) {
                    intent.putExtra(Intent.EXTRA_STREAM, uris.first())
                } else {
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
                }
                startActivityOrReply(reply, Intent.createChooser(intent, null), "share_unavailable")
            }

            "photos.near" -> submitAsync(action, reply, expiresAtMs, QueryTask(this, args, 1))

            "photos.open" -> {
                val uri = parseMediaUri(args.getValue("id").toString())
                if (uri == null) {
                    replyError(reply, "invalid_media_id", "failed")
                    return
                }
                val intent = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "*/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivityOrReply(reply, intent, "media_viewer_unavailable")
            }

            "photos.pick" -> {
                if (activeRequest != null) {
                    replyError(reply, "activity_request_busy", "failed")
                    return
                }
                val mediaType = args["mediaType"]?.toString() ?: "all"
                val limit = (args["limit"] as? Number)?.toInt()?.coerceIn(1, 10) ?: 1
                val mimeType = when (mediaType) {
                    "image" -> "image/*"
                    "video" -> "video/*"
                    else -> "*/*"
                }
                // The system photo picker is used only on API 33 and later and only for one item.
                // Otherwise ACTION_OPEN_DOCUMENT is used, with EXTRA_ALLOW_MULTIPLE when limit is
                // above 1. limit defaults to 1 and is clamped to 1..10.
                val intent = if (Build.VERSION.SDK_INT >= 33 && limit == 1) {
                    Intent(MediaStore.ACTION_PICK_IMAGES).apply { type = mimeType }
                } else {
                    Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = mimeType
                        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit > 1)
                    }
                }
                activeRequest = PendingRequest("photos.pick", args, expiresAtMs, reply)
                if (runCatching { activity.startActivityForResult(intent, 7802) }.isFailure) {
                    activeRequest = null
                    replyError(reply, "media_picker_unavailable", "unavailable")
                }
            }

            "photos.delete", "photos.restore", "photos.trash", "photos.favorite" -> {
                // From Android 11 each action becomes a MediaStore consent request the user must
                // approve. restore is a trash request with trashed false. favorite sets the flag
                // only when favorite is exactly true; anything else unfavorites. Below Android 11
                // only delete goes on, to an ActionHandler on the executor.
                val uris = (args["ids"] as? List<*>)?.mapNotNull { parseMediaUri(it.toString()) } ?: emptyList()
                when {
                    uris.isEmpty() -> replyError(reply, "invalid_media_ids", "failed")
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                        val resolver = activity.contentResolver
                        val pendingIntent = when (action) {
                            "photos.delete" -> MediaStore.createDeleteRequest(resolver, uris)
                            "photos.restore" -> MediaStore.createTrashRequest(resolver, uris, false)
                            "photos.trash" -> MediaStore.createTrashRequest(resolver, uris, true)
                            "photos.favorite" -> MediaStore.createFavoriteRequest(
                                resolver,
                                uris,
                                args["favorite"] == true,
                            )
                            else -> null
                        }
                        if (pendingIntent == null) {
                            replyError(reply, "media_operation_unavailable", "unavailable")
                            return
                        }
                        val intentSender = pendingIntent.intentSender
                        // The busy check comes after the PendingIntent is built. A busy slot
                        // therefore replies activity_request_busy and never launches the consent
                        // screen.
                        if (activeRequest != null) {
                            replyError(reply, "activity_request_busy", "failed")
                            return
                        }
                        activeRequest = PendingRequest(action, args, expiresAtMs, reply)
                        try {
                            // Launched with request code 7806, no fill-in intent and no flags. A
                            // SendIntentException or other failure clears the slot and replies
                            // with its message.
                            activity.startIntentSenderForResult(intentSender, 7806, null, 0, 0, 0)
                        } catch (throwable: Throwable) {
                            activeRequest = null
                            replyError(reply, throwable.message ?: "media_consent_unavailable", "unavailable")
                        }
                    }
                    // On Android 10 and below, trash, restore and favorite have no MediaStore
                    // request and fail as unavailable.
                    action != "photos.delete" ->
                        replyError(reply, "media_operation_requires_android_11", "unavailable")
                    else -> submitAsync(action, reply, expiresAtMs, ActionHandler(uris, action, this))
                }
            }

            else -> submitAsync(action, reply, expiresAtMs, ActionHandler(0, this, action, args))
        }
    }

    fun handleClipboard(action: String, args: Map<String, Any?>, reply: MethodChannel.Result) {
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        when (action) {
            "clipboard.set" -> {
                val clip = ClipData.newPlainText(
                    "ALLCAN",
                    args.getValue("text").toString(),
                )
                clipboard.setPrimaryClip(clip)
                replyResult(reply, mapOf("set" to true))
            }

            "clipboard.get" -> {
                val hasClip = clipboard.hasPrimaryClip()
                // Only the first clip item is read. coerceToText turns a URI or intent item into
                // text, and the result is cut to 8,000 characters. text is null when there is no
                // clip.
                val text = clipboard.primaryClip
                    ?.getItemAt(0)
                    ?.coerceToText(activity)
                    ?.toString()
                    ?.take(8_000)
                replyResult(
                    reply,
                    mapOf("hasPrimaryClip" to hasClip, "text" to text),
                )
            }

            "clipboard.clear" -> {
                // clearPrimaryClip exists from API 28; older versions overwrite the clipboard with
                // an empty plain-text clip instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    clipboard.clearPrimaryClip()
                } else {
                    clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
                }
                replyResult(reply, mapOf("cleared" to true))
            }

            else -> replyResult(
                reply,
                mapOf("hasPrimaryClip" to clipboard.hasPrimaryClip()),
            )
        }
    }

    fun composeSms(args: Map<String, Any?>, reply: MethodChannel.Result) {
        val number = args.getValue("phoneNumber").toString().trim()
        if (!phoneNumberPattern.matches(number)) throw IllegalArgumentException("invalid_phone_number")
        // Uri.fromParts encodes the number, so characters such as # survive in the smsto URI.
        // sms_body is the extra that messaging apps read for the prefilled text.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null)).apply {
            args["body"]?.let { putExtra("sms_body", it.toString()) }
        }
        startActivityOrReply(reply, intent, "sms_app_unavailable")
    }

    fun dialPhone(args: Map<String, Any?>, reply: MethodChannel.Result) {
        val number = args.getValue("phoneNumber").toString().trim()
        if (!phoneNumberPattern.matches(number)) throw IllegalArgumentException("invalid_phone_number")
        startActivityOrReply(
            reply,
            Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)),
            "dialer_unavailable",
        )
    }

    fun composeEmail(args: Map<String, Any?>, reply: MethodChannel.Result) {
        val recipients = (args.getValue("recipients") as List<*>).take(10).map { it.toString() }
        // The Uri.Builder carries only query parameters, so it builds "?subject=…&body=…" with
        // encoded values, or an empty string when neither is given. It is appended right after the
        // comma-joined recipients, so recipients [a@x, b@y] with subject Hi give
        // mailto:a@x,b@y?subject=Hi.
        val mailto = Uri.parse("mailto:${recipients.joinToString(",")}" + Uri.Builder()
            .apply {
                args["subject"]?.let { appendQueryParameter("subject", it.toString()) }
                args["body"]?.let { appendQueryParameter("body", it.toString()) }
            }
            .build())
        val intent = Intent(Intent.ACTION_SENDTO, mailto).apply {
            // The same recipients, subject and body are also sent as extras, for mail apps that
            // read extras instead of the mailto query.
            putExtra(Intent.EXTRA_EMAIL, recipients.toTypedArray())
            args["subject"]?.let { putExtra(Intent.EXTRA_SUBJECT, it.toString()) }
            args["body"]?.let { putExtra(Intent.EXTRA_TEXT, it.toString()) }
        }
        startActivityOrReply(
            reply,
            intent,
            "email_app_unavailable",
            mapOf(
                "launchRequested" to true,
                "foregroundVerified" to false,
                "prefillRequested" to true,
                "recipientCount" to recipients.size,
                "requiresConfiguredEmailAccount" to true,
            ),
        )
    }

    fun handleAlarm(action: String, args: Map<String, Any?>, reply: MethodChannel.Result) {
        val intent = when (action) {
            "alarm.set" -> Intent(AlarmClock.ACTION_SET_ALARM).apply {
                // hour and minute are required and must be numbers. repeatDays entries must be
                // numbers too; AlarmClock uses Calendar day values, Sunday = 1 through Saturday =
                // 7. Any alarm.* action other than set and timer opens the alarm list.
                putExtra(AlarmClock.EXTRA_HOUR, (args.getValue("hour") as Number).toInt())
                putExtra(AlarmClock.EXTRA_MINUTES, (args.getValue("minute") as Number).toInt())
                putExtra(AlarmClock.EXTRA_MESSAGE, args["label"]?.toString().orEmpty())
                (args["repeatDays"] as? List<*>)?.let { days ->
                    putIntegerArrayListExtra(
                        AlarmClock.EXTRA_DAYS,
                        ArrayList(days.map { (it as Number).toInt() }),
                    )
                }
            }
            "alarm.timer" -> Intent(AlarmClock.ACTION_SET_TIMER).apply {
                putExtra(AlarmClock.EXTRA_LENGTH, (args.getValue("durationSeconds") as Number).toInt())
                putExtra(AlarmClock.EXTRA_MESSAGE, args["label"]?.toString().orEmpty())
            }
            else -> Intent(AlarmClock.ACTION_SHOW_ALARMS)
        }
        startActivityOrReply(reply, intent, "clock_unavailable")
    }

    /**
     * apps.open goes straight to the executor, not through submitAsync, so it is never recorded in
     * pendingTasks. Any apps.* action other than settings, open and list is treated as an
     * uninstall prompt for packageName.
     */
    fun handleApps(action: String, args: Map<String, Any?>, expiresAtMs: Long, reply: MethodChannel.Result) {
        when (action) {
            "apps.settings" -> {
                val packageName = args.getValue("packageName").toString()
                requirePackageName(packageName)
                startActivityOrReply(
                    reply,
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")),
                    "app_settings_unavailable",
                )
            }

            "apps.open" -> executor.execute(LaunchRequestTask(args, this, reply, expiresAtMs))

            "apps.list" -> submitAsync(action, reply, expiresAtMs, QueryTask(this, args, 2))

            else -> {
                val packageName = args.getValue("packageName").toString()
                requirePackageName(packageName)
                startActivityOrReply(
                    reply,
                    Intent(Intent.ACTION_DELETE, Uri.parse("package:$packageName")),
                    "uninstall_prompt_unavailable",
                )
            }
        }
    }

    /**
     * Runs [task] on the background executor and keeps track of the request.
     */
    fun submitAsync(
        action: String,
        reply: MethodChannel.Result,
        expiresAtMs: Long,
        task: () -> Any?,
    ) {
        // Each call creates its own BackgroundRequest for this action and reply.
        val request = BackgroundRequest(action, reply)
        synchronized(taskLock) { pendingTasks.add(request) }
        // The request is added to pendingTasks before submission, so it is listed before the task
        // can run. Its future is stored only after submit returns, so a request can briefly sit in
        // the list with no future.
        request.future = executor.submit(RequestTask(request, this, task, expiresAtMs, reply, 0))
    }

    fun startActivityOrReply(
        reply: MethodChannel.Result,
        intent: Intent,
        error: String,
        output: Map<String, Any?>? = null,
    ) {
        // Every intent passed in, including choosers, gets FLAG_ACTIVITY_NEW_TASK. Success only
        // means startActivity returned without throwing, not that the user finished anything in
        // the opened screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (runCatching { activity.startActivity(intent) }.isSuccess) {
            replyResult(reply, output)
        } else {
            replyError(reply, error, "unavailable")
        }
    }

    fun replyResult(
        reply: MethodChannel.Result,
        output: Map<String, Any?>? = null,
        status: String = "completed",
    ) {
        // The reply shape is {status, output}. The output key is left out, not set to null, when
        // there is none, so replyResult(reply) sends {status: completed}.
        reply.success(
            buildMap {
                put("status", status)
                output?.let { put("output", it) }
            },
        )
    }

    fun handleSpeech(action: String, args: Map<String, Any?>, expiresAtMs: Long, reply: MethodChannel.Result) {
        when (action) {
            "speech.languages" -> {
                val limit = (args["limit"] as? Number)?.toInt()?.coerceIn(1, 100) ?: 100
                // These are the runtime's available locales, not the languages of the recognizer
                // or the TTS engine. limit defaults to 100 and is clamped to 1..100, counted after
                // duplicate tags are removed.
                val items = Locale.getAvailableLocales().asSequence()
                    .map(Locale::toLanguageTag)
                    .filter(String::isNotEmpty)
                    .distinct()
                    .take(limit)
                    .toList()
                replyResult(reply, mapOf("items" to items, "count" to items.size))
            }

            "speech.stop" -> {
                // With no engine yet this does nothing, and the reply still says speaking false.
                textToSpeech?.stop()
                replyResult(reply, mapOf("speaking" to false))
            }

            "speech.listen" -> {
                if (activeRequest != null) {
                    replyError(reply, "activity_request_busy", "failed")
                    return
                }
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    putExtra(
                        RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                    )
                    args["locale"]?.let { putExtra(RecognizerIntent.EXTRA_LANGUAGE, it.toString()) }
                    args["prompt"]?.let { putExtra(RecognizerIntent.EXTRA_PROMPT, it.toString()) }
                    // Asks the recognizer for up to five alternatives. The result comes back with
                    // request code 7807 to the request stored in activeRequest.
                    putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
                }
                activeRequest = PendingRequest("speech.listen", args, expiresAtMs, reply)
                if (runCatching { activity.startActivityForResult(intent, 7807) }.isFailure) {
                    activeRequest = null
                    replyError(reply, "speech_recognizer_unavailable", "unavailable")
                }
            }

            // The text is read before the engine is awaited, so a missing text fails the call.
            "speech.speak" -> args.getValue("text").let { text -> withTts(reply, expiresAtMs) { engine ->
                args["voiceName"]?.toString()?.takeIf { it.isNotBlank() }?.let { voiceName ->
                    val requestedVoice = android.speech.tts.Voice(
                        voiceName,
                        args["locale"]?.toString()?.let(::Locale) ?: Locale.getDefault(),
                        android.speech.tts.Voice.QUALITY_NORMAL,
                        android.speech.tts.Voice.LATENCY_NORMAL,
                        false,
                        emptySet<String>(),
                    )
                    // A non-blank voiceName takes precedence. It must appear in engine.voices and
                    // be accepted by setVoice. Its Voice uses the locale argument through the
                    // Locale(String) constructor, unlike the language-tag parsing of the locale
                    // branch, or the default locale. locale goes through setLanguage only when no
                    // voiceName is given.
                    if (engine.voices.none { it.name == voiceName } ||
                        engine.setVoice(requestedVoice) != TextToSpeech.SUCCESS
                    ) {
                        replyError(reply, "tts_voice_unavailable", "failed")
                        return@withTts
                    }
                } ?: args["locale"]?.let { localeValue ->
                    val locale = Locale.forLanguageTag(localeValue.toString())
                    // setLanguage returns LANG_AVAILABLE (0), LANG_COUNTRY_AVAILABLE (1) or
                    // LANG_COUNTRY_VAR_AVAILABLE (2) on success, and LANG_MISSING_DATA (-1) or
                    // LANG_NOT_SUPPORTED (-2) on failure, so "< LANG_AVAILABLE" catches both
                    // failure codes.
                    if (engine.setLanguage(locale) < TextToSpeech.LANG_AVAILABLE) {
                        replyError(reply, "tts_language_unavailable", "failed")
                        return@withTts
                    }
                }
                // QUEUE_FLUSH drops whatever is being spoken. The utterance id comes from the
                // current time. speaking true means the text was queued, not that speech has
                // finished.
                engine.speak(
                    text.toString(),
                    TextToSpeech.QUEUE_FLUSH,
                    null,
                    "agent-${System.currentTimeMillis()}",
                )
                replyResult(reply, mapOf("speaking" to true))
            } }

            "speech.voices" -> withTts(reply, expiresAtMs) { engine ->
                val requestedLanguage = args["locale"]?.toString()
                val requestedVoice = args["voiceName"]?.toString()
                val limit = (args["limit"] as? Number)?.toInt()?.coerceIn(1, 100) ?: 100
                // Network voices are excluded first, so every item reports networkRequired false.
                // The locale filter compares only the language, so en-GB matches an en-US voice.
                // limit defaults to 100 and is clamped to 1..100, applied after filtering.
                val items = engine.voices.asSequence()
                    .filterNot { it.isNetworkConnectionRequired }
                    .filter { requestedLanguage == null ||
                        // Matches on the language only.
                        it.locale.language == Locale.forLanguageTag(requestedLanguage).language }
                    .filter { requestedVoice == null || it.name == requestedVoice }
                    .take(limit)
                    .map { voice ->
                        mapOf(
                            "name" to voice.name,
                            "locale" to voice.locale.toLanguageTag(),
                            "networkRequired" to voice.isNetworkConnectionRequired,
                        )
                    }
                    .toList()
                replyResult(reply, mapOf("items" to items, "count" to items.size))
            }

            else -> {
                // Reports whether any activity handles ACTION_RECOGNIZE_SPEECH. ttsReady reflects
                // the engine only; this call creates no engine.
                val recognizerAvailable = activity.packageManager
                    .queryIntentActivities(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), PackageManager.MATCH_DEFAULT_ONLY)
                    .isNotEmpty()
                replyResult(
                    reply,
                    mapOf("available" to recognizerAvailable, "ttsReady" to ttsReady),
                )
            }
        }
    }

    fun handleSystem(action: String, args: Map<String, Any?>, reply: MethodChannel.Result) {
        when (action) {
            "system.open_settings" -> {
                val intent = when (args.getValue("target").toString()) {
                    "battery" -> Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    "privacy" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        Intent(Settings.ACTION_PRIVACY_SETTINGS)
                    } else {
                        Intent(Settings.ACTION_SETTINGS)
                    }
                    "date_time" -> Intent(Settings.ACTION_DATE_SETTINGS)
                    "accessibility" -> Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                    "app" -> Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.packageName),
                    )
                    "wifi" -> Intent(Settings.ACTION_WIFI_SETTINGS)
                    "sound" -> Intent(Settings.ACTION_SOUND_SETTINGS)
                    "notifications" -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                    "display" -> Intent(Settings.ACTION_DISPLAY_SETTINGS)
                    "location" -> Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    "bluetooth" -> Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                    else -> Intent(Settings.ACTION_SETTINGS)
                }
                startActivityOrReply(reply, intent, "settings_unavailable")
            }

            "system.set_brightness" -> {
                // value is the window brightness fraction, floored at 0.01, so zero or negative
                // input still sets a dim level. There is no upper clamp here. The change applies
                // only to this activity's window.
                val brightness = (args.getValue("value") as Number).toFloat().coerceAtLeast(0.01f)
                val window = activity.window
                val attributes = activity.window.attributes
                attributes.screenBrightness = brightness
                // The attributes object must be assigned back to the window for the change to take
                // effect.
                window.attributes = attributes
                replyResult(reply, mapOf("brightness" to brightness))
            }

            "system.set_orientation" -> {
                // The raw orientation value is compared with the two strings; anything else,
                // including other types, unlocks the orientation. The reply echoes the raw value.
                val orientation = when (args.getValue("orientation")) {
                    "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
                activity.requestedOrientation = orientation
                replyResult(reply, mapOf("orientation" to args.getValue("orientation")))
            }

            "system.vibrate" -> {
                val vibrator = activity.getSystemService(Vibrator::class.java)
                val durationMs = (args.getValue("durationMs") as Number).toLong()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // createOneShot throws IllegalArgumentException for a duration of 0 or less,
                    // which handle reports. Before API 26 the older duration-only vibrate call is
                    // used.
                    vibrator.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    vibrator.vibrate(durationMs)
                }
                replyResult(reply, mapOf("durationMs" to durationMs))
            }

            "system.set_volume" -> {
                val audioManager = activity.getSystemService(AudioManager::class.java)
                val stream = when (args.getValue("stream")) {
                    "ring" -> AudioManager.STREAM_RING
                    "alarm" -> AudioManager.STREAM_ALARM
                    "notification" -> AudioManager.STREAM_NOTIFICATION
                    else -> AudioManager.STREAM_MUSIC
                }
                val maxVolume = audioManager.getStreamMaxVolume(stream)
                val value = (args.getValue("value") as Number).toDouble()
                // value is a fraction of the stream's maximum: with max 15, 0.5 gives 7.5, and
                // roundToInt makes that 8. Flags 0 shows no volume UI. The reply reads back the
                // volume the system reports after the change.
                audioManager.setStreamVolume(stream, (value * maxVolume).roundToInt(), 0)
                replyResult(
                    reply,
                    mapOf("current" to audioManager.getStreamVolume(stream), "max" to maxVolume),
                )
            }

            else -> replyError(reply, "unknown_mobile_device_action", "failed")
        }
    }

    fun handleLocation(action: String, args: Map<String, Any?>, expiresAtMs: Long, reply: MethodChannel.Result) {
        when (action) {
            "location.open_settings" -> startActivityOrReply(
                reply,
                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                "location_settings_unavailable",
            )

            "location.status" -> {
                val manager = activity.getSystemService(LocationManager::class.java)
                replyResult(
                    reply,
                    mapOf(
                        "enabled" to LocationManagerCompat.isLocationEnabled(manager),
                        "preciseGranted" to (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED),
                        "coarseGranted" to (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED),
                    ),
                )
            }

            "location.current" -> {
                if (locationRequest != null) {
                    replyError(reply, "location_request_busy", "failed")
                    return
                }
                val manager = activity.getSystemService(LocationManager::class.java)
                if (!LocationManagerCompat.isLocationEnabled(manager)) {
                    replyError(reply, "location_disabled", "unavailable")
                    return
                }
                // accuracy "balanced" selects the network provider. Anything else, including no
                // value, selects GPS.
                val provider = if (args["accuracy"] == "balanced") {
                    LocationManager.NETWORK_PROVIDER
                } else {
                    LocationManager.GPS_PROVIDER
                }
                // completed ensures a single reply among the fix callback, the timeout, a thrown
                // request, and a call of locationRequest.
                val completed = AtomicBoolean(false)
                // The timeout defaults to 15 s and is clamped to 1–30 s: 500 becomes 1,000 ms and
                // 60,000 becomes 30,000 ms.
                val timeoutMs = (args["timeoutMs"] as? Number)?.toLong()?.coerceIn(1_000L, 30_000L) ?: 15_000L
                var cancelRequest: () -> Unit = {}
                var timeoutRunnable: Runnable? = null
                // The steps run in order: mark done, cancel the platform request, remove the
                // timeout, free the busy slot, then reply. The failure check comes first and the
                // expiry check before the location, so a fix that arrives after expiresAtMs is
                // reported as expired.
                fun complete(location: Location?, failure: String?) {
                    if (!completed.compareAndSet(false, true)) return
                    cancelRequest()
                    timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
                    locationRequest = null
                    when {
                        failure != null -> replyError(reply, failure, "failed")
                        isExpired(expiresAtMs) ->
                            replyError(reply, "mobile_device_request_expired", "failed")
                        location == null -> replyError(reply, "location_unavailable", "unavailable")
                        else -> replyResult(
                            reply,
                            mapOf(
                                "latitude" to location.latitude,
                                "longitude" to location.longitude,
                                "accuracyMeters" to location.accuracy,
                                "altitudeMeters" to location.altitude,
                                "timeMs" to location.time,
                                "provider" to location.provider,
                            ),
                        )
                    }
                }
                // Calling this finishes the request with location_unavailable, or with expired if
                // the deadline has passed, unless it has already completed.
                locationRequest = { complete(null, null) }
                // On timeout, fall back to the newest last known fix.
                val timeout = Runnable { complete(lastKnownLocation(manager), null) }
                timeoutRunnable = timeout
                // The timeout is posted before the request starts, so a request that never calls
                // back still completes after timeoutMs.
                mainHandler.postDelayed(timeout, timeoutMs)
                // getCurrentLocation exists from Android 11. Older versions request a single
                // update on the main looper and cancel it with removeUpdates. A request that
                // throws, such as for an absent provider, ends here too, so the armed timeout
                // cannot reply a second time.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        val signal = CancellationSignal()
                        cancelRequest = signal::cancel
                        manager.getCurrentLocation(
                            provider,
                            signal,
                            activity.mainExecutor,
                        ) { location -> complete(location, null) }
                        // This returns from handleLocation, so the single-update path below runs
                        // only below Android 11. getCurrentLocation can deliver null, which
                        // complete reports as location_unavailable.
                        return
                    }
                    val listener = LocationListener { location -> complete(location, null) }
                    cancelRequest = { manager.removeUpdates(listener) }
                    manager.requestSingleUpdate(
                        provider,
                        listener,
                        Looper.getMainLooper(),
                    )
                } catch (throwable: Throwable) {
                    complete(null, throwable.message ?: throwable.javaClass.simpleName)
                }
            }

            "location.navigate" -> {
                // Builds the same geo URI as handleMaps. Here a missing address is not rejected;
                // it becomes geo:0,0?q= with an empty query.
                val uri = if (args["latitude"] is Number && args["longitude"] is Number) {
                    val latitude = (args["latitude"] as Number).toDouble()
                    val longitude = (args["longitude"] as Number).toDouble()
                    val label = URLEncoder.encode(args["label"]?.toString().orEmpty(), "UTF-8")
                    "geo:$latitude,$longitude?q=$latitude,$longitude($label)"
                } else {
                    val encoded = URLEncoder.encode(args["address"]?.toString().orEmpty(), "UTF-8")
                    "geo:0,0?q=$encoded"
                }
                startActivityOrReply(reply, Intent(Intent.ACTION_VIEW, Uri.parse(uri)), "maps_unavailable")
            }

            "location.reverse_geocode", "location.forward_geocode" -> submitAsync(
                action,
                reply,
                expiresAtMs,
                ActionHandler(3, this, action, args),
            )

            else -> replyError(reply, "unknown_mobile_device_action", "failed")
        }
    }

    fun handleMedia(action: String, args: Map<String, Any?>, expiresAtMs: Long, reply: MethodChannel.Result) {
        when (action) {
            "media.pause" -> {
                // The state becomes paused even when no player exists or nothing is playing.
                mediaPlayer?.takeIf { it.isPlaying }?.pause()
                playbackStateName = "paused"
                replyResult(reply, playbackState())
            }

            "media.resume" -> {
                val player = mediaPlayer
                if (player == null) {
                    replyError(reply, "media_not_loaded", "unavailable")
                    return
                }
                player.start()
                playbackStateName = "playing"
                replyResult(reply, playbackState())
            }

            "media.list" -> {
                // At most one entry exists, since a single player is kept.
                val items = if (mediaPlayer == null) emptyList() else listOf(playbackState())
                val count = if (mediaPlayer != null) 1 else 0
                replyResult(reply, mapOf("items" to items, "count" to count))
            }

            "media.play" -> {
                val uri = Uri.parse(args.getValue("url").toString())
                // The scheme is not lowercased here, unlike in handleUri, so only lowercase http
                // and https pass.
                if (uri.scheme !in setOf("https", "http")) {
                    throw IllegalArgumentException("media_url_scheme_not_allowed")
                }
                // Any earlier unanswered play is cancelled and its player released before the new
                // player is created.
                playbackCancel?.invoke()
                playbackCancel = null
                mediaPlayer?.release()
                val player = MediaPlayer()
                mediaPlayer = player
                playbackStateName = "preparing"
                val done = AtomicBoolean(false)
                // The cancel job, the prepared and error listeners, and the timeout below all
                // receive the same done flag, the one finishPlayback checks with compareAndSet.
                playbackCancel = MediaJob(this, player, done, reply, 1) as () -> Unit
                player.setOnPreparedListener(PlayerPreparedListener(this, expiresAtMs, args, done, reply))
                player.setOnErrorListener(PlayerErrorListener(this, done, reply))
                player.setOnCompletionListener(PlayerCompletionListener(this))
                try {
                    player.setDataSource(activity, uri)
                    // prepareAsync returns at once. No reply is sent here on success; the answer
                    // is left to the objects that received reply.
                    player.prepareAsync()
                } catch (throwable: Throwable) {
                    // The player is released without a reply of its own, so handle's failed reply
                    // is the only one and no later cancel answers this call again.
                    done.set(true)
                    playbackCancel?.invoke()
                    playbackCancel = null
                    throw throwable
                }
                // The 30 s prepare timeout is fixed and does not depend on expiresAtMs. It is
                // posted only after prepareAsync has started without throwing.
                mainHandler.postDelayed(PrepareTimeout(done, player, this, reply, 1), 30_000L)
            }

            "media.seek" -> {
                val player = mediaPlayer
                if (player == null) {
                    replyError(reply, "media_not_loaded", "unavailable")
                    return
                }
                player.seekTo((args.getValue("positionMs") as Number).toInt())
                replyResult(reply, playbackState())
            }

            "media.stop" -> {
                playbackCancel?.invoke()
                playbackCancel = null
                mediaPlayer?.release()
                mediaPlayer = null
                playbackStateName = "stopped"
                replyResult(reply, playbackState())
            }

            else -> replyResult(reply, playbackState())
        }
    }

    fun pickFiles(args: Map<String, Any?>, expiresAtMs: Long, reply: MethodChannel.Result) {
        if (activeRequest != null) {
            replyError(reply, "activity_request_busy", "failed")
            return
        }
        // limit defaults to 10 and is clamped to 1..10. It only decides whether multiple selection
        // is allowed.
        val limit = (args["limit"] as? Number)?.toInt()?.coerceIn(1, 10) ?: 10
        // Entries are trimmed, must contain '/', are de-duplicated and capped at 10: [image/png, "
        // image/png ", pdf] becomes [image/png]. The first entry becomes the intent type.
        // EXTRA_MIME_TYPES is added only when two or more remain.
        val mimeTypes = (args["mimeTypes"] as? List<*>)?.mapNotNull { it?.toString()?.trim() }
            ?.filter { it.contains('/') }?.distinct()?.take(10).orEmpty()
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = mimeTypes.firstOrNull() ?: "*/*"
            if (mimeTypes.size > 1) putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit > 1)
        }
        activeRequest = PendingRequest("files.pick", args, expiresAtMs, reply)
        if (runCatching { activity.startActivityForResult(intent, 7808) }.isFailure) {
            activeRequest = null
            replyError(reply, "file_picker_unavailable", "unavailable")
        }
    }

    /**
     * Queries at most the first row. return inside use closes the cursor before the map is
     * returned. Missing name or type columns give null, and a missing size gives 0.
     */
    fun queryMediaInfo(uri: Uri): Map<String, Any?> {
        activity.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME, "mime_type", OpenableColumns.SIZE),
            null,
            null,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                return mapOf(
                    "id" to uri.toString(),
                    "name" to cursor.getStringColumn(OpenableColumns.DISPLAY_NAME),
                    "mimeType" to cursor.getStringColumn("mime_type"),
                    "sizeBytes" to cursor.getLongColumn(OpenableColumns.SIZE),
                )
            }
        }
        // Reached when the query returns no cursor or no rows; the map then holds only the id.
        return mapOf("id" to uri.toString())
    }

    fun copyUri(source: Uri, destination: Uri, expiresAtMs: Long): Long {
        val input = activity.contentResolver.openInputStream(source)
            ?: throw IllegalStateException("media_source_unavailable")
        // If no output stream is returned, input is closed by hand, because input.use has not
        // started yet.
        val output = activity.contentResolver.openOutputStream(destination, "w")
        if (output == null) {
            input.close()
            throw IllegalStateException("media_destination_unavailable")
        }
        // Copies in 64 KiB chunks and returns the byte count. Expiry is checked before every read,
        // so an expired request stops mid-copy with an exception, and whatever was already written
        // stays in the destination.
        return input.use { reader ->
            output.use { writer ->
                val buffer = ByteArray(64 * 1024)
                var copiedBytes = 0L
                while (true) {
                    if (isExpired(expiresAtMs)) throw IllegalStateException("mobile_device_request_expired")
                    val read = reader.read(buffer)
                    if (read < 0) break
                    writer.write(buffer, 0, read)
                    copiedBytes += read
                }
                copiedBytes
            }
        }
    }

    fun copyPickedFile(uri: Uri, prefix: String): Map<String, Any?> {
        val directory = File(activity.filesDir, "AldaVia/data/.ahchat/mobile-media")
        directory.mkdirs()
        // The cutoff is 24 × 60 × 60 × 1,000 = 86,400,000 ms before now.
        val cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1_000L
        val files = directory.listFiles()?.filter { it.isFile } ?: emptyList()
        // Drop staged files older than a day and keep only the newest 64.
        files.filter { it.lastModified() < cutoff }.forEach { it.delete() }
        // files.filter(File::exists) skips the files just deleted. Of the rest, only the 64 most
        // recently modified are kept. Pruning runs before the new copy, so up to 65 staged files
        // can exist afterwards.
        files.filter(File::exists)
            .sortedWith(compareByDescending { it.lastModified() })
            .drop(64)
            .forEach { it.delete() }
        val info = queryMediaInfo(uri)
        // The provider's display name is used when it is not blank; otherwise a time-based name is
        // used.
        val displayName = info["name"]?.toString()?.takeIf { it.isNotBlank() } ?: "file-${System.currentTimeMillis()}"
        val safeName = sanitizeFileName(displayName)
        // The UUID keeps two picks with the same name, under the same prefix, from overwriting
        // each other.
        val destination = File(directory, "$prefix-${UUID.randomUUID()}-$safeName")
        val copiedBytes = try {
            val input = activity.contentResolver.openInputStream(uri)
                ?: throw IllegalStateException("picked_file_unreadable")
            val copied = input.use { source ->
                destination.outputStream().use { output ->
                    val buffer = ByteArray(128 * 1024)
                    var total = 0L
                    while (true) {
                        val read = source.read(buffer)
                        if (read < 0) break
                        total += read
                        // The limit is 100 MiB = 104,857,600 bytes. The check runs after the chunk
                        // is counted but before it is written, so a file of exactly that size
                        // passes and one byte more fails.
                        if (total > 100L * 1024L * 1024L) throw IllegalArgumentException("picked_file_too_large")
                        output.write(buffer, 0, read)
                    }
                    total
                }
            }
            // An empty source is rejected.
            if (copied <= 0L) {
                throw IllegalArgumentException("picked_file_empty")
            }
            copied
        } catch (throwable: Throwable) {
            // The partly written file is removed before any exception is rethrown.
            destination.delete()
            throw throwable
        }
        // path joins a fixed prefix with the staged file's name, not the on-device directory. name
        // is the sanitized display name, and mimeType falls back to application/octet-stream.
        return mapOf(
            "path" to "/var/lib/.ahchat/mobile-media/${destination.name}",
            "name" to safeName,
            "mimeType" to (info["mimeType"]?.toString() ?: "application/octet-stream"),
            "sizeBytes" to copiedBytes,
        )
    }

    /**
     * contacts maps contact_id text to a row map whose key entry must be a MutableList<String>.
     * One query binds one ? per id. Each data1 value is trimmed, and blanks and duplicates are
     * skipped, with at most 20 values per contact. An empty map returns before any query runs.
     */
    fun collectContactValues(contacts: Map<String, Map<String, Any?>>, uri: Uri, key: String) {
        if (contacts.isEmpty()) return
        val ids = contacts.keys.toList()
        // Three ids give "?,?,?". The ids themselves are passed as selection arguments, not placed
        // in the SQL text.
        val placeholders = ids.joinToString(",") { "?" }
        activity.contentResolver.query(
            uri,
            arrayOf("contact_id", "data1"),
            "contact_id IN ($placeholders)",
            ids.toTypedArray(),
            null,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val contact = contacts[cursor.getStringColumn("contact_id")] ?: continue
                val value = cursor.getStringColumn("data1")?.trim()?.takeIf { it.isNotEmpty() } ?: continue
                @Suppress("UNCHECKED_CAST")
                val values = contact[key] as MutableList<String>
                if (values.size < 20 && !values.contains(value)) {
                    values.add(value)
                }
            }
        }
    }

    /**
     * Adds one Data insert per phone number and per email, up to 10 of each. data2 is the type
     * column: 2 is Phone.TYPE_MOBILE and 3 is Email.TYPE_OTHER. backReference points to a raw
     * contact inserted earlier in the same batch; otherwise rawContactId names an existing one.
     */
    fun addContactData(
        operations: ArrayList<ContentProviderOperation>,
        args: Map<String, Any?>,
        backReference: Int? = null,
        rawContactId: Long? = null,
    ) {
        (args["phoneNumbers"] as? List<*>)?.take(10)?.forEach { number ->
            operations.add(
                contactDataInsert(backReference, rawContactId, "vnd.android.cursor.item/phone_v2")
                    .withValue("data1", number.toString())
                    .withValue("data2", 2)
                    .build(),
            )
        }
        (args["emails"] as? List<*>)?.take(10)?.forEach { email ->
            operations.add(
                contactDataInsert(backReference, rawContactId, "vnd.android.cursor.item/email_v2")
                    .withValue("data1", email.toString())
                    .withValue("data2", 3)
                    .build(),
            )
        }
    }

    /**
     * When the engine is ready, it runs action at once unless the request has expired. Otherwise
     * it queues a TtsInitCallback. Only the first call while not ready constructs the engine;
     * later calls before readiness only add to the queue.
     */
    fun withTts(reply: MethodChannel.Result, expiresAtMs: Long, action: (TextToSpeech) -> Unit) {
        val engine = textToSpeech
        if (ttsReady && engine != null) {
            // Same test as isExpired: 0 or a negative deadline counts as expired.
            if (expiresAtMs <= 0L || System.currentTimeMillis() >= expiresAtMs) {
                replyError(reply, "mobile_device_request_expired", "failed")
            } else {
                action(engine)
            }
            return
        }
        pendingSpeechTasks += TtsInitCallback(this, expiresAtMs, reply, action)
        if (ttsInitStarted) return
        ttsInitStarted = true
        textToSpeech = TextToSpeech(
            activity,
            TtsInitListener(this),
        )
    }

    companion object {
        /**
         * openIntentUri and handleUri compare lowercased schemes against this set; media.play uses
         * its own http/https check.
         */
        val allowedSchemes = setOf("https", "http", "tel", "mailto", "geo", "market")

        /**
         * At least two dot-separated segments are needed, and the first must start with a letter:
         * com.example passes, while example and 1com.example fail.
         */
        val packageNamePattern = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+$")

        /**
         * Allows 1 to 64 characters from digits, +, *, #, parentheses, dot, space and hyphen: "+12
         * (34) 56-78" passes, and "555-abc" fails.
         */
        val phoneNumberPattern = Regex("^[+0-9*#(). -]{1,64}$")

        val allowedIntentActions = setOf(
            Intent.ACTION_VIEW,
            Intent.ACTION_DIAL,
            Intent.ACTION_SENDTO,
        )

        @JvmStatic fun parseMediaUri(raw: String): Uri? {
            val uri = runCatching { Uri.parse(raw) }.getOrNull()
            // Only content URIs served by a media provider are accepted.
            if (uri == null || uri.scheme != ContentResolver.SCHEME_CONTENT) return null
            if (uri.authority?.startsWith("media") != true) return null
            return uri
        }

        /**
         * A supplied id is cut to 128 characters, so two ids that share their first 128 characters
         * become the same id.
         */
        fun Map<String, Any?>.getOrCreateId(): String =
            (this["id"]?.toString() ?: UUID.randomUUID().toString()).take(128)

        /**
         * Answers a play call at most once: the first caller flips done, and later calls return at
         * once. Success replies with the current playbackState, and failure replies with status
         * failed.
         */
        @JvmStatic fun finishPlayback(done: AtomicBoolean, bridge: AldaVia, reply: MethodChannel.Result, error: String?) {
            if (!done.compareAndSet(false, true)) return
            bridge.playbackCancel = null
            if (error == null) {
                bridge.replyResult(reply, bridge.playbackState())
                return
            }
            replyError(reply, error, "failed")
        }

        /**
         * Keeps the text after the last '/', turns control characters U+0000–U+001F into '_', cuts
         * to 128 characters, and falls back to a fixed name when blank: "a/b/c\n.txt" becomes
         * "c_.txt".
         */
        @JvmStatic fun sanitizeFileName(value: String): String =
            value.substringAfterLast('/')
                .replace(Regex("[\\u0000-\\u001F]"), "_")
                .take(128)
                .ifBlank { "ALLCAN-media" }

        /**
         * A missing column (index -1) or SQL NULL gives null here; the Long and Int variants below
         * give 0 instead.
         */
        fun Cursor.getStringColumn(column: String): String? =
            getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }?.let(::getString)

        fun Cursor.getLongColumn(column: String): Long =
            getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }?.let(::getLong) ?: 0L

        fun Cursor.getIntColumn(column: String): Int =
            getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }?.let(::getInt) ?: 0

        fun JSONObject.toLimitedMap(maxArrayItems: Int): LinkedHashMap<String, Any?> {
            val result = LinkedHashMap<String, Any?>()
            // Copies at most 30 keys in the object's key order. Arrays are cut to maxArrayItems:
            // eight items with a limit of 5 keep the first five. JSONObject.NULL becomes null, and
            // nested objects stay as JSONObject.
            for (key in keys().asSequence().take(30)) {
                result[key] = when (val value = opt(key)) {
                    is JSONArray -> (0 until minOf(value.length(), maxArrayItems)).map(value::opt)
                    JSONObject.NULL -> null
                    else -> value
                }
            }
            return result
        }

        @JvmStatic fun requirePackageName(packageName: String) {
            if (!packageNamePattern.matches(packageName)) {
                throw IllegalArgumentException("invalid_package_name")
            }
        }

        /**
         * Starts a Data insert with the given mimetype. It links to the raw contact either by
         * back-reference to an earlier operation in the batch or by an explicit id.
         */
        fun contactDataInsert(
            backReference: Int?,
            rawContactId: Long?,
            mimeType: String,
        ): ContentProviderOperation.Builder {
            val builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValue("mimetype", mimeType)
            return if (backReference != null) {
                builder.withValueBackReference("raw_contact_id", backReference)
            } else {
                builder.withValue("raw_contact_id", rawContactId)
            }
        }

        /**
         * Gives the same current/max pair that system.set_volume replies with.
         */
        fun volumeInfo(manager: AudioManager, stream: Int): Map<String, Any?> =
            mapOf(
                "current" to manager.getStreamVolume(stream),
                "max" to manager.getStreamMaxVolume(stream),
            )

        /**
         * Only enabled providers are read. Each lookup is wrapped because it throws
         * SecurityException without location permission. The fix with the largest time wins, and
         * the result is null when no provider has one.
         */
        @JvmStatic fun lastKnownLocation(manager: LocationManager): Location? =
            manager.getProviders(true)
                .mapNotNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
                .maxByOrNull { it.time }

        /**
         * Maps args to calendar event columns. startAt and endAt are ISO instants converted to
         * epoch ms, and a malformed value throws. Keys that are absent or null are not written.
         */
        fun calendarValues(args: Map<String, Any?>, partial: Boolean): ContentValues {
            val values = ContentValues()
            args["title"]?.let { values.put("title", it.toString()) }
            args["description"]?.let { values.put("description", it.toString()) }
            args["location"]?.let { values.put("eventLocation", it.toString()) }
            args["startAt"]?.let { values.put("dtstart", Instant.parse(it.toString()).toEpochMilli()) }
            args["endAt"]?.let { values.put("dtend", Instant.parse(it.toString()).toEpochMilli()) }
            // A partial update only touches the time zone when one was given.
            if (partial && !args.containsKey("timeZone")) {
                return values
            }
            // A present but null timeZone also falls back to the device's default zone id.
            values.put("eventTimezone", args["timeZone"]?.toString() ?: TimeZone.getDefault().id)
            return values
        }

        /**
         * A deadline of 0 or less counts as already expired, not as "no deadline".
         */
        @JvmStatic fun isExpired(expiresAtMs: Long): Boolean =
            expiresAtMs <= 0L || System.currentTimeMillis() >= expiresAtMs

        /**
         * The reply carries status and error only, with no output key; the error text is cut to
         * 256 characters.
         */
        @JvmStatic fun replyError(reply: MethodChannel.Result, error: String, status: String) {
            reply.success(mapOf("status" to status, "error" to error.take(256)))
        }

        /**
         * replyResult in the form Java calls it: mask bit 2 leaves out the output, bit 4 keeps
         * status "completed"; without bit 4 the status is "canceled".
         */
        @JvmStatic
        fun replyResult(mask: Int, bridge: AldaVia, output: Map<String, Any?>?, reply: MethodChannel.Result) =
            bridge.replyResult(reply, if (mask and 2 != 0) null else output, if (mask and 4 != 0) "completed" else "canceled")

        /**
         * handleLocation's complete() in the form the Java location callbacks call it.
         */
        @JvmStatic
        fun onLocationResult(
            completed: AtomicBoolean,
            cancelRequest: Ref.ObjectRef<() -> Unit>,
            timeoutRunnable: Ref.ObjectRef<Runnable?>,
            bridge: AldaVia,
            reply: MethodChannel.Result,
            expiresAtMs: Long,
            location: Location?,
            failure: String?,
        ) {
            // Follows handleLocation's complete step for step. cancelRequest and timeoutRunnable
            // are read through their holders at call time, so the values assigned after the
            // callback was built are the ones used.
            if (!completed.compareAndSet(false, true)) return
            cancelRequest.element()
            timeoutRunnable.element?.let { bridge.mainHandler.removeCallbacks(it) }
            bridge.locationRequest = null
            when {
                failure != null -> replyError(reply, failure, "failed")
                isExpired(expiresAtMs) -> replyError(reply, "mobile_device_request_expired", "failed")
                location == null -> replyError(reply, "location_unavailable", "unavailable")
                else -> bridge.replyResult(
                    reply,
                    mapOf(
                        "latitude" to location.latitude,
                        "longitude" to location.longitude,
                        "accuracyMeters" to location.accuracy,
                        "altitudeMeters" to location.altitude,
                        "timeMs" to location.time,
                        "provider" to location.provider,
                    ),
                )
            }
        }

        /**
         * Rebuilds the item id from _id and media_type. Image and video rows map to their external
         * collections. Otherwise "images" or "video" in the fallback URI's path decides, and
         * failing that the fallback URI itself is used. An image row with _id 42 becomes the
         * images collection URI plus /42, and a missing _id gives 0.
         */
        fun Cursor.mediaToMap(fallbackUri: Uri): LinkedHashMap<String, Any?> {
            val numericId = getLongColumn("_id")
            val kind = getIntColumn(MediaStore.Files.FileColumns.MEDIA_TYPE)
            val collection = when {
                kind == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE ->
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                kind == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ->
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                fallbackUri.pathSegments.contains("images") ->
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                fallbackUri.pathSegments.contains("video") ->
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                else -> fallbackUri
            }
            val uri = ContentUris.withAppendedId(collection, numericId)
            // type is "video" only for video rows and "image" for everything else. DATE_ADDED is
            // in seconds, so 1,000 becomes createdAtMs 1,000,000.
            return linkedMapOf(
                "id" to uri.toString(),
                "type" to when (kind) {
                    MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE -> "image"
                    MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO -> "video"
                    else -> "image"
                },
                "name" to getStringColumn(MediaStore.MediaColumns.DISPLAY_NAME),
                "mimeType" to getStringColumn(MediaStore.MediaColumns.MIME_TYPE),
                "sizeBytes" to getLongColumn(MediaStore.MediaColumns.SIZE),
                "createdAtMs" to getLongColumn(MediaStore.MediaColumns.DATE_ADDED) * 1_000L,
                "width" to getIntColumn(MediaStore.MediaColumns.WIDTH),
                "height" to getIntColumn(MediaStore.MediaColumns.HEIGHT),
                "albumId" to getStringColumn(MediaStore.MediaColumns.BUCKET_ID),
                "album" to getStringColumn(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME),
                "durationMs" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The DURATION column is read only on Android 10 and later, and the favorite
                    // and trashed flags only on Android 11 and later; older versions report 0 and
                    // false.
                    getLongColumn(MediaStore.MediaColumns.DURATION)
                } else {
                    0L
                },
                "favorite" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getIntColumn(MediaStore.MediaColumns.IS_FAVORITE) == 1),
                "trashed" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getIntColumn(MediaStore.MediaColumns.IS_TRASHED) == 1),
            )
        }
    }

}
