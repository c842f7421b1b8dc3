/*
 * Bridges method-channel calls to Android health data: it checks whether Health Connect is
 * available, works out which read permissions the requested metrics need, and then either starts a
 * background task or opens the permission screen and parks the call in pendingRequest. When Health
 * Connect is unavailable, step counts can still come from a pedometer content provider. The read
 * methods use splitIntoDays to build one bucket per local calendar day for the last 1 to 7 days,
 * and return plain maps tagged with HEALTH_SCHEMA. Every reply, including errors, goes back
 * through result.success with a status field.
 */
package app.aldavia

import android.net.Uri
import io.flutter.plugin.common.MethodChannel
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.renbevik.allcan.MainActivity
import java.io.IOException
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.reflect.KClass
import kotlinx.coroutines.runBlocking

class HealthDataBridge(@JvmField val activity: MainActivity) {
  /**
   * Built for the provider package; handleMethodCall uses it to create the intent that asks only
   * for the missing permissions.
   */
  @JvmField val healthPermissionContract = PermissionController.createRequestPermissionResultContract(HEALTH_CONNECT_PROVIDER)
  /**
   * Holds at most one call that is waiting on the permission screen; while it is non-null, any
   * further call that needs permissions is answered with health_permission_request_busy.
   */
  @JvmField var pendingRequest: PermissionRequest? = null

  fun handleMethodCall(method: String, args: Map<String, Any?>, deadlineAtMillis: Long, result: MethodChannel.Result) {
    // A deadline of zero or below counts as already expired, so callers must always pass a
    // positive future time in epoch milliseconds.
    if (isRequestExpired(deadlineAtMillis)) return sendError(result, "mobile_device_request_expired", "failed")
    val sdkStatus = HealthConnectClient.getSdkStatus(activity, HEALTH_CONNECT_PROVIDER)
    // Any failure while probing for the pedometer provider is treated as the provider being
    // absent, so a lookup problem can never abort the call.
    val hasFlymeProvider = try {
      activity.packageManager.resolveContentProvider(FLYME_STEPS_AUTHORITY, 0) != null
    } catch (_: Throwable) {
      false
    }
    // The status query reports availability and granted metrics without ever requesting
    // permissions or reading data.
    if (method == "health.status") {
      if (sdkStatus != HealthConnectClient.SDK_AVAILABLE) {
        val fallbackSource = if (hasFlymeProvider) "Flyme Pedometer" else null
        val fallbackMetrics = if (hasFlymeProvider) listOf("steps") else emptyList<String>()
        sendSuccess(healthConnectStatus(sdkStatus) + mapOf("fallbackSource" to fallbackSource, "fallbackMetrics" to fallbackMetrics), result)
        return
      }
      // runBlocking waits on the calling thread; any exception from the permission query turns
      // into a health_connect_status_failed reply instead of escaping.
      val outcome = runCatching {
        val granted = runBlocking {
          HealthConnectClient.getOrCreate(activity).permissionController.getGrantedPermissions()
        }
        sendSuccess(healthConnectStatus(sdkStatus) + mapOf("grantedMetrics" to grantedMetrics(granted)), result)
      }
      if (outcome.isFailure) {
        sendError(result, "health_connect_status_failed", "failed")
      }
      return
    }
    if (sdkStatus != HealthConnectClient.SDK_AVAILABLE) {
      // Without Health Connect only the Flyme pedometer can still serve step counts.
      if (hasFlymeProvider && requestedMetrics(args).contains("steps")) {
        // The call moves off the calling thread, and the deadline and result go with it, so the
        // reply is sent later from that thread.
        Thread(LaunchRequestTask(this, args, deadlineAtMillis, result)).start();return
      }
      // Only the update-required status gets its own error code; every other unavailable status is
      // reported as not installed.
      return sendError(result, if (sdkStatus == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED) "health_connect_update_required" else "health_connect_not_installed", "unavailable")
    }
    val requestedMetrics = requestedMetrics(args)
    val appPermissions = linkedSetOf<String>()
    // getValue cannot miss here, because requestedMetrics keeps only names that are keys of
    // metricPermissions; the linked set drops duplicate permissions and keeps their order.
    requestedMetrics.forEach { metric ->
      metricPermissions.getValue(metric).forEach { recordType ->
        appPermissions += HealthPermission.getReadPermission(recordType)
      }
    }
    val healthConnectClient = HealthConnectClient.getOrCreate(activity)
    val granted =
      runCatching {
        runBlocking {
          healthConnectClient.permissionController.getGrantedPermissions()
        }
      }
    if (granted.isFailure) {
      sendError(result, "health_connect_permissions_failed", "failed")
      return
    }
    val grantedPermissions = granted.getOrThrow()
    // Both branches give the same set; when nothing is granted, every app permission is missing.
    val missingPermissions = if (grantedPermissions.isEmpty()) {
      appPermissions.toSet()
    } else {
      appPermissions.filter { it !in grantedPermissions }.toSet()
    }
    if (missingPermissions.isEmpty()) {
      // With nothing missing, reading starts on a new thread at once, and the permission screen is
      // skipped.
      Thread(RequestTask(this, healthConnectClient, args, deadlineAtMillis, result, 2)).start()
      return
    }
    // Only one permission flow may run at a time; a second call is rejected rather than queued.
    if (pendingRequest != null) return sendError(result, "health_permission_request_busy", "failed")
    // The parked request stores every permission the metrics need, while the intent below asks
    // only for the missing ones.
    pendingRequest = PermissionRequest(args, deadlineAtMillis, result, appPermissions)
    val intent = healthPermissionContract.createIntent(activity, missingPermissions)
    try {
      // The screen's outcome comes back to the activity under HEALTH_PERMISSION_REQUEST_CODE; if
      // it cannot be launched, the parked request is dropped so later calls are not blocked as
      // busy.
      activity.startActivityForResult(intent, HEALTH_PERMISSION_REQUEST_CODE)
    } catch (_: Throwable) {
      pendingRequest = null
      sendError(result, "health_permission_screen_unavailable", "unavailable")
    }
  }

  // Reads every requested metric from Health Connect for the last `days` days.
  suspend fun readHealthData(healthConnectClient: HealthConnectClient, args: Map<String, Any?>): Map<String, Any?> {
    val requestedMetrics = requestedMetrics(args)
    // A missing or non-numeric days value becomes 7, and others are clamped into 1 to 7, so days
    // is never zero below.
    val days = (args["days"] as? Number)?.toInt()?.coerceIn(1, 7) ?: 7
    val zoneId = ZoneId.systemDefault()
    // The window begins at local midnight days-1 days ago; for example, days = 3 starts at
    // midnight two days before today and runs until now.
    val start = LocalDate.now(zoneId).minusDays((days - 1).toLong()).atStartOfDay(zoneId).toInstant()
    val end = Instant.now()
    // Metrics go in a fixed order (steps, heart rate, sleep, workouts, weight) whatever order the
    // caller listed them in.
    val metrics = LinkedHashMap<String, Any?>()
    if (requestedMetrics.contains("steps")) {
      metrics["steps"] = readSteps(healthConnectClient, start, end, days, zoneId)
    }
    if (requestedMetrics.contains("heart_rate")) {
      metrics["heart_rate"] = readHeartRate(healthConnectClient, start, end, days, zoneId)
    }
    if (requestedMetrics.contains("sleep")) {
      metrics["sleep"] = readSleep(healthConnectClient, start, end, days, zoneId)
    }
    if (requestedMetrics.contains("workouts")) {
      metrics["workouts"] = readWorkouts(healthConnectClient, start, end, days, zoneId)
    }
    if (requestedMetrics.contains("weight")) {
      metrics["weight"] = readWeight(healthConnectClient, start, end)
    }
    return mapOf(
      "schema" to HEALTH_SCHEMA,
      "source" to "Health Connect",
      "startAt" to start.toString(),
      "endAt" to end.toString(),
      "days" to days,
      "metrics" to metrics,
    )
  }

  // Daily step totals from the Flyme pedometer content provider.
  @Throws(IOException::class) fun readFlymeSteps(args: Map<String, Any?>): Map<String, Any?> {
    val requestedMetrics = requestedMetrics(args)
    val days = (args["days"] as? Number)?.toInt()?.coerceIn(1, 7) ?: 7
    val zoneId = ZoneId.systemDefault()
    val today = LocalDate.now(zoneId)
    // Dates run from oldest to today; for example, days = 3 gives two days ago, yesterday, today.
    val dates = (days - 1 downTo 0).map { today.minusDays(it.toLong()) }
    val series = dates.map { date ->
      val id = date.toString()
      // The date in eight-digit yyyyMMdd form gets 0000 and 2300 appended to form the bounds
      // compared against the provider's time column.
      val key = date.format(DateTimeFormatter.BASIC_ISO_DATE)
      val value =
        activity.contentResolver.query(
          stepCountUri, arrayOf("SUM(count)"), "time>= ? AND time <= ? AND uid is null",
          arrayOf(
            key + "0000", key + "2300",
          ), null,
        )?.use { cursor -> if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0).coerceAtLeast(0L) else 0L } ?: 0L
      mapOf(
        "date" to id,
        "value" to value,
      )
    }
    // dailyAverage below uses integer division, so 10 steps over 3 days gives 3.
    val total = series.sumOf { it["value"] as Long }
    return mapOf(
      "schema" to HEALTH_SCHEMA,
      "source" to "Flyme Pedometer",
      "fallback" to true,
      "startAt" to dates.first().atStartOfDay(zoneId).toInstant().toString(),
      "endAt" to Instant.now().toString(),
      "days" to days,
      "metrics" to mapOf(
        "steps" to
          mapOf(
            "unit" to "steps",
            "total" to total,
            "dailyAverage" to total / days,
            "series" to series,
          ),
      ),
      "unavailableMetrics" to requestedMetrics.filterNot { it == "steps" },
    )
  }

  suspend fun readHeartRate(
    healthConnectClient: HealthConnectClient,
    start: Instant, end: Instant, days: Int, zoneId: ZoneId,
  ): Map<String, Any?> {
    // Each day gets its own aggregate call, so a 7-day window makes seven round trips.
    val buckets = splitIntoDays(start, end, days, zoneId).map { (date, range) ->
      val result = healthConnectClient.aggregate(
        AggregateRequest(
          setOf(HeartRateRecord.BPM_AVG, HeartRateRecord.BPM_MIN, HeartRateRecord.BPM_MAX),
          TimeRangeFilter.between(range.first, range.second),
          emptySet(),
        ),
      )
      // Days with no samples keep null value, min and max entries rather than being left out.
      mapOf(
        "date" to date.toString(),
        "value" to result[HeartRateRecord.BPM_AVG],
        "min" to result[HeartRateRecord.BPM_MIN],
        "max" to result[HeartRateRecord.BPM_MAX],
      )
    }
    // The average is taken over daily averages and skips null days; days at 60 and 80 plus an
    // empty day give 70, however many samples each day had.
    val average = buckets.mapNotNull { (it["value"] as? Number)?.toDouble() }.let { values -> if (values.isEmpty()) null else values.sum() / values.size }
    return mapOf("unit" to "bpm", "average" to average, "series" to buckets)
  }

  suspend fun readSteps(
    healthConnectClient: HealthConnectClient,
    start: Instant,
    end: Instant,
    days: Int,
    zoneId: ZoneId,
  ): Map<String, Any?> {
    val buckets = splitIntoDays(start, end, days, zoneId).map { (date, range) ->
      val result =
        healthConnectClient.aggregate(
          AggregateRequest(
            setOf(StepsRecord.COUNT_TOTAL),
            TimeRangeFilter.between(range.first, range.second),
            emptySet(),
          ),
        )
      // A day without step data counts as 0, so the cast to Long in the sum below always holds.
      mapOf("date" to date.toString(), "value" to (result[StepsRecord.COUNT_TOTAL] ?: 0L))
    }
    val total = buckets.sumOf { it["value"] as Long }
    return mapOf(
      "unit" to "steps",
      "total" to total,
      "dailyAverage" to if (days > 0) total / days else 0L,
      "series" to buckets,
    )
  }

  suspend fun readSleep(
    healthConnectClient: HealthConnectClient,
    start: Instant,
    end: Instant,
    days: Int,
    zoneId: ZoneId,
  ): Map<String, Any?> {
    val response = healthConnectClient.readRecords(
      ReadRecordsRequest(
        SleepSessionRecord::class,
        TimeRangeFilter.between(start, end),
        ascendingOrder = false,
      ),
    )
    val records = response.records
    // Sessions are grouped by the local date they start on, so a night that crosses midnight
    // counts fully toward its start day.
    val byDay = records.groupBy { it.startTime.atZone(zoneId).toLocalDate() }
    val series = splitIntoDays(start, end, days, zoneId).map { (date, _) ->
      val totalMinutes = byDay[date].orEmpty()
        .sumOf { Duration.between(it.startTime, it.endTime).toMinutes().coerceAtLeast(0) }
      // Durations are cut to whole minutes before being turned into hours; 450 minutes becomes
      // 7.5.
      mapOf("date" to date.toString(), "value" to totalMinutes / 60.0)
    }
    // The total is worked out from the records themselves, not from the series, and is averaged
    // over every day in the window, empty days included.
    val totalHours = records.sumOf { Duration.between(it.startTime, it.endTime).toMinutes().coerceAtLeast(0) } / 60.0
    return mapOf(
      "unit" to "hours",
      "totalHours" to totalHours,
      "dailyAverage" to totalHours / days,
      "sessionCount" to records.size,
      "series" to series,
    )
  }

  suspend fun readWeight(healthConnectClient: HealthConnectClient, start: Instant, end: Instant): Map<String, Any?> {
    val response = healthConnectClient.readRecords(
      ReadRecordsRequest(
        WeightRecord::class,
        TimeRangeFilter.between(start, end),
        ascendingOrder = true,
      ),
    )
    val records = response.records
    // Records are read in ascending order, so the last one is the most recent; latest is null when
    // the window has no weight.
    val latest = records.lastOrNull()?.weight?.inKilograms
    return mapOf(
      "unit" to "kg",
      "latest" to latest,
      "series" to records.map { mapOf("date" to it.time.toString(), "value" to it.weight.inKilograms) },
    )
  }

  suspend fun readWorkouts(
    healthConnectClient: HealthConnectClient,
    start: Instant,
    end: Instant,
    days: Int,
    zoneId: ZoneId,
  ): Map<String, Any?> {
    val response = healthConnectClient.readRecords(
      ReadRecordsRequest(
        ExerciseSessionRecord::class,
        TimeRangeFilter.between(start, end),
        ascendingOrder = false,
      ),
    )
    val records = response.records
    val byDay = records.groupBy { it.startTime.atZone(zoneId).toLocalDate() }
    val series = splitIntoDays(start, end, days, zoneId).map { (date, _) ->
      val daySessions = byDay[date].orEmpty()
      val minutes = daySessions.sumOf { Duration.between(it.startTime, it.endTime).toMinutes().coerceAtLeast(0) }
      // value counts sessions started that day, and minutes holds their summed length, each
      // clamped at zero.
      mapOf("date" to date.toString(), "value" to daySessions.size, "minutes" to minutes)
    }
    val totalMinutes = records.sumOf { Duration.between(it.startTime, it.endTime).toMinutes().coerceAtLeast(0) }
    return mapOf(
      "unit" to "sessions",
      "count" to records.size,
      "totalMinutes" to totalMinutes,
      "series" to series,
    )
  }
  companion object {
  /**
   * Successful replies are wrapped with status completed and the payload under output.
   */
  @JvmStatic fun sendSuccess(output: Map<String, Any?>, result: MethodChannel.Result) =
    result.success(mapOf("status" to "completed", "output" to output))

  /**
   * Errors are also sent through success, so the caller always gets a map with status and error,
   * never a platform error.
   */
  @JvmStatic fun sendError(result: MethodChannel.Result, error: String, status: String) =
    result.success(mapOf("status" to status, "error" to error))

    private const val HEALTH_CONNECT_PROVIDER = "com.google.android.apps.healthdata"
    private const val FLYME_STEPS_AUTHORITY = "com.meizu.net.pedometer"
    private const val FLYME_STEPS_URI = "content://com.meizu.net.pedometer/stepcount"
    private const val HEALTH_SCHEMA = "mobileHealth.v1"
    private const val HEALTH_PERMISSION_REQUEST_CODE = 7810

    val stepCountUri: Uri = Uri.parse(FLYME_STEPS_URI)
    /**
     * Its keys are the only metric names accepted, and each maps to the record types whose read
     * permission that metric needs.
     */
    val metricPermissions: Map<String, Set<KClass<out Record>>> = mapOf(
      "steps" to setOf(StepsRecord::class),
      "heart_rate" to setOf(HeartRateRecord::class),
      "sleep" to setOf(SleepSessionRecord::class),
      "workouts" to setOf(ExerciseSessionRecord::class),
      "weight" to setOf(WeightRecord::class),
    )
    @JvmStatic fun isRequestExpired(deadlineAtMillis: Long): Boolean =
      deadlineAtMillis <= 0 || System.currentTimeMillis() >= deadlineAtMillis
    fun healthConnectStatus(status: Int): Map<String, Any?> = mapOf(
      "available" to (status == HealthConnectClient.SDK_AVAILABLE),
      "providerPackage" to HEALTH_CONNECT_PROVIDER,
      "providerUpdateRequired" to (status == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED),
    )

    // Splits the range into calendar days, each paired with its start and its end clipped to `end`.
    fun splitIntoDays(start: Instant, end: Instant, days: Int, zoneId: ZoneId): List<Pair<LocalDate, Pair<Instant, Instant>>> {
      // The day list starts at the local date of start, and the last bucket is clipped to end; for
      // days = 2 that means all of yesterday, then today from midnight until now.
      val firstDay = start.atZone(zoneId).toLocalDate()
      return (0 until days).map { offset ->
        val date = firstDay.plusDays(offset.toLong())
        val dayStart = date.atStartOfDay(zoneId).toInstant()
        // Using the next day's start of day, not adding 24 hours, keeps bucket edges on midnight
        // on days with a time-zone shift.
        val dayEnd = date.plusDays(1L).atStartOfDay(zoneId).toInstant()
        date to (dayStart to minOf(dayEnd, end))
      }
    }

    fun requestedMetrics(args: Map<String, Any?>): Set<String> {
      // Unknown names are dropped and duplicates collapse; a missing key, a value that is not a
      // list, or a list with no known names falls back to all five metrics.
      val values = (args["metrics"] as? List<*>)?.map { it.toString() }?.filter { it in metricPermissions }?.toSet().orEmpty()
      return if (values.isEmpty()) {
        setOf("steps", "heart_rate", "sleep", "workouts", "weight")
      } else {
        values
      }
    }

    fun grantedMetrics(granted: Set<String>): List<String> =
      metricPermissions.filterValues { permissions ->
        permissions.all { HealthPermission.getReadPermission(it) in granted }
      }.keys.toList()
  }
}
