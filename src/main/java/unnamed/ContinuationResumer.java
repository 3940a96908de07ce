/*
 * Callback that resumes the wrapped continuation with UnitValue.INSTANCE whatever Throwable it
 * receives, and returns that same unit value.
 */
package unnamed;

public final class ContinuationResumer implements OneArgFunction {

    public final TaskContinuation continuation;

    public ContinuationResumer(TaskContinuation taskContinuation) {
        this.continuation = taskContinuation;
    }

    @Override // unnamed.OneArgFunction
    public final Object invoke(Object value) {
        Throwable cause = (Throwable) value;
        UnitValue result = UnitValue.INSTANCE;
        this.continuation.resumeWith(result);
        return result;
    }
}
