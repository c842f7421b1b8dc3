/*
 * Copies a batch of picked URIs into app storage on a worker thread and posts the collected items
 * to the main handler for the reply. For each URI it tries to keep a persistent read grant, then
 * merges the queried media info with what copyPickedFile returns. Only URIs that succeed become
 * items. Kind 0 copies under the "picked-upload" label and replies through ReplyTask kind 1. Any
 * other kind uses "picked-file" and ReplyTask kind 0.
 */
package app.aldavia;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kotlin.Result;
import kotlin.ResultKt;

public final class PickedMediaTask implements Runnable {
    public final int kind;
    public final List uris;
    public final AldaVia bridge;
    public final PendingRequest request;

    public PickedMediaTask(List uris, AldaVia bridge, PendingRequest request, int kind) {
        this.kind = kind;
        this.uris = uris;
        this.bridge = bridge;
        this.request = request;
    }

    @Override
    public final void run() {
        // Kind 0 handles picked uploads, any other kind picked files.
        switch (kind) {
            case 0: {
        AldaVia aldaVia = this.bridge;
        // Holds one merged map for each URI that copied without error, in input order.
        ArrayList mutableListOf = new ArrayList<>();
        for (Iterator iterator = uris.iterator(); iterator.hasNext();) {
            Uri uri = (Uri) iterator.next();
            try {
                // A failure to keep the read grant does not skip the URI; the copy below is
                // still attempted.
                aldaVia.activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Throwable e) {
            }
            Object mapOf;
            try {
                Map mediaInfo = aldaVia.queryMediaInfo(uri);
                Map copiedInfo = aldaVia.copyPickedFile(uri, "picked-upload");
                // The copy result is put after the media info, so on any key present in both, the
                // copied value wins.
                LinkedHashMap merged = new LinkedHashMap<>(mediaInfo);
                mapOf = merged;
                merged.putAll(copiedInfo);
            } catch (Throwable e) {
                mapOf = ResultKt.createFailure(e);
            }
            // A failed URI ends up as a Result.Failure and is dropped here. One bad URI leaves a gap
            // rather than failing the whole batch, so the item count can be lower than the number
            // of URIs.
            if (mapOf instanceof Result.Failure) {
                mapOf = null;
            }
            Map map = (Map) mapOf;
            if (map != null) {
                mutableListOf.add(map);
            }
        }
        // The reply is posted to the main thread rather than sent from this worker, and ReplyTask
        // checks the request's expiry there. The full uris list goes along so the reply can report
        // requestedCount next to the item count.
        aldaVia.mainHandler.post(new ReplyTask(aldaVia, request, mutableListOf, uris, 1));
                return;
            }
            // Same steps as kind 0; only the copy label and the ReplyTask kind differ.
            default: {
                AldaVia aldaVia = this.bridge;
                ArrayList mutableListOf = new ArrayList<>();
                for (Iterator iterator = uris.iterator(); iterator.hasNext();) {
                    Uri uri = (Uri) iterator.next();
                    try {
                        aldaVia.activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Throwable e) {
                    }
                    Object copyStream;
                    try {
                        Map mediaInfo = aldaVia.queryMediaInfo(uri);
                        Map copiedInfo = aldaVia.copyPickedFile(uri, "picked-file");
                        LinkedHashMap merged = new LinkedHashMap<>(mediaInfo);
                        copyStream = merged;
                        merged.putAll(copiedInfo);
                    } catch (Throwable e) {
                        copyStream = ResultKt.createFailure(e);
                    }
                    if (copyStream instanceof Result.Failure) {
                        copyStream = null;
                    }
                    Map map = (Map) copyStream;
                    if (map != null) {
                        mutableListOf.add(map);
                    }
                }
                aldaVia.mainHandler.post(new ReplyTask(aldaVia, request, mutableListOf, uris, 0));
                return;
            }
        }
    }
}
