/*
 * Holds a suspended call's saved values and label for ContinuationDispatcher; resuming stores the
 * result, sets the label's top bit and passes this wrapper back to execute.
 */
package unnamed;

public final class ContinuationWrapper extends ContinuationBase {
    public Object first;
    public Object result;
    public int label;
    public final ContinuationDispatcher owner;

    public ContinuationWrapper(ContinuationDispatcher owner2, ContinuationBase prev) {
        super(prev);
        this.owner = owner2;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= 0x80000000;
        return ContinuationDispatcher.execute(this.owner, null, this);
    }
}
