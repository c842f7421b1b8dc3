/*
 * Handles a MediaPlayer error by setting the bridge's playback state to "failed" and finishing the
 * pending playback reply with an error code.
 */
package app.aldavia;

import io.flutter.plugin.common.MethodChannel;
import android.media.MediaPlayer;

import java.util.concurrent.atomic.AtomicBoolean;

public final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
    public final AldaVia bridge;
    public final AtomicBoolean completed;
    public final MethodChannel.Result reply;

    public PlayerErrorListener(AldaVia bridge, AtomicBoolean completed, MethodChannel.Result reply) {
        this.bridge = bridge;
        this.completed = completed;
        this.reply = reply;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        bridge.playbackStateName = "failed";
        // The code joins both numbers, so what=1 with extra=-1004 gives
        // "media_player_error_1_-1004".
        AldaVia.finishPlayback(completed, bridge, reply, "media_player_error_" + what + "_" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true;
    }
}
