/*
 * Continuation that resumes a suspended awaitFrame call: invokeSuspend stores the resumed value,
 * sets the sign bit of label, re-enters awaitFrame on the holder with itself and returns the
 * suspended marker.
 */
package unnamed;

public final class CoroutineResumer extends ContinuationBase {
    public Object result;
    public int label;
    public final ChoreographerHolder holder;

    public CoroutineResumer(ChoreographerHolder choreographerHolder, ContinuationBase continuationBase) {
        super(continuationBase);
        this.holder = choreographerHolder;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        this.holder.awaitFrame(null, this);
        return SuspendState.COROUTINE_SUSPENDED;
    }
}
