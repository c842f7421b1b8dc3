/*
 * Hosts the Flutter engine and registers eight method channels, each served by a
 * DeviceControlHandler that receives its channel's index. Activity results and permission results
 * are routed by request code. Code 7810 goes to the health bridge's pending permission request,
 * and 7802, 7803, 7806, 7807 and 7808 go to the controller's activeRequest. Code 7801 goes to the
 * controller's pendingRequest, and 7401, 7403 and 7404 go to this activity's own pending results.
 * The screen is kept on between onResume and onPause. onDestroy answers every outstanding request
 * with device_controller_closed, releases media, speech, Bluetooth and location state, and stops
 * the executors.
 */
package com.renbevik.allcan;

import android.content.pm.PackageManager;
import android.view.WindowManager;
import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import kotlin.jvm.functions.Function1;

import formatting.Transformer;


import androidx.health.connect.client.HealthConnectClient;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.speech.tts.TextToSpeech;

import io.flutter.embedding.android.FlutterActivity;

import app.aldavia.BackgroundRequest;
import app.aldavia.BluetoothController;
import app.aldavia.DeviceClosedTask;
import app.aldavia.DeviceControlHandler;
import app.aldavia.HealthDataBridge;
import app.aldavia.MediaJob;
import app.aldavia.AldaVia;
import app.aldavia.PendingGattOperation;
import app.aldavia.PendingRequest;
import app.aldavia.PermissionRequest;
import app.aldavia.PickedMediaTask;
import app.aldavia.RequestTask;
import app.bridge.TaskRunner;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.embedding.engine.FlutterEngine;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kotlin.jvm.functions.Function0;

/**
 * Routes activity results, permission results and lifecycle events to the AldaVia in
 * controller. Without a controller, only this activity's own permission, torch and camera requests
 * (7401, 7403, 7404) are answered.
 */
public final class MainActivity extends FlutterActivity {
    /**
     * Single-threaded, so the TaskRunner started in configureFlutterEngine blocks anything queued
     * after it. onDestroy uses shutdown here, which lets already queued work finish.
     */
    public final ExecutorService workerExecutor = Executors.newSingleThreadExecutor();
    /**
     * Stopped with shutdownNow in onDestroy, which interrupts running work and drops queued tasks.
     */
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Answered once, by request code 7401, with whether the first grant result was granted, and
     * then cleared.
     */
    public MethodChannel.Result pendingPermissionResult;
    /**
     * Read and cleared together with cameraRequestTime when request code 7404 arrives.
     */
    public MethodChannel.Result pendingCameraResult;
    /**
     * Read and cleared together with torchRequested and torchRequestTime when request code 7403
     * arrives.
     */
    public MethodChannel.Result pendingTorchResult;
    /**
     * Torch state handed to setTorch once camera permission is granted. The deadline is only
     * checked when this is true.
     */
    public boolean torchRequested;
    /**
     * Deadline in epoch milliseconds, checked through isExpired. It is reset to 0 after each 7403
     * result.
     */
    public long torchRequestTime;
    /**
     * Deadline in epoch milliseconds that 7404 always checks, so a value left at 0 makes the
     * camera request fail as expired.
     */
    public long cameraRequestTime;
    /**
     * True only between onResume and onPause.
     */
    public boolean resumed;
    /**
     * Assigned in configureFlutterEngine. While it is null, the result callbacks skip every bridge
     * path.
     */
    public AldaVia controller;
    /**
     * Method channel names, one per DeviceControlHandler id in id order; the last one (id 7) is
     * served by the handler's default branch.
     */
    public static final String SHARE_CHANNEL = "allcan/share";
    public static final String RUNTIME_BRIDGE_CHANNEL = "allcan/runtime_bridge";
    public static final String DEVICE_CONTROL_CHANNEL = "allcan/device_control";
    public static final String PERMISSIONS_CHANNEL = "allcan/permissions";
    public static final String INSTALL_CHANNEL = "allcan/install";
    public static final String TASK_CHANNEL = "allcan/task";
    public static final String LOCALE_CHANNEL = "allcan/locale";
    public static final String SYSTEM_BARS_CHANNEL = "allcan/system_bars";
    /**
     * The array index is the id given to DeviceControlHandler, so reordering these entries changes
     * which handler branch serves each channel name.
     */
    public static final String[] CHANNEL_NAMES = {
        SHARE_CHANNEL, RUNTIME_BRIDGE_CHANNEL, DEVICE_CONTROL_CHANNEL, PERMISSIONS_CHANNEL,
        INSTALL_CHANNEL, TASK_CHANNEL, LOCALE_CHANNEL, SYSTEM_BARS_CHANNEL
    };
    public static int initMarker;
    public static int placeholderCode;

    // A deadline of zero or less counts as already expired.
    public static boolean isExpired(long deadline) {
        // The comparison uses >=, so a deadline equal to the current time counts as expired. For
        // example, a deadline 5000 ms ahead stays valid for exactly 5000 ms.
        return deadline <= 0L || System.currentTimeMillis() >= deadline;
    }

    /**
     * Feeds the file through SHA-256 chunk by chunk and joins the digest bytes, each rendered by
     * Transformer(11), with no separator. A limit of -1 means no truncation, so the "..." marker
     * never appears.
     */
    public static String sha256Hex(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        FileInputStream stream = new FileInputStream(file);
        try {
            // A 1 MiB buffer keeps memory use fixed whatever the file size.
            byte[] buffer = new byte[1048576];
            while (true) {
                int read = stream.read(buffer);
                // read returns -1 at end of stream. Testing for <= 0 also ends the loop on a
                // zero-length read.
                if (read <= 0) {
                    break;
                }
                digest.update(buffer, 0, read);
            }
        } catch (Throwable error) {
            // On failure the original error is rethrown while closeFinally closes the stream, and
            // any failure from closing is attached to that error as suppressed.
            try {
                throw error;
            } finally {
                CloseableKt.closeFinally(stream, error);
            }
        }
        // On the normal path the stream is closed here, and a failure to close propagates as
        // IOException.
        stream.close();
        byte[] hash = digest.digest();
        // For SHA-256 the digest is always 32 bytes long.
        Intrinsics.checkNotNullExpressionValue(hash, "digest(...)");
        return ArraysKt.joinToString(hash, "", "", "", -1, "...", new Transformer(11));
    }

    @Override
    public final void configureFlutterEngine(FlutterEngine engine) {
        super.configureFlutterEngine(engine);
        // The controller only exists once the engine is configured. Results arriving earlier see
        // null and are ignored by the bridge paths.
        this.controller = new AldaVia(this);
        // One channel per name, with the handler id equal to the index. For example,
        // "allcan/permissions" gets id 3 and "allcan/system_bars" gets id 7.
        for (int id = 0; id < CHANNEL_NAMES.length; id++) {
            new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), CHANNEL_NAMES[id])
                .setMethodCallHandler(new DeviceControlHandler(this, id));
        }
        // Runs off the main thread on the single worker thread.
        workerExecutor.execute(new TaskRunner(8, this));
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.resumed = true;
        // Keeps the display on only while the activity is in the foreground. onPause clears the
        // flag before calling super.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public final void onPause() {
        this.resumed = false;
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    /**
     * Dispatches a finished activity by request code to whichever bridge request is waiting. Each
     * waiting request is cleared before its reply, so it is answered at most once.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without a controller, no activity result is handled.
        AldaVia bridge = this.controller;
        if (bridge != null) {
            Executor executor = bridge.executor;
            HealthDataBridge healthDataBridge = bridge.healthConnect;
            // With a health bridge, 7810 takes this branch even when nothing is pending, in which
            // case nothing is answered. Without a health bridge, 7810 falls to the else branch,
            // where it is not an expected code and is ignored.
            if (healthDataBridge != null && requestCode == 7810) {
                PermissionRequest permissionRequest = healthDataBridge.pendingRequest;
                if (permissionRequest != null) {
                    MethodChannel.Result result = permissionRequest.result;
                    // Cleared before the reply, so a repeated callback cannot answer the same
                    // request twice.
                    healthDataBridge.pendingRequest = null;
                    // The contract turns the result code and intent into the set of permissions
                    // the user granted.
                    Set granted = healthDataBridge.healthPermissionContract
                        .parseResult(resultCode, data);
                    // Every requested permission must be granted. For example, requesting {A, B}
                    // and receiving only {A} is a denial. Denial is checked before expiry, so an
                    // expired and denied request reports denial.
                    boolean missing = !granted.containsAll(permissionRequest.permissions);
                    if (missing) {
                        HealthDataBridge.sendError(result, "health_permission_denied", "denied");
                    } else if (HealthDataBridge.isRequestExpired(permissionRequest.expiresAtMs)) {
                        HealthDataBridge.sendError(result, "mobile_device_request_expired", "failed");
                    } else {
                        // The client is built from the bridge's own activity, and the request then
                        // runs on a new thread with RequestTask mode 2, away from the main thread.
                        HealthConnectClient client = HealthConnectClient.getOrCreate(healthDataBridge.activity);
                        Thread thread = new Thread(
                            new RequestTask(healthDataBridge, client, permissionRequest.input, permissionRequest.expiresAtMs, permissionRequest.result, 2)
                        );
                        thread.start();
                    }
                    // Reached only when a health request was pending. Otherwise the method falls
                    // through and ends without a reply.
                    return;
                }
            } else {
                // Taken for every code other than 7810, and for 7810 when there is no health
                // bridge.
                PendingRequest activeRequest = bridge.activeRequest;
                if (activeRequest != null) {
                    MethodChannel.Result result = activeRequest.result;
                    Object input = activeRequest.input;
                    long expires = activeRequest.expiresAtMs;
                    // Only these five codes consume activeRequest. Any other code leaves it
                    // waiting for its own result.
                    boolean expectedRequest = CollectionsKt.listOf(
                        7802, 7808, 7803, 7806, 7807
                    ).contains(requestCode);
                    if (expectedRequest) {
                        bridge.activeRequest = null;
                        // -1 is Activity.RESULT_OK. Any other code, such as a cancel (0), is
                        // answered through replyResult mode 2 with a null payload, before any
                        // expiry check.
                        if (resultCode != -1) {
                            AldaVia.replyResult(2, bridge, null, result);
                        } else {
                            switch (requestCode) {
                                // Media pick: the single data URI and the clip items are merged,
                                // then cut to the request's limit, which defaults to 1.
                                case 7802: {
                                    if (AldaVia.isExpired(expires)) {
                                        AldaVia.replyError(result, "mobile_device_request_expired", "failed");
                                    } else {
                                        // LinkedHashSet keeps insertion order, with the data URI
                                        // first and then the clip items, and drops repeats. For
                                        // example, a URI present both as data and as clip item 0
                                        // counts once.
                                        LinkedHashSet uriSet = new LinkedHashSet();
                                        if (data != null) {
                                            Uri uri = data.getData();
                                            if (uri != null) {
                                                uriSet.add(uri);
                                            }
                                        }
                                        ClipData clipData;
                                        if (data != null) {
                                            clipData = data.getClipData();
                                        } else {
                                            clipData = null;
                                        }
                                        if (clipData != null) {
                                            int count = clipData.getItemCount();
                                            // Only the first ten picked items are read.
                                            int max = count > 10 ? 10 : count;

                                            for (int i = 0; i < max; i++) {
                                                Uri itemUri = clipData.getItemAt(i).getUri();
                                                uriSet.add(itemUri);
                                            }
                                        }

                                        int maxSelection;
                                        // A missing or non-numeric limit gives 1 here. intValue
                                        // truncates, so 3.7 becomes 3 before RangesKt.coerceIn.
                                        Object rawLimit = ((Map) input).get("limit");
                                        Number limitNumber = null;
                                        if (rawLimit instanceof Number) {
                                            limitNumber = (Number) rawLimit;
                                        }
                                        if (limitNumber != null) {
                                            maxSelection = RangesKt.coerceIn(limitNumber.intValue(), 1, 10);
                                        } else {
                                            maxSelection = 1;
                                        }

                                        // Keeps the first maxSelection URIs. For example, 4
                                        // distinct URIs with a limit of 2 leaves the first two.
                                        List selected = CollectionsKt.take(uriSet, maxSelection);
                                        // The picked URIs are processed on the bridge executor
                                        // with PickedMediaTask mode 0.
                                        executor.execute(
                                            new PickedMediaTask(selected, bridge, activeRequest, 0)
                                        );
                                    }
                                    break;
                                }
                                // Export: the source comes from the input's "id" through
                                // parseMediaUri, and the destination is the URI the user chose.
                                // MapsKt.getValue throws if "id" is absent.
                                case 7803: {
                                    Object idValue = MapsKt.getValue((Map) input, "id");
                                    Uri uri = AldaVia.parseMediaUri(String.valueOf(idValue));
                                    Uri targetUri;
                                    if (data != null) {
                                        targetUri = data.getData();
                                    } else {
                                        targetUri = null;
                                    }
                                    // A missing source or destination is reported as
                                    // invalid_export_destination before any expiry check.
                                    if (uri != null && targetUri != null) {
                                        if (AldaVia.isExpired(expires)) {
                                            // When expired, the destination the user just created
                                            // is deleted on a best-effort basis. A failure is ignored,
                                            // and the expired error is still sent.
                                            try {
                                                ContentResolver contentResolver = bridge.activity.getContentResolver();
                                                contentResolver.delete(targetUri, null, null);
                                            } catch (Throwable error) {
                                            }

                                            AldaVia.replyError(result, "mobile_device_request_expired", "failed");
                                        } else {
                                            String action = activeRequest.action;
                                            // The source and destination go to MediaJob through
                                            // submitAsync, together with the request's action,
                                            // result and deadline.
                                            bridge.submitAsync(action, activeRequest.result, activeRequest.expiresAtMs, new MediaJob(bridge, uri, targetUri, activeRequest, 0));
                                        }
                                    } else {
                                        AldaVia.replyError(result, "invalid_export_destination", "failed");
                                    }
                                    break;
                                }
                                // Reports replyResult mode 6 with no payload. This code has no
                                // expiry check.
                                case 7806:
                                    AldaVia.replyResult(6, bridge, null, result);
                                    break;
                                // The string list under "android.speech.extra.RESULTS" is the
                                // recognizer's result list, best match first.
                                case 7807: {
                                    if (AldaVia.isExpired(expires)) {
                                        AldaVia.replyError(result, "mobile_device_request_expired", "failed");
                                        // Returning here has the same effect as break, because
                                        // nothing runs after the switch.
                                        return;
                                    }

                                    List shortValue;
                                    if (data != null) {
                                        shortValue = data.getStringArrayListExtra("android.speech.extra.RESULTS");
                                    } else {
                                        shortValue = null;
                                    }
                                    // A missing list becomes empty, which gives text "" and no
                                    // alternatives.
                                    if (shortValue == null) {
                                        shortValue = CollectionsKt.emptyList();
                                    }
                                    String firstText = (String) CollectionsKt.firstOrNull(shortValue);
                                    if (firstText == null) {
                                        firstText = "";
                                    }
                                    Pair[] entries = new Pair[2];
                                    entries[0] = new Pair("text", firstText);
                                    // Up to five alternatives, with the first result included. For
                                    // example, seven results give text equal to result 0 and
                                    // alternatives equal to results 0 through 4.
                                    List alternatives = CollectionsKt.take(shortValue, 5);
                                    entries[1] = new Pair("alternatives", alternatives);
                                    AldaVia.replyResult(4, bridge, MapsKt.mapOf(entries), result);
                                    break;
                                }
                                // Same flow as 7802, but the default limit is 10 and
                                // PickedMediaTask uses mode 1.
                                case 7808: {
                                    if (AldaVia.isExpired(expires)) {
                                        AldaVia.replyError(result, "mobile_device_request_expired", "failed");
                                    } else {
                                        LinkedHashSet uriSet = new LinkedHashSet();
                                        if (data != null) {
                                            Uri uri = data.getData();
                                            if (uri != null) {
                                                uriSet.add(uri);
                                            }
                                        }
                                        ClipData clipData;
                                        if (data != null) {
                                            clipData = data.getClipData();
                                        } else {
                                            clipData = null;
                                        }
                                        if (clipData != null) {
                                            int count = clipData.getItemCount();
                                            // Only the first ten picked items are read.
                                            int max = count > 10 ? 10 : count;

                                            for (int i = 0; i < max; i++) {
                                                Uri itemUri = clipData.getItemAt(i).getUri();

                                                uriSet.add(itemUri);
                                            }
                                        }

                                        int maxSelection;
                                        Object rawLimit = ((Map) input).get("limit");
                                        Number limitNumber = null;
                                        if (rawLimit instanceof Number) {
                                            limitNumber = (Number) rawLimit;
                                        }
                                        if (limitNumber != null) {
                                            maxSelection = RangesKt.coerceIn(limitNumber.intValue(), 1, 10);
                                        } else {
                                            // Unlike 7802, a missing or non-numeric limit here
                                            // allows the full ten items.
                                            maxSelection = 10;
                                        }

                                        List selected = CollectionsKt.take(uriSet, maxSelection);
                                        executor.execute(
                                            new PickedMediaTask(selected, bridge, activeRequest, 1)
                                        );
                                    }
                                    break;
                                }
                                // Cannot be reached, because expectedRequest only admits the five
                                // codes handled above.
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves a runtime permission request either against the bridge's pendingRequest or against
     * this activity's own torch, camera or permission results.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AldaVia bridge = this.controller;
        // 7801 resolves the bridge's pendingRequest. Every other code, or any code when there is no
        // bridge, is handled by the else branch.
        if (bridge != null && requestCode == 7801) {
            PendingRequest pending = bridge.pendingRequest;
            // If 7801 arrives with a bridge but nothing pending, the method ends without any
            // reply.
            if (pending != null) {
                String method = pending.action;
                MethodChannel.Result result = pending.result;
                // pendingRequest is cleared before any reply, so a second callback cannot answer it
                // again.
                bridge.pendingRequest = null;
                boolean granted = false;
                // A grant requires a non-empty array with every entry PERMISSION_GRANTED. An
                // empty array, as from an interrupted request, counts as denied.
                if (grantResults.length != 0) {
                    boolean anyDenied = false;
                    int len = grantResults.length;
                    int idx = 0;
                    while (idx < len) {
                        int code = grantResults[idx];
                        if (code != PackageManager.PERMISSION_GRANTED) {
                            anyDenied = true;
                            break;
                        }
                        idx++;
                    }
                    granted = !anyDenied;
                }

                if (!granted) {
                    // The error code uses the action name up to its first dot.
                    int dotIndex = StringsKt.indexOf(method, '.', 0, false);
                    if (dotIndex != -1) {
                        method = method.substring(0, dotIndex);
                        Intrinsics.checkNotNullExpressionValue(method, "substring(...)");
                    }
                    AldaVia.replyError(result, method + "_permission_denied", "denied");
                } else {
                    // Expiry is checked only after the grant, so a denial takes precedence.
                    boolean expired = AldaVia.isExpired(pending.expiresAtMs);
                    if (expired) {
                        AldaVia.replyError(result, "mobile_device_request_expired", "failed");
                    } else {
                        // On a grant, the original action, input, deadline and result are passed
                        // back into bridge.handle, so the call that needed the permission runs
                        // again.
                        bridge.handle(method, (Map) pending.input, pending.expiresAtMs, pending.result);
                    }
                }
                return;
            }
        } else {
            // Only the first grant result counts here, and an empty array is treated as denied.
            Integer firstResult;
            if (grantResults.length == 0) {
                firstResult = null;
            } else {
                firstResult = grantResults[0];
            }
            boolean granted = firstResult != null && firstResult == PackageManager.PERMISSION_GRANTED;
            if (requestCode == 7401) {
                MethodChannel.Result queries = pendingPermissionResult;
                if (queries != null) {
                    // Answers success in both cases, carrying false when the permission was
                    // denied.
                    queries.success(granted);
                }
                this.pendingPermissionResult = null;
            } else if (requestCode == 7403) {
                MethodChannel.Result queries = pendingTorchResult;
                boolean torchRequested = this.torchRequested;
                long torchRequestTime = this.torchRequestTime;
                // The result and deadline are cleared before any reply, so a later 7403 finds
                // nothing to answer.
                this.pendingTorchResult = null;
                this.torchRequestTime = 0L;
                if (!granted) {
                    if (queries != null) {
                        queries.error("camera_permission_denied", "Camera permission is required", null);
                    }
                } else if (queries != null) {
                    // Expiry is only checked when turning the torch on. A request to turn it off
                    // proceeds even after its deadline.
                    if (torchRequested && isExpired(torchRequestTime)) {
                        queries.error("mobile_device_request_expired", "Torch request expired", null);
                    } else {
                        this.setTorch(torchRequested, queries);
                    }
                }
            } else if (requestCode == 7404) {
                MethodChannel.Result queries = pendingCameraResult;
                long cameraRequestTime = this.cameraRequestTime;
                this.pendingCameraResult = null;
                this.cameraRequestTime = 0L;
                if (!granted) {
                    if (queries != null) {
                        queries.error("camera_permission_denied", "Camera permission is required", null);
                    }
                } else if (isExpired(cameraRequestTime)) {
                    if (queries != null) {
                        queries.error("mobile_device_request_expired", "Camera request expired", null);
                    }
                } else if (queries != null) {
                    // The still-image camera is tried first, then image capture. The reply is true
                    // if either start did not throw.
                    Intent stillImage = new Intent("android.media.action.STILL_IMAGE_CAMERA");
                    Intent imageCapture = new Intent("android.media.action.IMAGE_CAPTURE");
                    boolean opened = this.startFirstAvailable(stillImage, imageCapture);
                    queries.success(opened);
                }
            }
        }
    }

    /**
     * Picks a camera with a flash unit in two passes and switches its torch. It answers true after
     * switching, false when no camera has a flash, and torch_control_failed on any exception.
     */
    public final void setTorch(boolean enabled, MethodChannel.Result result) {
        try {
            CameraManager manager = this.getSystemService(CameraManager.class);
            String[] cameraIds = manager.getCameraIdList();
            Intrinsics.checkNotNullExpressionValue(cameraIds, "getCameraIdList(...)");
            int cameraCount = cameraIds.length;
            int cameraIndex = 0;
            int index = 0;

            String candidateId;
            // Prefer a back-facing camera that has a flash unit.
            while (true) {
                if (index >= cameraCount) {
                    candidateId = null;
                    break;
                }
                candidateId = cameraIds[index];
                CameraCharacteristics candidateCharacteristics = manager.getCameraCharacteristics(candidateId);
                Intrinsics.checkNotNullExpressionValue(candidateCharacteristics, "getCameraCharacteristics(...)");
                if (Intrinsics.areEqual(candidateCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE), Boolean.TRUE)) {
                    Integer back = candidateCharacteristics.get(CameraCharacteristics.LENS_FACING);
                    // LENS_FACING value 1 is CameraCharacteristics.LENS_FACING_BACK.
                    if (back != null && back.intValue() == 1) {
                        break;
                    }
                }

                index++;
            }
            if (candidateId == null) {
                // Otherwise take any camera that has a flash unit.
                String[] cameraIds2 = manager.getCameraIdList();
                Intrinsics.checkNotNullExpressionValue(cameraIds2, "getCameraIdList(...)");
                int cameraCount2 = cameraIds2.length;

                while (true) {
                    if (cameraIndex >= cameraCount2) {
                        candidateId = null;
                        break;
                    }
                    candidateId = cameraIds2[cameraIndex];

                    boolean flashOn = Intrinsics.areEqual(manager.getCameraCharacteristics(candidateId)
                        .get(CameraCharacteristics.FLASH_INFO_AVAILABLE), Boolean.TRUE);
                    if (flashOn) {
                        break;
                    }

                    cameraIndex++;
                }
            }
            if (candidateId == null) {
                result.success(Boolean.FALSE);
                return;
            }
            // Errors such as camera access failures are caught below and reported as
            // torch_control_failed.
            manager.setTorchMode(candidateId, enabled);
            result.success(Boolean.TRUE);
        } catch (Throwable error) {
            // The error message is used when present, otherwise the simple class name. For
            // example, a SecurityException with no message reports "SecurityException".
            String target = error.getMessage();
            if (target == null) {
                target = error.getClass().getSimpleName();
            }

            result.error("torch_control_failed", target, null);
        }
    }

    /**
     * Tries each intent in order and stops at the first startActivity that does not throw. For
     * example, if the first throws ActivityNotFoundException and the second starts, the result is
     * true. No intents, or only failing ones, give false.
     */
    public final boolean startFirstAvailable(Intent... intents) {
        for (int index = 0; index < intents.length; ++index) {
            Intent intent = intents[index];

            Object startResult;

            try {
                this.startActivity(intent);
                startResult = Unit.INSTANCE;
            } catch (Throwable error) {
                startResult = ResultKt.createFailure(error);
            }

            // A start counts as failed when the stored outcome is a Result.Failure.
            if (!(startResult instanceof Result.Failure)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when the canonical path equals the cache or files directory or lies beneath one of
     * them. Canonical paths resolve ".." and symbolic links, so a path that only names one of
     * these directories textually is not accepted.
     */
    public final boolean isInAppDirectory(File file) {
        Object canonicalResult;
        try {
            canonicalResult = file.getCanonicalFile();
        } catch (Throwable error) {
            canonicalResult = ResultKt.createFailure(error);
        }

        // A file that cannot be canonicalised is never accepted.
        File canonicalFile = (File) (canonicalResult instanceof Result.Failure ? null : canonicalResult);
        if (canonicalFile == null) {
            return false;
        }
        // filterNotNull drops whichever directory getter returned null.
        List directories = ArraysKt.filterNotNull(new File[] { this.getCacheDir(), this.getFilesDir() });

        if (!directories.isEmpty()) {
            for (File directory : (List<File>) directories) {
                Object directoryResult;
                try {
                    directoryResult = directory.getCanonicalFile();
                } catch (Throwable error) {
                    directoryResult = ResultKt.createFailure(error);
                }

                // A directory that cannot be canonicalised is skipped, and the next one is
                // checked.
                if (directoryResult instanceof Result.Failure) {
                    directoryResult = null;
                }

                File canonicalDirectory = (File) directoryResult;
                if (canonicalDirectory != null) {
                    String parent = canonicalDirectory.getPath();
                    if (parent == null) {
                        continue;
                    }
                    // An exact match with the directory itself is accepted.
                    if (!Intrinsics.areEqual(canonicalFile.getPath(), parent)) {
                        String path = canonicalFile.getPath();
                        Intrinsics.checkNotNullExpressionValue(path, "getPath(...)");
                        // The separator is part of the prefix, so "…/files2/x" is not treated as
                        // lying under "…/files".
                        if (!StringsKt.startsWith(path, parent + File.separator, false)) {
                            continue;
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Answers every outstanding request with device_controller_closed, then releases playback,
     * location, Bluetooth, speech and background work, and stops the executors before calling
     * super.
     */
    @Override
    public final void onDestroy() {
        AldaVia bridge = this.controller;
        if (bridge != null) {
            // Both waiting requests are answered before being cleared.
            PendingRequest pick = bridge.pendingRequest;
            if (pick != null) {
                AldaVia.replyError(pick.result, "device_controller_closed", "failed");
            }

            PendingRequest active = bridge.activeRequest;
            if (active != null) {
                AldaVia.replyError(active.result, "device_controller_closed", "failed");
            }
            bridge.pendingRequest = null;
            bridge.activeRequest = null;

            // The playback cancel callback runs before the player is released.
            Function0 prepare = bridge.playbackCancel;
            if (prepare != null) {
                prepare.invoke();
            }
            bridge.playbackCancel = null;

            MediaPlayer player = bridge.mediaPlayer;
            if (player != null) {
                player.release();
            }
            bridge.mediaPlayer = null;

            Function0 locationRequest = bridge.locationRequest;
            if (locationRequest != null) {
                locationRequest.invoke();
            }
            bridge.locationRequest = null;

            BluetoothController bluetooth = bridge.bluetoothHandler;
            bluetooth.stopScan();
            // pendingOp is cleared before the reply, so it cannot be answered twice, and the GATT
            // connection is closed after that.
            PendingGattOperation op = bluetooth.pendingOp;
            if (op != null) {
                bluetooth.pendingOp = null;
                BluetoothController.replyError(op.result, "device_controller_closed", "failed");
            }
            bluetooth.closeGatt();

            HealthDataBridge health = bridge.healthConnect;
            if (health != null) {
                PermissionRequest request = health.pendingRequest;
                if (request != null) {
                    HealthDataBridge.sendError(request.result, "device_controller_closed", "failed");
                }
                health.pendingRequest = null;
            }

            // The engine is stopped before shutdown, and the ready and init flags are reset along
            // with the reference.
            TextToSpeech tts = bridge.textToSpeech;
            if (tts != null) {
                tts.stop();
            }
            TextToSpeech ttsToShutdown = bridge.textToSpeech;
            if (ttsToShutdown != null) {
                ttsToShutdown.shutdown();
            }
            bridge.textToSpeech = null;
            bridge.ttsReady = false;
            bridge.ttsInitStarted = false;

            // The tasks are iterated from a copy, so a callback that touches pendingSpeechTasks
            // does not disturb the loop. Each task receives false.
            Iterable speechTasks = CollectionsKt.toList(bridge.pendingSpeechTasks);
            bridge.pendingSpeechTasks.clear();
            for (Function1 task : (Iterable<Function1>) speechTasks) {
                task.invoke(Boolean.FALSE);
            }

            Iterable tasks;
            // Copy and clear happen under taskLock, while replies and future cancellation run
            // outside it.
            synchronized (bridge.taskLock) {
                tasks = CollectionsKt.toList(bridge.pendingTasks);
                bridge.pendingTasks.clear();
            }

            for (BackgroundRequest task : (Iterable<BackgroundRequest>) tasks) {
                // compareAndSet ensures only one party cancels and answers a task. A task that is
                // already canceled is skipped.
                if (task.canceled.compareAndSet(false, true)) {
                    Future future = task.future;
                    if (future != null) {
                        // cancel(true) interrupts the task's thread if it is running.
                        future.cancel(true);
                    }

                    AldaVia.replyError(task.result, "device_controller_closed", "failed");
                }
            }

            // shutdownNow runs after each task has been answered, and stops the bridge executor
            // from taking further work.
            bridge.executor.shutdownNow();
        }

        this.workerExecutor.shutdown();
        this.ioExecutor.shutdownNow();
        super.onDestroy();
    }

}
