/*
 * Starts playback once a MediaPlayer finishes preparing, unless the request's deadline has already
 * passed, and settles the pending reply in either case.
 */
package app.aldavia;

import io.flutter.plugin.common.MethodChannel;
import android.media.MediaPlayer;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.ranges.RangesKt;

public final class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
    public final AldaVia bridge;
    public final long expiresAtMillis;
    public final Object params;
    public final AtomicBoolean completed;
    public final MethodChannel.Result reply;

    public PlayerPreparedListener(AldaVia bridge, long expiresAtMillis, Map params, AtomicBoolean completed, MethodChannel.Result reply) {
        this.bridge = bridge;
        this.expiresAtMillis = expiresAtMillis;
        this.params = params;
        this.completed = completed;
        this.reply = reply;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        // A request that expired during preparation releases the player and clears the bridge slot
        // only if it still holds this player. It then fails the reply with the expiry code instead
        // of starting playback.
        if (AldaVia.isExpired(expiresAtMillis)) {
            mediaPlayer.release();
            if (bridge.mediaPlayer == mediaPlayer) {
                bridge.mediaPlayer = null;
            }
            bridge.playbackStateName = "stopped";
            AldaVia.finishPlayback(completed, bridge, reply, "mobile_device_request_expired");
            return;
        }
        // Volume is optional and a non-number is ignored. A negative number is raised to 0, so
        // -0.3 becomes 0.0, while larger values pass through unchanged. The same value is applied
        // to both channels.
        Object volumeValue = ((Map) params).get("volume");
        Number number = null;
        if ((volumeValue instanceof Number)) {
            number = (Number) volumeValue;
        }
        if (number != null) {
            float volume = RangesKt.coerceAtLeast(number.floatValue(), 0.0f);
            mediaPlayer.setVolume(volume, volume);
        }
        mediaPlayer.start();
        bridge.playbackStateName = "playing";
        // A null error code tells finishPlayback the request succeeded.
        AldaVia.finishPlayback(completed, bridge, reply, (String) null);
    }
}
