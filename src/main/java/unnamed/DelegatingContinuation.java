/*
 * Pairs an existing continuation with a separate context: resumption goes straight to the
 * delegate, while getContext reports the stored context.
 */
package unnamed;

public final class DelegatingContinuation implements Continuation2, ok0 {
    public final Continuation2 delegate;
    public final dk0 context;

    public DelegatingContinuation(Continuation2 continuation,dk0 coroutineContext)
    {
        this.delegate=continuation;
        this.context=coroutineContext;
    }

    @Override
    public final ok0 getCallerFrame() {
        Continuation2 continuation = this.delegate;
        // The delegate serves as caller frame only when it is itself an ok0; otherwise null is
        // returned.
        return continuation instanceof ok0 ? (ok0)continuation : null;
    }

    @Override
    public final dk0 getContext() {
        return this.context;
    }

    @Override
    public final void resumeWith(Object object) {
        this.delegate.resumeWith(object);
    }
}
