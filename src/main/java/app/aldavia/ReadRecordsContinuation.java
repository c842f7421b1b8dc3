/*
 * Keeps readSleep's suspended state in three object slots and one int slot, alongside result and
 * label. invokeSuspend stores the resumed value and re-enters readSleep with this object.
 */
package app.aldavia;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/** Continuation state for {@link HealthDataBridge#readSleep}. */
public final class ReadRecordsContinuation extends ContinuationImpl {
    public Object savedFirst;
    public Object savedSecond;
    public Object savedThird;
    public int savedInt;
    public Object result;
    public int label;
    public final HealthDataBridge bridge;

    public ReadRecordsContinuation(HealthDataBridge bridge, ContinuationImpl completion) {
        super(completion);
        this.bridge = bridge;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The top bit added to label marks the re-entry as a resumption rather than a fresh call.
        label |= 0x80000000;
        return bridge.readSleep(null, null, null, 0, null, this);
    }
}
