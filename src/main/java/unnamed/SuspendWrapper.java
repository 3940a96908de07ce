/*
 * Continuation state for SuspendingTask.execute: it keeps the owner, the last resume result and a
 * label, and invokeSuspend re-enters execute with itself.
 */
package unnamed;

/**
 * Continuation state for a suspending call of {@link SuspendingTask#execute}.
 */
public final class SuspendWrapper extends ContinuationBase {
    public final SuspendingTask owner;
    public SuspendingTask state;
    public Object result;
    public int label;

    public SuspendWrapper(SuspendingTask owner, ContinuationBase completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        // Sets the top bit of label before re-entering execute; the lower bits are kept.
        label |= Integer.MIN_VALUE;
        return owner.execute(this);
    }
}
