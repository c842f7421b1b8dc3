/*
 * Answers one of three read-only queries chosen by kind and returns the answer as a map whose keys
 * keep insertion order. Kind 0 collects build, locale, time zone, battery and per-stream volume
 * values. Kind 1 scans the newest images in MediaStore, reads each file's EXIF position and keeps
 * those within a radius of a given or last known point. Any other kind maps each launcher activity
 * through VoiceInfoMapper and keeps those that VoiceFilter accepts for the lowercased query.
 * Numeric arguments pass through intArg, and each query runs synchronously inside invoke, so a
 * failure reaches the caller as an exception.
 */
package app.aldavia;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Kind 0 reports device and system status (device.info, system.status), kind 1 lists photos taken
 * near a point (photos.near), any other kind lists launchable apps (apps.list).
 */
public final class QueryTask implements kotlin.jvm.functions.Function0<Map<String, Object>> {
    public final AldaVia bridge;
    public final Map<String, Object> args;
    public final int kind;

    public QueryTask(AldaVia bridge, Map<String, Object> args, int kind) {
        this.bridge = bridge;
        this.args = args;
        this.kind = kind;
    }

    /**
     * Reads a numeric argument, truncates it to int and clamps it into min..max; a missing or
     * non-numeric value gives fallback. With min 10, max 100000 and fallback 1000: 5 gives 10,
     * 2500.7 gives 2500, and the string "2500" gives 1000.
     */
    private int intArg(String key, int min, int max, int fallback) {
        Object value = args.get(key);
        return value instanceof Number ? Math.max(min, Math.min(max, ((Number) value).intValue())) : fallback;
    }

    @Override
    public final Map<String, Object> invoke() {
        Map<String, Object> result = new LinkedHashMap<>();
        switch (kind) {
            case 0: {
                AudioManager audio = bridge.activity.getSystemService(AudioManager.class);
                BatteryManager battery = bridge.activity.getSystemService(BatteryManager.class);
                // One entry per stream, keyed by the name the caller sees, each built by
                // volumeInfo from the same AudioManager.
                Map<String, Object> volume = new LinkedHashMap<>();
                volume.put("music", AldaVia.Companion.volumeInfo(audio, AudioManager.STREAM_MUSIC));
                volume.put("ring", AldaVia.Companion.volumeInfo(audio, AudioManager.STREAM_RING));
                volume.put("alarm", AldaVia.Companion.volumeInfo(audio, AudioManager.STREAM_ALARM));
                volume.put("notification", AldaVia.Companion.volumeInfo(audio, AudioManager.STREAM_NOTIFICATION));
                result.put("manufacturer", Build.MANUFACTURER);
                result.put("model", Build.MODEL);
                result.put("androidVersion", Build.VERSION.RELEASE);
                result.put("sdkInt", Build.VERSION.SDK_INT);
                result.put("locale", Locale.getDefault().toLanguageTag());
                result.put("timeZone", TimeZone.getDefault().getID());
                result.put("batteryPercent", battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
                result.put("charging", battery.isCharging());
                result.put("volume", volume);
                return result;
            }
            case 1: {
                // Without both coordinates the newest last known fix is the centre.
                double latitude;
                double longitude;
                // Both values must be Numbers; a lone latitude, or coordinates sent as strings,
                // fall through to the last known fix.
                if (args.get("latitude") instanceof Number && args.get("longitude") instanceof Number) {
                    latitude = ((Number) args.get("latitude")).doubleValue();
                    longitude = ((Number) args.get("longitude")).doubleValue();
                } else {
                    Location location = AldaVia.lastKnownLocation(bridge.activity.getSystemService(LocationManager.class));
                    if (location == null) {
                        // With neither coordinates nor a fix the query fails instead of returning
                        // an empty list.
                        throw new IllegalStateException("location_unavailable");
                    }
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                }
                // Radius is kept between 10 m and 100 km, default 1 km; limit caps matches, not
                // scanned rows, so with few matches all 500 rows are read.
                int radius = intArg("radiusMeters", 10, 100_000, 1_000);
                int limit = intArg("limit", 1, 100, 50);
                ContentResolver resolver = bridge.activity.getContentResolver();
                Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                Bundle queryArgs = new Bundle();
                // Sorting newest first makes the 500-row cap select the most recent photos.
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[] {MediaStore.MediaColumns.DATE_ADDED});
                queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                // Only the 500 newest photos are scanned.
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 500);
                List<Map<String, Object>> items = new ArrayList<>();
                try (Cursor cursor = SystemHelpers.queryImages(resolver, new String[] {
                        MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
                        MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.WIDTH,
                        MediaStore.MediaColumns.HEIGHT, MediaStore.MediaColumns.BUCKET_ID, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME}, queryArgs)) {
                    // A null cursor ends the loop at once and yields an empty list; the limit test
                    // comes after moveToNext, so a full list stops the loop on the next row.
                    while (cursor != null && cursor.moveToNext() && items.size() < limit) {
                        // Column 0 is _ID because it is first in the projection; reordering the
                        // projection would break this id.
                        Uri uri = ContentUris.withAppendedId(collection, cursor.getLong(0));
                        // The GPS tags are read from the original file; from Android 10 that
                        // needs ACCESS_MEDIA_LOCATION. Photos without a readable position are
                        // skipped.
                        float[] position = new float[2];
                        try (InputStream input = resolver.openInputStream(Build.VERSION.SDK_INT >= 29 ? MediaStore.setRequireOriginal(uri) : uri)) {
                            // getLatLong fills position with latitude then longitude and returns
                            // false when the tags are absent.
                            if (input == null || !new ExifInterface(input).getLatLong(position)) {
                                continue;
                            }
                        } catch (Exception e) {
                            continue;
                        }
                        float[] distance = new float[1];
                        Location.distanceBetween(latitude, longitude, position[0], position[1], distance);
                        // The bound is inclusive: with the default 1000 m radius, a photo 1000 m
                        // away is kept and one 1000.5 m away is not.
                        if (distance[0] <= radius) {
                            Map<String, Object> item = AldaVia.Companion.mediaToMap(cursor, collection);
                            item.put("latitude", (double) position[0]);
                            item.put("longitude", (double) position[1]);
                            item.put("distanceMeters", (double) distance[0]);
                            items.add(item);
                        }
                    }
                }
                result.put("items", items);
                result.put("count", items.size());
                return result;
            }
            default: {
                Object rawQuery = args.get("query");
                // A null query becomes the empty string; otherwise whitespace is trimmed and
                // letters are lowercased with the root locale, so "  Maps " becomes "maps".
                String query = rawQuery == null ? "" : rawQuery.toString().trim().toLowerCase(Locale.ROOT);
                int limit = intArg("limit", 1, 100, 50);
                VoiceInfoMapper mapper = new VoiceInfoMapper(bridge, 0);
                VoiceFilter filter = new VoiceFilter(query, 0);
                List<Object> items = new ArrayList<>();
                Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
                // Apps keep the order that queryIntentActivities returns; they are not sorted
                // here.
                for (ResolveInfo info : bridge.activity.getPackageManager().queryIntentActivities(launcher, 0)) {
                    Object app = mapper.invoke(info);
                    // Every activity is still mapped after the limit is reached; only additions
                    // stop. The filter's answer counts only when it is exactly Boolean.TRUE, so
                    // null excludes the app.
                    if (items.size() < limit && Boolean.TRUE.equals(filter.invoke(app))) {
                        items.add(app);
                    }
                }
                result.put("items", items);
                result.put("count", items.size());
                return result;
            }
        }
    }
}
