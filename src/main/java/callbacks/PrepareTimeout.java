package callbacks;

import android.media.MediaPlayer;
import app.aldavia.AldaVia;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Ends a media.play whose player is still preparing when the timeout fires. Once done is set
 * (prepared, failed or canceled) it does nothing.
 */
public final class PrepareTimeout implements Runnable {
    public final AtomicBoolean done;
    public final MediaPlayer player;
    public final AldaVia bridge;
    public final MethodChannel.Result reply;
    public final int kind;

    public PrepareTimeout(AtomicBoolean done, MediaPlayer player, AldaVia bridge, MethodChannel.Result reply, int kind) {
        this.done = done;
        this.player = player;
        this.bridge = bridge;
        this.reply = reply;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (done.get()) {
            return;
        }
        player.release();
        if (bridge.mediaPlayer == player) {
            bridge.mediaPlayer = null;
        }
        bridge.playbackStateName = "stopped";
        AldaVia.finishPlayback(done, bridge, reply, "media_prepare_timeout");
    }
}
