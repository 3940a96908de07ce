/*
 * Adapts a Resumable to a scoped coroutine. State passed to handleResume is converted with
 * StateConverter.toResult and handed straight to the continuation. handleCompletion resumes it
 * through AnimatorEndListener.intercept and ResumeHelper.resumeCancellable instead.
 */
package unnamed;

public class CoroutineContinuation extends BaseCoroutine implements CallerFrame {
    public final Resumable continuation;

    public CoroutineContinuation(Resumable continuation, RunContext context) {
        super(context, true);
        this.continuation = continuation;
    }

    @Override
    public final boolean isScoped() {
        return true;
    }

    @Override
    public final CallerFrame getCallerFrame() {
        Resumable continuation = this.continuation;
        // Only a continuation that is itself a CallerFrame is exposed; otherwise the caller chain
        // ends with null.
        if (continuation instanceof CallerFrame) {
            return (CallerFrame) continuation;
        }
        return null;
    }

    @Override
    public void handleResume(Object state) {
        this.continuation.resumeWith(StateConverter.toResult(state));
    }

    @Override
    public void handleCompletion(Object state) {
        ResumeHelper.resumeCancellable(AnimatorEndListener.intercept(this.continuation), StateConverter.toResult(state));
    }
}
