// Host stand-ins for the device jobs (see README): installed by the start, driven by "device.*" script lines.
// Robolectric's shadows play the location, TTS, media player, package manager, vibrator, audio and
// clipboard services; ShadowPlaceGeocoder the geocoder and ForecastServer the Open-Meteo server.
//   device.location {provider?, latitude, longitude, accuracy?, altitude?} a fix; {enabled} the switch
//   device.battery {percent, charging?} the battery's charge
//   device.place {address, latitude, longitude, country?, locality?, postalCode?} a place to geocode
//   device.app {packageName, label, actions?:[...], links?:[https hosts]} an installed launcher app
//   device.media {url, durationMs, preparationDelayMs?} a stream the media player can load
//   device.voice {name, locale, network?} a TTS voice; device.tts {ready?} the engine's init answer
//   device.state: what the services now hold (window, volume, vibrator, clipboard, speech, player)
package host;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBatteryManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.util.Collections;
import java.util.Locale;

public final class DeviceHost {
    private DeviceHost() {
    }

    static void install(Application app) {
        try {
            ForecastServer.install();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object run(Host host, String op, JSONObject line) throws Exception {
        switch (op) {
            case "device.location": {
                ShadowLocationManager manager = Shadows.shadowOf(host.activity.getSystemService(LocationManager.class));
                if (line.has("enabled")) {
                    manager.setLocationEnabled(line.getBoolean("enabled"));
                    return line.getBoolean("enabled");
                }
                Location fix = new Location(line.optString("provider", LocationManager.GPS_PROVIDER));
                // Each fix also switches its provider on, so a provider that was turned off
                // earlier still delivers this fix; the location switch set through enabled stays
                // as it was.
                manager.setProviderEnabled(fix.getProvider(), true);
                fix.setLatitude(line.getDouble("latitude"));
                fix.setLongitude(line.getDouble("longitude"));
                fix.setAccuracy((float) line.optDouble("accuracy", 10));
                fix.setAltitude(line.optDouble("altitude", 0));
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                manager.simulateLocation(fix);
                return fix.getProvider();
            }
            case "device.battery": {
                ShadowBatteryManager battery = Shadows.shadowOf(host.activity.getSystemService(BatteryManager.class));
                battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, line.getInt("percent"));
                // Only the capacity and the charging flag change: no ACTION_BATTERY_CHANGED
                // broadcast is sent, so code that reads the sticky battery intent instead of
                // BatteryManager sees none of this, unlike on a device.
                battery.setIsCharging(line.optBoolean("charging", false));
                return line.getInt("percent");
            }
            case "device.place": {
                Address place = new Address(Locale.getDefault());
                place.setAddressLine(0, line.getString("address"));
                place.setLatitude(line.getDouble("latitude"));
                place.setLongitude(line.getDouble("longitude"));
                place.setCountryName(line.optString("country", null));
                place.setLocality(line.optString("locality", null));
                place.setPostalCode(line.optString("postalCode", null));
                ShadowPlaceGeocoder.places.add(place);
                return ShadowPlaceGeocoder.places.size();
            }
            case "device.app": {
                String packageName = line.getString("packageName");
                ShadowPackageManager packages = Shadows.shadowOf(host.activity.getPackageManager());
                // Every app gets one activity named packageName.MainActivity, with the label on
                // both the activity and its application, whereas a real app may give its launcher
                // activity any name.
                ComponentName component = new ComponentName(packageName, packageName + ".MainActivity");
                ActivityInfo activity = packages.addActivityIfNotPresent(component);
                activity.nonLocalizedLabel = line.getString("label");
                activity.applicationInfo.nonLocalizedLabel = line.getString("label");
                packages.addOrUpdateActivity(activity);
                IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
                launcher.addCategory(Intent.CATEGORY_LAUNCHER);
                packages.addIntentFilterForActivity(component, launcher);
                JSONArray actions = line.optJSONArray("actions");
                for (int i = 0; actions != null && i < actions.length(); i++) {
                    IntentFilter filter = new IntentFilter(actions.getString(i));
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    packages.addIntentFilterForActivity(component, filter);
                }
                JSONArray links = line.optJSONArray("links");
                for (int i = 0; links != null && i < links.length(); i++) {
                    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    filter.addCategory(Intent.CATEGORY_BROWSABLE);
                    filter.addDataScheme("https");
                    // Links match https only, on the given host at any port.
                    filter.addDataAuthority(links.getString(i), null);
                    packages.addIntentFilterForActivity(component, filter);
                }
                return component.flattenToShortString();
            }
            case "device.media": {
                DataSource source = DataSource.toDataSource(host.activity, Uri.parse(line.getString("url")));
                // Without preparationDelayMs the stream prepares at once, with no loading delay.
                ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(
                    line.getInt("durationMs"), line.optInt("preparationDelayMs", 0)));
                return line.getInt("durationMs");
            }
            case "device.voice": {
                Locale locale = Locale.forLanguageTag(line.getString("locale"));
                // Quality and latency are always normal, and the voice declares no features.
                ShadowTextToSpeech.addVoice(new Voice(line.getString("name"), locale, Voice.QUALITY_NORMAL,
                    Voice.LATENCY_NORMAL, line.optBoolean("network", false), Collections.emptySet()));
                ShadowTextToSpeech.addLanguageAvailability(locale);
                return locale.toLanguageTag();
            }
            case "device.tts": {
                TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
                if (engine == null) {
                    return false;
                }
                // Only the newest engine hears the answer, and each line calls its listener again,
                // whereas a real engine calls onInit once after it binds to its service.
                Shadows.shadowOf(engine).getOnInitListener()
                    .onInit(line.optBoolean("ready", true) ? TextToSpeech.SUCCESS : TextToSpeech.ERROR);
                host.idle();
                return true;
            }
            case "device.state": {
                AudioManager audio = host.activity.getSystemService(AudioManager.class);
                ClipboardManager clipboard = host.activity.getSystemService(ClipboardManager.class);
                TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
                JSONObject state = new JSONObject()
                    .put("brightness", Double.parseDouble(Float.toString(host.activity.getWindow().getAttributes().screenBrightness)))
                    .put("requestedOrientation", host.activity.getRequestedOrientation())
                    .put("musicVolume", audio.getStreamVolume(AudioManager.STREAM_MUSIC))
                    .put("vibratedMs", Shadows.shadowOf(host.activity.getSystemService(Vibrator.class)).getMilliseconds())
                    .put("clip", clipboard.hasPrimaryClip() ? String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()) : JSONObject.NULL);
                if (engine != null) {
                    state.put("spoken", Shadows.shadowOf(engine).getLastSpokenText())
                        .put("ttsLanguage", String.valueOf(Shadows.shadowOf(engine).getCurrentLanguage()))
                        .put("ttsVoice", String.valueOf(Shadows.shadowOf(engine).getCurrentVoice()));
                }
                return state;
            }
            default:
                throw new IllegalArgumentException("unknown host operation " + op);
        }
    }
}
