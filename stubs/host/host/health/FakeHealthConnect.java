// Stands in for the Health Connect system app (androidx.health.connect.client.HealthConnectClient
// and its PermissionController): answers from the granted permissions and records the script
// inserted; getSdkStatus/getOrCreate reach it through ShadowHealthConnectCompanion.
package host.health;

import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.PermissionController;
import androidx.health.connect.client.aggregate.AggregateMetric;
import androidx.health.connect.client.aggregate.AggregationResult;
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration;
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod;
import androidx.health.connect.client.records.HeartRateRecord;
import androidx.health.connect.client.records.InstantaneousRecord;
import androidx.health.connect.client.records.IntervalRecord;
import androidx.health.connect.client.records.Record;
import androidx.health.connect.client.records.StepsRecord;
import androidx.health.connect.client.request.AggregateGroupByDurationRequest;
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest;
import androidx.health.connect.client.request.AggregateRequest;
import androidx.health.connect.client.request.ChangesTokenRequest;
import androidx.health.connect.client.request.ReadRecordsRequest;
import androidx.health.connect.client.response.ChangesResponse;
import androidx.health.connect.client.response.InsertRecordsResponse;
import androidx.health.connect.client.response.ReadRecordResponse;
import androidx.health.connect.client.response.ReadRecordsResponse;
import androidx.health.connect.client.time.TimeRangeFilter;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.coroutines.Continuation;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

public final class FakeHealthConnect implements HealthConnectClient, PermissionController {
    /** The device's Health Connect; HealthHost.install puts a fresh one in place. */
    public static FakeHealthConnect current = new FakeHealthConnect();

    public int sdkStatus = HealthConnectClient.SDK_AVAILABLE;
    public final Set<String> granted = new LinkedHashSet<>();
    public final List<Record> records = new ArrayList<>();

    @Override
    public PermissionController getPermissionController() {
        return this;
    }

    @Override
    public Object getGrantedPermissions(Continuation<? super Set<String>> continuation) {
        return new LinkedHashSet<>(granted);
    }

    @Override
    public Object revokeAllPermissions(Continuation<? super kotlin.Unit> continuation) {
        throw new UnsupportedOperationException();
    }

    private static Instant timeOf(Record record) {
        return record instanceof IntervalRecord ? ((IntervalRecord) record).getStartTime() : ((InstantaneousRecord) record).getTime();
    }

    /** Records of the type whose start (or time) falls in the filter's [start, end). */
    private List<Record> select(Class<?> type, TimeRangeFilter range) {
        List<Record> out = new ArrayList<>();
        for (Record record : records) {
            Instant time = timeOf(record);
            if (type.isInstance(record) && !time.isBefore(range.getStartTime()) && time.isBefore(range.getEndTime())) {
                out.add(record);
            }
        }
        return out;
    }

    @Override
    public <T extends Record> Object readRecords(ReadRecordsRequest<T> request, Continuation<? super ReadRecordsResponse<T>> continuation) {
        // Permissions are never checked here; the real client throws a SecurityException when the
        // read permission is not granted. Data origin filters are ignored too.
        List<Record> found = select(JvmClassMappingKt.getJavaClass(request.getRecordType()), request.getTimeRangeFilter());
        Comparator<Record> order = Comparator.comparing(FakeHealthConnect::timeOf);
        found.sort(request.getAscendingOrder() ? order : order.reversed());
        // Every match comes back at once with no page token, whatever page size the request sets,
        // where the real client pages.
        return new ReadRecordsResponse<>(found, null);
    }

    @Override
    public Object aggregate(AggregateRequest request, Continuation<? super AggregationResult> continuation) {
        TimeRangeFilter range = request.getTimeRangeFilter$connect_client_release();
        Map<String, Long> longs = new HashMap<>();
        long steps = 0;
        List<Record> stepRecords = select(StepsRecord.class, range);
        for (Record record : stepRecords) {
            steps += ((StepsRecord) record).getCount();
        }
        long sum = 0, min = Long.MAX_VALUE, max = Long.MIN_VALUE, count = 0;
        for (Record record : records) {
            if (record instanceof HeartRateRecord) {
                for (HeartRateRecord.Sample sample : ((HeartRateRecord) record).getSamples()) {
                    if (!sample.getTime().isBefore(range.getStartTime()) && sample.getTime().isBefore(range.getEndTime())) {
                        sum += sample.getBeatsPerMinute();
                        min = Math.min(min, sample.getBeatsPerMinute());
                        max = Math.max(max, sample.getBeatsPerMinute());
                        count++;
                    }
                }
            }
        }
        // Only total steps and average, minimum and maximum heart rate are answered; any other
        // metric is left out of the result, where the real client would compute it.
        for (AggregateMetric<?> metric : request.getMetrics$connect_client_release()) {
            if (metric == StepsRecord.COUNT_TOTAL && !stepRecords.isEmpty()) {
                longs.put(metric.getMetricKey(), steps);
            } else if (count > 0 && metric == HeartRateRecord.BPM_AVG) {
                longs.put(metric.getMetricKey(), Math.round((double) sum / count));
            } else if (count > 0 && metric == HeartRateRecord.BPM_MIN) {
                longs.put(metric.getMetricKey(), min);
            } else if (count > 0 && metric == HeartRateRecord.BPM_MAX) {
                longs.put(metric.getMetricKey(), max);
            }
        }
        return new AggregationResult(longs, new HashMap<>(), new LinkedHashSet<>());
    }

    @Override
    public Object insertRecords(List<? extends Record> list, Continuation<? super InsertRecordsResponse> continuation) {
        // Writing, deleting, single-record reads, grouped aggregation, change tokens and revoking
        // permissions all throw here, unlike the real client; records come only from the public
        // records list.
        throw new UnsupportedOperationException();
    }

    @Override
    public Object updateRecords(List<? extends Record> list, Continuation<? super kotlin.Unit> continuation) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object deleteRecords(KClass<? extends Record> type, List<String> ids, List<String> clientIds, Continuation<? super kotlin.Unit> continuation) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object deleteRecords(KClass<? extends Record> type, TimeRangeFilter range, Continuation<? super kotlin.Unit> continuation) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T extends Record> Object readRecord(KClass<T> type, String id, Continuation<? super ReadRecordResponse<T>> continuation) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object aggregateGroupByDuration(AggregateGroupByDurationRequest request, Continuation<? super List<AggregationResultGroupedByDuration>> continuation) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object aggregateGroupByPeriod(AggregateGroupByPeriodRequest request, Continuation<? super List<AggregationResultGroupedByPeriod>> continuation) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object getChangesToken(ChangesTokenRequest request, Continuation<? super String> continuation) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object getChanges(String token, Continuation<? super ChangesResponse> continuation) {
        throw new UnsupportedOperationException();
    }
}
