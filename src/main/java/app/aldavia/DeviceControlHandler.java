/*
 * Routes method-channel calls to the host MainActivity, using the handlerId fixed at construction
 * to pick one of eight call groups. The groups are share links, work passed to workerExecutor,
 * device actions and their cancellation, simple permission queries, file hashing and APK install,
 * moving the task to back, locale changes, and system bar insets. Each branch either answers its
 * Result directly, parks it in a field of the activity or the AldaVia controller until a
 * permission prompt finishes, or hands it to a task on an executor. Because that parked state is
 * shared, a second request of the same kind is either refused or displaces the earlier one,
 * depending on the kind.
 */
package app.aldavia;

import android.app.Activity;
import android.app.LocaleManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.WindowInsets;

import androidx.core.content.ContextCompat;

import androidx.health.connect.client.HealthConnectClient;
import app.bridge.DispatchTask;
import app.install.ApkInstallTask;

import com.renbevik.allcan.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/**
 * 方法通道处理器：按 handlerId 分发分享、设备控制、权限、安装、语言与系统栏等调用。
 */
public final class DeviceControlHandler implements MethodChannel.MethodCallHandler {
  /**
   * Selects which group of methods onMethodCall serves: values 0 to 6 pick a specific group, and
   * any other value falls to the system bar insets group.
   */
  public final int handlerId;
  /**
   * Supplies the executors, the permission bookkeeping fields and the AldaVia controller that the
   * branches read and write.
   */
  public final MainActivity activity;

  /**
   * Both fields are final, so the group a handler serves cannot change after it is built.
   */
  public DeviceControlHandler(MainActivity activity, int handlerId) {
    this.handlerId = handlerId;
    this.activity = activity;
  }

  // 处理安装相关调用
  private void handleInstallCall(MethodCall call, MethodChannel.Result result) {
    // Serves handlerId 4. A null method name and any unknown name fall out of the switch to
    // notImplemented at the end, while every matched case returns before reaching it.
    Object args = call.arguments;
    String method = call.method;
    if (method != null) {
      MainActivity handlerActivity = activity;
      // path starts empty, so a missing or null 'path' entry leaves it empty, which in turn keeps
      // f null below.
      String path = "";
      File f = null;
      switch (method) {
        case "canInstallPackages":
          {
            boolean allowed = false;
            // Before API 26 there is no per-app grant for installing unknown apps to query, so the
            // answer is true; from 26 on it is whatever canRequestPackageInstalls reports.
            if (Build.VERSION.SDK_INT >= 26) {
              if (handlerActivity.getPackageManager().canRequestPackageInstalls()) {
                allowed = true;
              }
            } else {
              allowed = true;
            }
            result.success(allowed);
            return;
          }
        case "computeSha256":
          {
            // A non-map argument is treated like a map without 'path', which ends in a null reply.
            Map<?, ?> payload = args instanceof Map<?, ?> ? (Map<?, ?>) args : null;
            // 提取文件路径
            String trimmed = null;
            Object value = payload != null ? payload.get("path") : null;
            if (value != null) {
              // Surrounding whitespace is stripped, so '  /data/x.apk ' becomes '/data/x.apk', and
              // an all-blank value trims to empty.
              trimmed = StringsKt.trim(value.toString()).toString();
            }
            if (trimmed != null) {
              path = trimmed;
            }
            // 校验文件安全
            if (path.length() != 0) {
              f = new File(path);
            }
            // Only a regular file inside the app directory is hashed. An empty path, a missing
            // file, a directory or an outside path answers null. Once handed to ioExecutor, the
            // task owns the reply, so this method returns without replying.
            if (f != null && f.isFile() && handlerActivity.isInAppDirectory(f)) {
              // 在后台计算 SHA256 哈希
              handlerActivity.ioExecutor.execute(new DispatchTask(4, handlerActivity, f, result));
              return;
            }
            result.success(null);
            return;
          }
        case "installApk":
          {
            // Uses the same path extraction as computeSha256, plus an optional expected digest
            // passed on to the install task.
            Map<?, ?> payload = args instanceof Map<?, ?> ? (Map<?, ?>) args : null;
            // 提取 APK 路径
            String trimmed = null;
            Object value = payload != null ? payload.get("path") : null;
            if (value != null) {
              trimmed = StringsKt.trim(value.toString()).toString();
            }
            if (trimmed != null) {
              path = trimmed;
            }
            // 提取预期 SHA256
            String expected = null;
            Object expectedValue = payload != null ? payload.get("expectedSha256") : null;
            if (expectedValue != null) {
              // The expected digest is trimmed and lowercased with Locale.ROOT, so ' AB12 '
              // becomes 'ab12' whatever the device language is; it stays null when the key is
              // absent.
              expected = StringsKt.trim(expectedValue.toString()).toString().toLowerCase(Locale.ROOT);
            }
            // 校验文件安全
            if (path.length() != 0) {
              f = new File(path);
            }
            // Uses the same gate as computeSha256: an existing regular file that isInAppDirectory
            // accepts. Anything else gets an error map instead of a channel error.
            if (f != null && f.isFile() && handlerActivity.isInAppDirectory(f)) {
              // ApkInstallTask now holds result, so this branch returns without replying.
              handlerActivity.ioExecutor.execute(new ApkInstallTask(handlerActivity, f, result, expected));
              return;
            }
            // The caller sees a successful call whose body carries status 'error' and code
            // 'apk_file_missing'; the LinkedHashMap keeps status before error.
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("status", "error");
            reply.put("error", "apk_file_missing");
            result.success(reply);
            return;
          }
        case "openInstallPermissionSettings":
          {
            boolean opened = false;
            // Below API 26 no screen is launched and the answer is false.
            if (Build.VERSION.SDK_INT >= 26) {
              Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES");
              // The package: data URI points the unknown-sources settings screen at this app's own
              // entry.
              intent.setData(Uri.parse("package:" + handlerActivity.getPackageName()));
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              // Any launch failure, such as no activity handling the action, is caught and
              // reported as false instead of escaping into the channel.
              try {
                handlerActivity.startActivity(intent);
                opened = true;
              } catch (Throwable e) {
                opened = false;
              }
            }
            result.success(opened);
            return;
          }
        default:
          break;
      }
    }
    // Reached for a null method name and for any name not matched above.
    result.notImplemented();
  }

  /**
   * Dispatch is by handlerId, not by method name; each group then checks call.method itself and
   * answers notImplemented for names it does not serve.
   */
  @Override
  public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
    switch (handlerId) {
      case 0:
        {
          MainActivity handlerActivity = activity;
          Object args = call.arguments;
          String method = call.method;
          // Group 0 serves two share entry points; any other method name gets notImplemented.
          if (Objects.equals(method, "openQqShare")) {
            Map<?, ?> payload = args instanceof Map<?, ?> ? (Map<?, ?>) args : null;
            // 提取 QQ 分享 uri
            String uriText = "";
            Object value = payload != null ? payload.get("uri") : null;
            if (value != null) {
              uriText = value.toString();
            }
            // 解析 Uri
            Uri parsedUri;
            // Parse failures are caught and leave parsedUri null, which the check below treats as
            // not shareable, so the reply is false.
            try {
              parsedUri = Uri.parse(uriText);
            } catch (Throwable e) {
              parsedUri = null;
            }
            boolean started = false;
            // Only a URI whose scheme is exactly 'mqqapi' and whose host is exactly 'share' is
            // launched; any other link replies false without starting anything.
            if (parsedUri != null
                && Objects.equals(parsedUri.getScheme(), "mqqapi")
                && Objects.equals(parsedUri.getHost(), "share")) {
              Intent intent = new Intent("android.intent.action.VIEW", parsedUri);
              // The calling app's package name is attached to the VIEW intent as the 'pkg_name'
              // extra.
              intent.putExtra("pkg_name", handlerActivity.getPackageName());
              // A null from resolveActivity means no installed app handles the link, so
              // startActivity is skipped, which avoids an ActivityNotFoundException, and false is
              // reported.
              if (intent.resolveActivity(handlerActivity.getPackageManager()) != null) {
                handlerActivity.startActivity(intent);
                started = true;
              }
            }
            result.success(started);
          } else if (Objects.equals(method, "openSystemShare")) {
            Map<?, ?> payload = args instanceof Map<?, ?> ? (Map<?, ?>) args : null;
            // 从参数中提取分享平台
            Object platformValue = payload != null ? payload.get("platform") : null;
            // A missing 'platform' becomes empty, which matches no case and leaves packageName
            // null.
            String platform = platformValue != null ? platformValue.toString() : "";
            // 构造分享目标包名
            String packageName;
            // 'qq' and 'qzone' share one target package; any platform not listed disables sharing
            // and the reply is false.
            switch (platform) {
              case "qq":
              case "qzone":
                packageName = "com.tencent.mobileqq";
                break;
              case "weibo":
                packageName = "com.sina.weibo";
                break;
              default:
                packageName = null;
                break;
            }
            boolean started = false;
            // Without a target package or with a blank url, nothing is launched and the reply is
            // false.
            if (packageName != null) {
              // 从参数中提取分享链接
              Object urlValue = payload != null ? payload.get("url") : null;
              String url = urlValue != null ? StringsKt.trim(urlValue.toString()).toString() : "";
              if (url.length() != 0) {
                Object titleValue = payload != null ? payload.get("title") : null;
                String title = titleValue != null ? StringsKt.trim(titleValue.toString()).toString() : "";
                // 提取描述文本
                Object descriptionValue = payload != null ? payload.get("description") : null;
                // description stays null when absent and is replaced by an empty string below, so
                // it drops out of the shared text.
                String description =
                    descriptionValue != null ? StringsKt.trim(descriptionValue.toString()).toString() : null;
                // 构造分享内容，忽略空段落
                List<String> parts = new ArrayList<>();
                // Empty pieces are skipped so no blank lines appear. With title 'T', no
                // description and url 'U', the text is 'T' newline 'U'; with all three present it
                // is three lines.
                for (String part : Arrays.asList(title, description != null ? description : "", url)) {
                  if (part.length() > 0) {
                    parts.add(part);
                  }
                }
                String shareText = TextUtils.join("\n", parts);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // setPackage limits resolution to the chosen app, so only that package can receive
                // the send.
                intent.setPackage(packageName);
                // The subject carries the title even when the title is empty.
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                // When the target app is not installed or cannot take text/plain, resolveActivity
                // returns null and the reply is false.
                if (intent.resolveActivity(handlerActivity.getPackageManager()) != null) {
                  handlerActivity.startActivity(intent);
                  started = true;
                }
              }
            }
            result.success(started);
          } else {
            result.notImplemented();
          }
          return;
        }
      // Group 1 does no work on the calling thread and does not check method names here; which
      // names are served is decided inside DispatchTask.
      case 1:
        {
          MainActivity handlerActivity = activity;
          // 在工作线程中处理调用
          Executor executor = handlerActivity.workerExecutor;
          // Every method on this channel runs on workerExecutor, and the dispatched task owns the
          // reply.
          executor.execute(new DispatchTask(3, handlerActivity, call, result));
          return;
        }
      case 2:
        {
          MainActivity handlerActivity = activity;
          String method = call.method;
          if (method != null) {
            // Stays 0 when the caller sends no number; execute, openCamera and setTorch each fill
            // this same local from their own arguments.
            long expiresAtMs = 0L;
            switch (method) {
              // Checks expiry, works out the runtime permissions the action needs, then either
              // requests the missing ones and parks the call or runs the action through the
              // controller.
              case "execute":
                {
                  Object args = call.arguments;
                  Map<?, ?> payload = args instanceof Map<?, ?> ? (Map<?, ?>) args : null;
                  Object actionValue = payload != null ? payload.get("action") : null;
                  // A missing 'action' becomes empty, which matches no permission rule and goes
                  // straight to control.handle.
                  String action = actionValue != null ? actionValue.toString() : "";
                  Object inputValue = payload != null ? payload.get("input") : null;
                  Map<?, ?> inputMap = inputValue instanceof Map<?, ?> ? (Map<?, ?>) inputValue : null;
                  Map<String, Object> input;
                  if (inputMap != null) {
                    // Keys go through String.valueOf, so a numeric key 5 becomes "5" and a null
                    // key becomes "null"; LinkedHashMap keeps the caller's key order.
                    input = new LinkedHashMap<>();
                    for (Map.Entry<?, ?> entry : inputMap.entrySet()) {
                      input.put(String.valueOf(entry.getKey()), entry.getValue());
                    }
                  } else {
                    // A missing or non-map 'input' becomes an immutable empty map.
                    input = Collections.emptyMap();
                  }
                  Object expiresValue = payload != null ? payload.get("expiresAtMs") : null;
                  // Any Number is accepted; a Double such as 1.5e12 is truncated to a long by
                  // longValue.
                  if (expiresValue instanceof Number) {
                    expiresAtMs = ((Number) expiresValue).longValue();
                  }
                  AldaVia control = handlerActivity.controller;
                  Activity controlActivity = control.activity;
                  // The expiry check comes before any permission rule, so an expired request gets
                  // 'mobile_device_request_expired' and no prompt is shown.
                  if (AldaVia.isExpired(expiresAtMs)) {
                    AldaVia.replyError(result, "mobile_device_request_expired", "failed");
                    return;
                  }
                  // 根据动作确定所需的运行时权限
                  List<String> required;
                  // For Bluetooth actions other than open_settings, API 31+ needs
                  // BLUETOOTH_CONNECT, plus BLUETOOTH_SCAN for a scan. Below 31 only a scan needs
                  // fine location, and other Bluetooth actions need nothing.
                  if (action.startsWith("bluetooth.") && !action.equals("bluetooth.open_settings")) {
                    required = new ArrayList<>();
                    if (Build.VERSION.SDK_INT >= 31) {
                      required.add("android.permission.BLUETOOTH_CONNECT");
                      if (action.equals("bluetooth.scan")) {
                        required.add("android.permission.BLUETOOTH_SCAN");
                      }
                    } else if (action.equals("bluetooth.scan")) {
                      required.add("android.permission.ACCESS_FINE_LOCATION");
                    }
                  } else if (action.equals("photos.import") && Build.VERSION.SDK_INT < 29) {
                    // photos.import needs write access only below API 29; from 29 on it falls to
                    // the next rule, is excluded there, and ends with no permissions.
                    required = Collections.singletonList("android.permission.WRITE_EXTERNAL_STORAGE");
                  } else if (action.startsWith("photos.")
                      && !Arrays.asList("photos.pick", "photos.import", "photos.create_album").contains(action)) {
                    // Read-style photo actions need image and video read access on API 33+ and the
                    // storage read permission below it. photos.near also needs media location on
                    // 29+, so photos.near on API 34 asks for three permissions.
                    required = new ArrayList<>();
                    int sdk = Build.VERSION.SDK_INT;
                    if (sdk >= 33) {
                      required.add("android.permission.READ_MEDIA_IMAGES");
                      required.add("android.permission.READ_MEDIA_VIDEO");
                    } else {
                      required.add("android.permission.READ_EXTERNAL_STORAGE");
                    }
                    if (action.equals("photos.near") && sdk >= 29) {
                      required.add("android.permission.ACCESS_MEDIA_LOCATION");
                    }
                  } else if (action.startsWith("contacts.")) {
                    // Every contacts action needs read access; create, update and delete also need
                    // write access.
                    required = new ArrayList<>();
                    required.add("android.permission.READ_CONTACTS");
                    if (Arrays.asList("contacts.create", "contacts.update", "contacts.delete").contains(action)) {
                      required.add("android.permission.WRITE_CONTACTS");
                    }
                  } else if (action.startsWith("location.")
                      && !Arrays.asList("location.status", "location.open_settings", "location.navigate")
                          .contains(action)) {
                    // Location actions other than status, open_settings and navigate ask for both
                    // coarse and fine location together.
                    required = Arrays.asList(
                        "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
                  } else if (action.startsWith("weather.")
                      && !action.equals("weather.alerts")
                      && (input.get("latitude") == null || input.get("longitude") == null)) {
                    // Weather actions other than alerts need coarse location only when latitude or
                    // longitude is missing from input; a key present with a null value counts as
                    // missing. With both given, they need none.
                    required = Collections.singletonList("android.permission.ACCESS_COARSE_LOCATION");
                  } else if (action.startsWith("calendar.")) {
                    // Every calendar action needs read access; create, update and delete also need
                    // write access.
                    required = new ArrayList<>();
                    required.add("android.permission.READ_CALENDAR");
                    if (Arrays.asList("calendar.create", "calendar.update", "calendar.delete").contains(action)) {
                      required.add("android.permission.WRITE_CALENDAR");
                    }
                  } else if (action.startsWith("notification.")
                      && Build.VERSION.SDK_INT >= 33
                      && Arrays.asList("notification.send", "notification.schedule").contains(action)) {
                    // Only send and schedule, and only on API 33+, need the notification
                    // permission; other notification actions and older releases need none.
                    required = Collections.singletonList("android.permission.POST_NOTIFICATIONS");
                  } else if (action.equals("speech.listen")) {
                    required = Collections.singletonList("android.permission.RECORD_AUDIO");
                  } else {
                    // Actions matching no rule run without any permission check.
                    required = Collections.emptyList();
                  }
                  // missing keeps the order of required, which is also the order passed to the
                  // permission prompt.
                  List<String> missing = new ArrayList<>();
                  for (String permission : required) {
                    // Any value other than PERMISSION_GRANTED counts as missing.
                    if (ContextCompat.checkSelfPermission(controlActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                      missing.add(permission);
                    }
                  }
                  if (!missing.isEmpty()) {
                    // Only one permission-gated action may wait at a time; a second one is refused
                    // with 'permission_request_busy' and does not replace the first.
                    if (control.pendingRequest != null) {
                      AldaVia.replyError(result, "permission_request_busy", "failed");
                      return;
                    }
                    // 权限授予后再继续执行该动作
                    control.pendingRequest = new PendingRequest(action, input, expiresAtMs, result);
                    // Only the missing permissions are requested. result is not answered here; it
                    // stays reachable through pendingRequest, which cancelActiveAction can also
                    // clear.
                    controlActivity.requestPermissions(missing.toArray(new String[0]), 7801);
                    return;
                  }
                  // Every needed permission is already granted, so the action runs now, and
                  // control.handle receives result and answers it.
                  control.handle(action, input, expiresAtMs, result);
                  return;
                }
              case "openBluetoothSettings":
                {
                  boolean opened;
                  // Each launch attempt is wrapped so that a missing settings screen leads to the
                  // next attempt or to false, instead of failing the call.
                  try {
                    Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    handlerActivity.startActivity(intent);
                    opened = true;
                  } catch (Throwable e) {
                    opened = false;
                  }
                  // 蓝牙设置不可用时退回无线设置
                  if (!opened) {
                    try {
                      Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
                      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                      handlerActivity.startActivity(intent);
                      opened = true;
                    } catch (Throwable e) {
                      opened = false;
                    }
                  }
                  // true if either settings screen started.
                  result.success(opened);
                  return;
                }
              case "openGallery":
                {
                  // VIEW is placed first and PICK second, and both are passed to
                  // startFirstAvailable in that order; its answer is sent back unchanged.
                  Intent[] intents = new Intent[2];
                  Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                  (intents[0] = new Intent("android.intent.action.VIEW", uri)).setType("image/*");
                  (intents[1] = new Intent("android.intent.action.PICK", uri)).setType("image/*");
                  Boolean opened = handlerActivity.startFirstAvailable(intents);
                  result.success(opened);
                  return;
                }
              case "openCamera":
                {
                  Object args = call.arguments;
                  Map<?, ?> payload = args instanceof Map<?, ?> ? (Map<?, ?>) args : null;
                  // Expiry is read before the permission check, so a stale request fails with
                  // 'mobile_device_request_expired' without prompting.
                  Object expiresValue = payload != null ? payload.get("expiresAtMs") : null;
                  if (expiresValue instanceof Number) {
                    expiresAtMs = ((Number) expiresValue).longValue();
                  }
                  if (MainActivity.isExpired(expiresAtMs)) {
                    result.error("mobile_device_request_expired", "Camera request expired", null);
                    return;
                  }
                  // Without camera permission the result is parked and a prompt is shown. Unlike
                  // setTorch, a second request while one is parked is refused rather than
                  // replacing it.
                  if (handlerActivity.checkSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                    if (handlerActivity.pendingCameraResult != null) {
                      result.error(
                          "camera_permission_busy", "Another camera permission request is already active", null);
                      return;
                    }
                    handlerActivity.pendingCameraResult = result;
                    // The expiry is kept in cameraRequestTime beside the parked result.
                    handlerActivity.cameraRequestTime = expiresAtMs;
                    handlerActivity.requestPermissions(new String[] {"android.permission.CAMERA"}, 7404);
                    return;
                  }
                  // With permission already granted, the still-image camera action is passed first
                  // and the capture action second.
                  Boolean opened = handlerActivity.startFirstAvailable(
                      new Intent("android.media.action.STILL_IMAGE_CAMERA"),
                      new Intent("android.media.action.IMAGE_CAPTURE"));
                  result.success(opened);
                  return;
                }
              case "openHealthPermissionSettings":
                {
                  AldaVia control = handlerActivity.controller;
                  // Reports false when the controller has no healthConnect bridge or when the
                  // launch throws.
                  boolean opened = false;
                  HealthDataBridge health = control.healthConnect;
                  if (health != null) {
                    try {
                      // The settings intent is started from the bridge's own activity, not from
                      // handlerActivity.
                      Context context = health.activity;
                      String settingsAction = HealthConnectClient.getHealthConnectSettingsAction();
                      context.startActivity(new Intent(settingsAction));
                      opened = true;
                    } catch (Throwable e) {
                      opened = false;
                    }
                  }
                  result.success(opened);
                  return;
                }
              // Cancellation is tried in a fixed order and stops at the first match: the request
              // waiting for permission, the action whose system screen is open, a Bluetooth scan
              // or GATT operation, a health permission screen, the last background task with that
              // action, and finally the location, playback and speech hooks. A cancel that matches
              // nothing still succeeds, with false.
              case "cancelActiveAction":
                {
                  Object args = call.arguments;
                  Map<?, ?> payload = args instanceof Map<?, ?> ? (Map<?, ?>) args : null;
                  AldaVia control = handlerActivity.controller;
                  Object actionValue = payload != null ? payload.get("action") : null;
                  // A missing 'action' becomes empty, which matches only a request or task whose
                  // action is also empty.
                  String action = actionValue != null ? actionValue.toString() : "";
                  boolean canceled = false;
                  PendingRequest pending = control.pendingRequest;
                  if (pending != null && pending.action.equals(action)) {
                    // 取消等待权限的动作
                    control.pendingRequest = null;
                    // pendingRequest is cleared before the waiting result is handed to
                    // replyResult, so the same parked call cannot be canceled twice.
                    AldaVia.replyResult(2, control, null, pending.result);
                    canceled = true;
                  } else {
                    PendingRequest running = control.activeRequest;
                    if (running != null && running.action.equals(action)) {
                      // 关闭为该动作启动的系统页面
                      control.activeRequest = null;
                      // finishActivity closes only an activity started for a result with the same
                      // request code, so the code chosen here must match the one used at launch.
                      // speech.listen and speech.recognize share one code, as do photos.export and
                      // photos.open; unlisted actions use 7806.
                      int requestCode;
                      switch (running.action) {
                        case "files.pick":
                          requestCode = 7808;
                          break;
                        case "photos.export":
                          requestCode = 7803;
                          break;
                        case "speech.listen":
                          requestCode = 7807;
                          break;
                        case "speech.recognize":
                          requestCode = 7807;
                          break;
                        case "photos.open":
                          requestCode = 7803;
                          break;
                        case "photos.pick":
                          requestCode = 7802;
                          break;
                        default:
                          requestCode = 7806;
                          break;
                      }
                      try {
                        control.activity.finishActivity(requestCode);
                      } catch (Throwable ignored) {
                        // 页面可能已经关闭
                      }
                      AldaVia.replyResult(2, control, null, running.result);
                      canceled = true;
                    } else if (action.startsWith("bluetooth.")) {
                      BluetoothController bluetooth = control.bluetoothHandler;
                      if (action.equals("bluetooth.scan")) {
                        MethodChannel.Result scanResult = bluetooth.scanResult;
                        // A null scanResult means no scan is waiting for a reply, and canceled
                        // stays false.
                        if (scanResult != null) {
                          // scanId is advanced even when the callback is null or stopScan later
                          // throws.
                          bluetooth.scanId += 1L;
                          ScanCallbackAdapter callback = bluetooth.scanCallback;
                          if (callback != null) {
                            try {
                              BluetoothAdapter adapter = bluetooth.getAdapter();
                              if (adapter != null) {
                                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                                if (scanner != null) {
                                  scanner.stopScan(callback);
                                }
                              }
                            } catch (Throwable ignored) {
                              // 停止扫描失败时忽略
                            }
                          }
                          // Scan state is reset whether or not stopScan succeeded; the stored scan
                          // result then gets a 'canceled' map, and this call's result gets true at
                          // the end.
                          bluetooth.scanCallback = null;
                          bluetooth.scanResult = null;
                          bluetooth.scanResults.clear();
                          scanResult.success(Collections.singletonMap("status", "canceled"));
                          canceled = true;
                        }
                      } else {
                        PendingGattOperation operation = bluetooth.pendingOp;
                        if (operation != null) {
                          String operationName = operation.type;
                          // 'bluetooth.read' becomes 'read' for comparison with the pending
                          // operation's type, and a cancel for 'observe' also matches an operation
                          // of type 'observe_setup'.
                          String command = StringsKt.removePrefix(action, "bluetooth.");
                          if (Objects.equals(operationName, command)
                              || command.equals("observe") && Objects.equals(operationName, "observe_setup")) {
                            // pendingOp is cleared and opId advanced for every matched operation
                            // type, before the type-specific teardown below.
                            bluetooth.pendingOp = null;
                            bluetooth.opId += 1L;
                            if (command.equals("connect")) {
                              // Canceling a connect also closes the GATT connection through
                              // closeGatt.
                              bluetooth.closeGatt();
                            }
                            if (command.equals("observe")) {
                              BluetoothGattCharacteristic characteristic = operation.characteristic;
                              if (characteristic != null) {
                                try {
                                  BluetoothGatt gatt = bluetooth.gatt;
                                  if (gatt != null) {
                                    // For observe, notifications on the stored characteristic are
                                    // switched off; a missing gatt or characteristic skips this
                                    // step, and failures are ignored.
                                    gatt.setCharacteristicNotification(characteristic, false);
                                  }
                                } catch (Throwable ignored) {
                                  // 关闭通知失败时忽略
                                }
                              }
                            }
                            // The original operation's result gets the 'canceled' map; this call's
                            // result separately gets true at the end.
                            operation.result.success(Collections.singletonMap("status", "canceled"));
                            // resetTimeout is called only after pendingOp is cleared and the
                            // canceled reply has been sent.
                            bluetooth.resetTimeout();
                            canceled = true;
                          }
                        }
                      }
                    } else if (action.equals("health.summary")) {
                      HealthDataBridge health = control.healthConnect;
                      if (health != null) {
                        // Only a parked health permission request can be canceled here; without
                        // one, canceled stays false.
                        PermissionRequest request = health.pendingRequest;
                        if (request != null) {
                          health.pendingRequest = null;
                          try {
                            health.activity.finishActivity(7810);
                          } catch (Throwable ignored) {
                            // 页面可能已经关闭
                          }
                          request.result.success(Collections.singletonMap("status", "canceled"));
                          canceled = true;
                        }
                      }
                    } else {
                      // 从后往前查找同名的后台任务
                      BackgroundRequest task = null;
                      // The list is searched and the task removed while taskLock is held, so
                      // another thread using the lock cannot change pendingTasks between the find
                      // and the remove.
                      synchronized (control.taskLock) {
                        ArrayList<BackgroundRequest> tasks = control.pendingTasks;
                        // The search runs from the end, so the last matching task in the list is
                        // chosen: with tasks [A1, B, A2], a cancel of A removes A2 and leaves A1.
                        ListIterator<BackgroundRequest> iterator = tasks.listIterator(tasks.size());
                        while (iterator.hasPrevious()) {
                          BackgroundRequest candidate = iterator.previous();
                          if (Objects.equals(candidate.action, action)) {
                            task = candidate;
                            break;
                          }
                        }
                        if (task != null) {
                          control.pendingTasks.remove(task);
                        }
                      }
                      // compareAndSet from false to true lets only one caller win the cancel. If
                      // no task was found or it was already marked canceled, the location,
                      // playback and speech hooks are tried instead.
                      if (task == null || !task.canceled.compareAndSet(false, true)) {
                        Function0<Unit> locationRequest;
                        if ((action.equals("location.current") || action.startsWith("weather."))
                            && (locationRequest = control.locationRequest) != null) {
                          locationRequest.invoke();
                          canceled = true;
                        } else {
                          Function0<Unit> playback;
                          if (action.equals("media.play") && (playback = control.playbackCancel) != null) {
                            playback.invoke();
                            canceled = true;
                          } else if (action.equals("speech.speak") || action.equals("speech.voices")) {
                            // The callbacks are copied before the list is cleared, so invoking
                            // them iterates a stable list. Each one receives false.
                            List<Function1> callbacks = new ArrayList<>(control.pendingSpeechTasks);
                            if (!callbacks.isEmpty()) {
                              control.pendingSpeechTasks.clear();
                              for (Function1<Boolean, Unit> callback : callbacks) {
                                callback.invoke(Boolean.FALSE);
                              }
                              canceled = true;
                            }
                          }
                        }
                      } else {
                        // The winning canceler stops the task's future if it has one and answers
                        // the task's own result with a 'canceled' map.
                        Future<?> future = task.future;
                        if (future != null) {
                          // cancel(true) also interrupts the worker thread if the task is already
                          // running.
                          future.cancel(true);
                        }
                        task.result.success(Collections.singletonMap("status", "canceled"));
                        canceled = true;
                      }
                    }
                  }
                  // true if any branch above canceled something, false otherwise.
                  result.success(canceled);
                  return;
                }
              case "setTorch":
                {
                  Object args = call.arguments;
                  Map<?, ?> payload = args instanceof Map<?, ?> ? (Map<?, ?>) args : null;
                  Object enabledValue = payload != null ? payload.get("enabled") : null;
                  // Only a real Boolean counts; a string 'true' or a number leaves enabled null
                  // and produces 'invalid_torch_state'.
                  Boolean enabled = enabledValue instanceof Boolean ? (Boolean) enabledValue : null;
                  Object expiresValue = payload != null ? payload.get("expiresAtMs") : null;
                  if (expiresValue instanceof Number) {
                    expiresAtMs = ((Number) expiresValue).longValue();
                  }
                  if (enabled == null) {
                    result.error("invalid_torch_state", "enabled is required", null);
                    return;
                  }
                  boolean turnOn = enabled;
                  // Expiry is checked only when turning the torch on; a request to turn it off is
                  // accepted even after its expiry.
                  if (turnOn) {
                    if (MainActivity.isExpired(expiresAtMs)) {
                      result.error("mobile_device_request_expired", "Torch request expired", null);
                      return;
                    }
                  }
                  // Both on and off requests need camera permission before setTorch runs.
                  if (handlerActivity.checkSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                    // 新的请求替换尚未完成的权限请求
                    MethodChannel.Result previous = handlerActivity.pendingTorchResult;
                    if (previous != null) {
                      // Unlike openCamera, a new torch request replaces a parked one, and the
                      // older caller fails with 'torch_permission_interrupted'.
                      previous.error(
                          "torch_permission_interrupted",
                          "Another torch permission request replaced this request",
                          null);
                    }
                    handlerActivity.pendingTorchResult = result;
                    // The requested state and expiry are stored on the activity beside the parked
                    // result.
                    handlerActivity.torchRequested = turnOn;
                    handlerActivity.torchRequestTime = expiresAtMs;
                    handlerActivity.requestPermissions(new String[] {"android.permission.CAMERA"}, 7403);
                    return;
                  }
                  // setTorch receives result and is the one that answers it.
                  handlerActivity.setTorch(turnOn, result);
                  return;
                }
              default:
                break;
            }
          }
          // Reached for a null method name and for any name not listed in group 2.
          result.notImplemented();
          return;
        }
      case 3:
        {
          MainActivity handlerActivity = activity;
          String method = call.method;
          if (method != null) {
            switch (method) {
              case "setKeepScreenAwake":
                {
                  // 设置保持屏幕常亮状态
                  // The flag is set only while resumed, and {"enabled": false} clears it.
                  Object args = call.arguments;
                  // Only an explicit false turns the flag off; a missing entry or a non-map
                  // argument leaves enabledValue null, which keeps the screen on while resumed.
                  Object enabledValue = args instanceof Map<?, ?> ? ((Map<?, ?>) args).get("enabled") : null;
                  // When the activity is not resumed, the flag is cleared even if enabled is true.
                  if (handlerActivity.resumed && !Boolean.FALSE.equals(enabledValue)) {
                    handlerActivity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                  } else {
                    handlerActivity
                        .getWindow()
                        .clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                  }
                  result.success(true);
                  return;
                }
              case "requestMicrophonePermission":
                {
                  // If permission is already granted, the answer is true at once and no prompt is
                  // shown.
                  if (handlerActivity.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                    result.success(true);
                    return;
                  }
                  // 之前未完成的请求按拒绝处理
                  MethodChannel.Result previous = handlerActivity.pendingPermissionResult;
                  if (previous != null) {
                    previous.success(false);
                  }
                  // The new result is parked and the prompt requested; the answer comes later, not
                  // from this call.
                  handlerActivity.pendingPermissionResult = result;
                  handlerActivity.requestPermissions(new String[] {"android.permission.RECORD_AUDIO"}, 7401);
                  return;
                }
              case "hasPermission":
                {
                  Object args = call.arguments;
                  // The argument itself is the kind string, not a map; a null argument becomes
                  // empty and answers false.
                  String kind = args != null ? args.toString() : "";
                  String permission;
                  switch (kind) {
                    case "microphone":
                      permission = "android.permission.RECORD_AUDIO";
                      break;
                    case "cameraCapture":
                    case "cameraScan":
                      permission = "android.permission.CAMERA";
                      break;
                    default:
                      // Unknown kinds answer false rather than notImplemented.
                      result.success(false);
                      return;
                  }
                  result.success(handlerActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
                  return;
                }
              case "openAppSettings":
                {
                  Uri uri = Uri.parse("package:" + handlerActivity.getPackageName());
                  Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri);
                  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  handlerActivity.startActivity(intent);
                  result.success(true);
                  return;
                }
              default:
                break;
            }
          }
          result.notImplemented();
          return;
        }
      case 4:
        handleInstallCall(call, result);
        return;
      case 5:
        {
          MainActivity handlerActivity = activity;
          if (Objects.equals(call.method, "moveTaskToBack")) {
            // moveTaskToBack(true) moves the whole task back even when this activity is not the
            // task's root; its boolean return is boxed and sent back.
            Boolean moved = handlerActivity.moveTaskToBack(true);
            result.success(moved);
          } else {
            result.notImplemented();
          }
          return;
        }
      case 6:
        {
          MainActivity handlerActivity = activity;
          if (Objects.equals(call.method, "setLocale")) {
            // 解析参数中的语言标签
            Object args = call.arguments;
            // The argument is a plain language tag string such as 'zh-CN'; blank or missing input
            // answers false and changes nothing.
            String localeTag = args != null ? StringsKt.trim(args.toString()).toString() : "";
            if (localeTag.length() == 0) {
              result.success(false);
            } else {
              // forLanguageTags accepts a comma-separated list, so 'en-US,fr' yields two locales
              // in that order.
              LocaleList locales = LocaleList.forLanguageTags(localeTag);
              if (Build.VERSION.SDK_INT >= 33) {
                // Android 13 起使用系统的应用语言设置
                handlerActivity.getSystemService(LocaleManager.class).setApplicationLocales(locales);
              } else {
                // Before API 33 the locales are written into the current configuration and applied
                // to both the activity's and the application context's resources, so lookups
                // through either switch language.
                Configuration configuration = handlerActivity.getResources().getConfiguration();
                configuration.setLocales(locales);
                handlerActivity
                    .getResources()
                    .updateConfiguration(configuration, handlerActivity.getResources().getDisplayMetrics());
                handlerActivity
                    .getApplicationContext()
                    .getResources()
                    .updateConfiguration(
                        configuration, handlerActivity.getApplicationContext().getResources().getDisplayMetrics());
              }
              // true means only that a non-blank tag was applied; the tag itself is not validated.
              result.success(true);
            }
          } else {
            result.notImplemented();
          }
          return;
        }
      default:
        {
          MainActivity handlerActivity = activity;
          // The default group serves any handlerId outside 0 to 6 and answers only
          // getSystemBarInsets.
          if (Objects.equals(call.method, "getSystemBarInsets")) {
            // 处理系统栏内边距查询，取各来源的最大值
            float density = handlerActivity.getResources().getDisplayMetrics().density;
            // getRootWindowInsets is null while the view is not attached, and the window metrics
            // source exists only on API 30+, so either source may be absent.
            WindowInsets rootInsets = handlerActivity.getWindow().getDecorView().getRootWindowInsets();
            WindowInsets metricsInsets = null;
            if (Build.VERSION.SDK_INT >= 30) {
              metricsInsets = handlerActivity.getWindowManager().getCurrentWindowMetrics().getWindowInsets();
            }
            List<WindowInsets> sources = new ArrayList<>();
            for (WindowInsets source : new WindowInsets[] {rootInsets, metricsInsets}) {
              if (source != null) {
                sources.add(source);
              }
            }
            // Every value starts at 0, so with no source available the reply is all zeros.
            int top = 0;
            int bottom = 0;
            int left = 0;
            int right = 0;
            int navigationBarBottom = 0;
            // Each side takes the larger value from the two sources: if root insets give top 63
            // and window metrics give top 84, top is 84.
            for (WindowInsets source : sources) {
              if (Build.VERSION.SDK_INT >= 30) {
                Insets systemBars = source.getInsets(WindowInsets.Type.systemBars());
                Insets navigationBars = source.getInsets(WindowInsets.Type.navigationBars());
                top = Math.max(top, systemBars.top);
                bottom = Math.max(bottom, systemBars.bottom);
                left = Math.max(left, systemBars.left);
                right = Math.max(right, systemBars.right);
                navigationBarBottom = Math.max(navigationBarBottom, navigationBars.bottom);
                // continue skips the pre-API-30 getters below, which serve only older releases.
                continue;
              }
              top = Math.max(top, source.getSystemWindowInsetTop());
              bottom = Math.max(bottom, source.getSystemWindowInsetBottom());
              left = Math.max(left, source.getSystemWindowInsetLeft());
              right = Math.max(right, source.getSystemWindowInsetRight());
              // Before API 30 no separate navigation bar query is made, so navigationBarBottom
              // equals the bottom system window inset.
              navigationBarBottom = Math.max(navigationBarBottom, source.getSystemWindowInsetBottom());
            }
            // LinkedHashMap keeps the keys in the order top, bottom, left, right,
            // navigationBarBottom, density.
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("top", top);
            reply.put("bottom", bottom);
            reply.put("left", left);
            reply.put("right", right);
            reply.put("navigationBarBottom", navigationBarBottom);
            reply.put("density", density);
            result.success(reply);
          } else {
            result.notImplemented();
          }
          return;
        }
    }
  }
}
