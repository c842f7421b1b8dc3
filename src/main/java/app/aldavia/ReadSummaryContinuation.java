/*
 * Keeps only the resumed result and label for readWeight, with no saved locals. invokeSuspend
 * re-enters readWeight with three null arguments and this object.
 */
package app.aldavia;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/** Continuation state for {@link HealthDataBridge#readWeight}. */
public final class ReadSummaryContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final HealthDataBridge bridge;

    public ReadSummaryContinuation(HealthDataBridge bridge, ContinuationImpl completion) {
        super(completion);
        this.bridge = bridge;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The top bit of label marks the call as a resumption.
        label |= 0x80000000;
        return bridge.readWeight(null, null, null, this);
    }
}
