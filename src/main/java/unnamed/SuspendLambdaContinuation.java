/*
 * A continuation whose invokeSuspend checks the incoming result through ResultChecks and then
 * returns it unchanged.
 */
package unnamed;

public final class SuspendLambdaContinuation extends SuspendContinuationBase {

    public SuspendLambdaContinuation(Continuation2 completion, ExecutionContext context) {
        super(completion, context);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultChecks.checkResult(result);
        return result;
    }
}
