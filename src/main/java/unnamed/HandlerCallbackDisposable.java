/*
 * Cancels a task posted to the owner's Handler by removing it from the pending queue; if the task
 * has already run, dispose has no effect.
 */
package unnamed;

public final class HandlerCallbackDisposable implements Disposer {
    public final HandlerHost owner;
    public final PostedTask runnable2;

    public HandlerCallbackDisposable(HandlerHost handler, PostedTask runnable) {
        this.owner = handler;
        this.runnable2 = runnable;
    }

    @Override
    public final void dispose() {
        owner.handler.removeCallbacks(runnable2);
    }
}
