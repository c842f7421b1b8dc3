/*
 * Runs one of two media jobs chosen by kind. Kind 0 copies a source URI into a destination URI
 * before the pending request expires, and returns the source id, the destination and the byte
 * count. Any other kind tears down a MediaPlayer whose preparation was canceled and settles the
 * waiting reply. The fields are typed as Object and cast per kind, so the constructor arguments
 * must match the kind used.
 */
package app.aldavia;

import io.flutter.plugin.common.MethodChannel;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.concurrent.atomic.AtomicBoolean;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

public final class MediaJob implements Function0 {
    public final int kind;
    public final AldaVia bridge;
    public final Object source;
    public final Object target;
    public final Object request;

    public MediaJob(AldaVia bridge, Object source, Object target, Object request, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.source = source;
        this.target = target;
        this.request = request;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
        AldaVia aldaVia = this.bridge;
        Uri sourceUri = (Uri) this.source;
        Uri destinationUri = (Uri) this.target;
        PendingRequest pendingRequest = (PendingRequest) this.request;
        try {
            // The request's expiresAtMs is used as the copy deadline, and the returned count is
            // reported as sizeBytes.
            long copyStream = aldaVia.copyUri(sourceUri, destinationUri, pendingRequest.expiresAtMs);
            return MapsKt.mapOf(new Pair("id", sourceUri.toString()), new Pair("destinationUri", destinationUri.toString()), new Pair("sizeBytes", Long.valueOf(copyStream)));
        } catch (Throwable e) {
            // Remove the partially written destination before rethrowing.
            try {
                aldaVia.activity.getContentResolver().delete(destinationUri, null, null);
            } catch (Throwable deleteError) {
            }
            throw e;
        }
            }
            default: {
                MediaPlayer mediaPlayer = (MediaPlayer) this.source;
                AtomicBoolean done = (AtomicBoolean) this.target;
                MethodChannel.Result reply = (MethodChannel.Result) this.request;
                try {
                    // Release failures are swallowed, so the bridge state below is still reset.
                    mediaPlayer.release();
                } catch (Throwable e) {
                }
                // The bridge's player slot is cleared only while it still holds this player, so a
                // newer player stored there is kept.
                if (bridge.mediaPlayer == mediaPlayer) {
                    bridge.mediaPlayer = null;
                }
                bridge.playbackStateName = "stopped";
                AldaVia.finishPlayback(done, bridge, reply, "media_prepare_canceled");
                return Unit.INSTANCE;
            }
        }
    }
}
