/*
 * Coroutine continuation that saves a coroutine context, and the thread-context value it replaced,
 * in a ThreadLocal. afterResume restores that thread state, then resumes the wrapped continuation
 * under the continuation's own context. clearThreadLocal tells the resume path whether the saved
 * value was already consumed, so that the restore can be skipped.
 */
package unnamed;

public final class UndispatchedCoroutine extends CoroutineContinuation {

    public final ThreadLocal threadLocal;
    private volatile boolean threadLocalIsSet;

    public UndispatchedCoroutine(Continuation2 continuation, CoroutineContext coroutineContext) {
        // ThreadLocalKey is added to the context only when it is not already present.
        super(continuation, coroutineContext.get(ThreadLocalKey.INSTANCE) != null ? coroutineContext : coroutineContext.plus(ThreadLocalKey.INSTANCE));
        this.threadLocal = new ThreadLocal();
        // When a CoroutineDispatcher intercepts the continuation, nothing is saved, so afterResume
        // skips its first restore.
        if (continuation.getContext().get(InterceptorKey.KEY) instanceof CoroutineDispatcher) {
            return;
        }

        // Updating and then immediately restoring captures the previous thread-context value
        // without leaving the thread changed.
        final Object oldValue = ThreadContextKt.updateThreadContext(coroutineContext, null);
        ThreadContextKt.restoreThreadContext(coroutineContext, oldValue);
        setThreadLocal(coroutineContext, oldValue);
    }

    public final boolean clearThreadLocal() {
        // Returns false only when a value was set and this thread's slot is already empty; the
        // slot is removed either way.
        boolean alreadyCleared = this.threadLocalIsSet && this.threadLocal.get() == null;
        this.threadLocal.remove();
        return !alreadyCleared;
    }

    public final void setThreadLocal(CoroutineContext context, Object oldValue) {
        this.threadLocalIsSet = true;
        this.threadLocal.set(new ThreadLocalValue(context, oldValue));
    }

    @Override
    public final void afterResume(Object obj) {
        Object objG0;
        UndispatchedCoroutine scoped;

        if (this.threadLocalIsSet) {
            ThreadLocalValue threadLocalValue = (ThreadLocalValue) this.threadLocal.get();
            if (threadLocalValue != null) {
                ThreadContextKt.restoreThreadContext((CoroutineContext) threadLocalValue.first, threadLocalValue.second);
            }
            this.threadLocal.remove();
        }

        objG0 = CompletionStates.recoverResult(obj);

        Continuation2 continuation2 = this.continuation;
        CoroutineContext context = continuation2.getContext();
        Object object = ThreadContextKt.updateThreadContext(context, null);
        // NO_THREAD_ELEMENTS means the context changed nothing on this thread, so no scoped
        // coroutine is looked up.
        if (object != ThreadContextKt.NO_THREAD_ELEMENTS) {
            scoped = ParcelWriter.updateUndispatchedCompletion(continuation2, context, object);
        } else {
            scoped = null;
        }

        try {
            this.continuation.resumeWith(objG0);
        } catch (Throwable th) {
            // The failing path and the normal path both restore the context, except when the
            // scoped coroutine reports that its slot was already cleared.
            if (scoped != null) {
                if (scoped.clearThreadLocal()) {
                    ThreadContextKt.restoreThreadContext(context, object);
                }
            } else {
                ThreadContextKt.restoreThreadContext(context, object);
            }
            throw th;
        }
        if (scoped != null) {
            if (scoped.clearThreadLocal()) {
                ThreadContextKt.restoreThreadContext(context, object);
            }
        } else {
            ThreadContextKt.restoreThreadContext(context, object);
        }
    }
}
