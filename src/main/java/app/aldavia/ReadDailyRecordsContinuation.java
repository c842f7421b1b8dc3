/*
 * Carries the locals of HealthDataBridge.readSteps that must survive a suspension: the client, the
 * day collection and its iterator, the current day, its records and the loop counters.
 * invokeSuspend stores the resumed value and re-enters readSteps with this object, which resumes
 * from the saved state.
 */
package app.aldavia;

import java.util.Collection;
import java.util.Iterator;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import androidx.health.connect.client.HealthConnectClient;

/** Continuation state for {@link HealthDataBridge#readSteps}. */
public final class ReadDailyRecordsContinuation extends ContinuationImpl {
    public HealthConnectClient client;
    public Collection days;
    public Iterator iterator;
    public Object day;
    public Collection records;
    public int pageIndex;
    public int dayIndex;
    public int count;
    public Object result;
    public int label;
    public final HealthDataBridge bridge;

    public ReadDailyRecordsContinuation(HealthDataBridge bridge, ContinuationImpl completion) {
        super(completion);
        this.bridge = bridge;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the top bit of label, 0x80000000, flags a resumption. readSteps receives this
        // continuation as its last argument, with null and zero values for the others.
        label |= 0x80000000;
        return bridge.readSteps(null, null, null, 0, null, this);
    }
}
