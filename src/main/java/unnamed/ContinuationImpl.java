/*
 * Continuation state object for SuspendingSource.execute. invokeSuspend stores the resumed result
 * and re-enters execute with this object.
 */
package unnamed;

public final class ContinuationImpl extends ContinuationBase {
    public ContextElement context;
    public int label;
    public StepState delegate;
    public SuspendingSource stateMachine;
    public Object result;
    public final SuspendingSource owner;

    public ContinuationImpl(SuspendingSource completion, ContinuationBase owner) {
        super(owner);
        this.owner = completion;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the sign bit and leaves the lower 31 bits untouched. For example, label 1 becomes
        // Integer.MIN_VALUE | 1.
        this.label |= Integer.MIN_VALUE;
        return this.owner.execute(null, this);
    }
}
