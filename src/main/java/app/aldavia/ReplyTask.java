/*
 * Sends a picked-media batch's result over the request's channel on the main thread, or an expiry
 * error if the request's deadline has passed. Both kinds build the same map: the items, their
 * count, and requestedCount taken from the original URI list. A count of 2 with requestedCount 3
 * therefore shows that one URI failed.
 */
package app.aldavia;

import java.util.ArrayList;
import java.util.List;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class ReplyTask implements Runnable {
    public final int kind;
    public final AldaVia bridge;
    public final PendingRequest request;
    public final ArrayList items;
    public final List requestedUris;

    public ReplyTask(AldaVia bridge, PendingRequest request, ArrayList items, List requestedUris, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.request = request;
        this.items = items;
        this.requestedUris = requestedUris;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
        // Expiry is checked when this task runs on the main thread, after all copying has
        // finished, so a slow batch is answered with the expiry error.
        if (AldaVia.isExpired(request.expiresAtMs)) {
            AldaVia.replyError(request.result, "mobile_device_request_expired", "failed");
        } else {
            AldaVia.replyResult(4, bridge, MapsKt.mapOf(new Pair("items", items), new Pair("count", Integer.valueOf(items.size())), new Pair("requestedCount", Integer.valueOf(requestedUris.size()))), request.result);
        }
                return;
            }
            // Kind 1, posted for picked uploads, follows exactly the same path as kind 0.
            default: {
                if (AldaVia.isExpired(request.expiresAtMs)) {
                    AldaVia.replyError(request.result, "mobile_device_request_expired", "failed");
                } else {
                    AldaVia.replyResult(4, bridge, MapsKt.mapOf(new Pair("items", items), new Pair("count", Integer.valueOf(items.size())), new Pair("requestedCount", Integer.valueOf(requestedUris.size()))), request.result);
                }
                return;
            }
        }
    }
}
