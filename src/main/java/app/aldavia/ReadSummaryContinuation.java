package app.aldavia;

import coroutines.SuspendContinuation;

/** Continuation state for {@link HealthDataBridge#readWeight}. */
public final class ReadSummaryContinuation extends SuspendContinuation {
    public Object result;
    public int label;
    public final HealthDataBridge bridge;

    public ReadSummaryContinuation(HealthDataBridge bridge, SuspendContinuation completion) {
        super(completion);
        this.bridge = bridge;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        label |= 0x80000000;
        return bridge.readWeight(null, null, null, this);
    }
}
