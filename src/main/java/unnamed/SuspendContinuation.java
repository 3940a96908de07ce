/*
 * Holds the state of one suspended call: the spilled values L$0 to L$2, the resume result and the
 * state label.
 */
package unnamed;

public final class SuspendContinuation extends ContinuationBase {
    public CoroutineBody L$0;
    public Object L$1;
    public Object L$2;
    public Object result;
    public int label;
    public final CoroutineBody $completion;

    public SuspendContinuation(CoroutineBody $completion, ContinuationBase continuation) {
        super(continuation);
        this.$completion = $completion;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the sign bit of label before re-entering $completion.invoke with this continuation;
        // the lower bits keep the resume state.
        this.label |= Integer.MIN_VALUE;
        return this.$completion.invoke(null, null, this);
    }
}
