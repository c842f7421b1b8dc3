/*
 * Marks the bridge's playback state as "completed" when the MediaPlayer reaches the end of its
 * media; it sends no reply.
 */
package app.aldavia;

import android.media.MediaPlayer;

public final class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
    public final AldaVia bridge;

    public PlayerCompletionListener(AldaVia bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        bridge.playbackStateName = "completed";
    }
}
