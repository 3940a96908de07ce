/*
 * Runnable that calls update on its owner while holding the owner's lock object. Both kind
 * branches do the same work, kind 0 through runLocked, so update never runs alongside other code
 * synchronized on that lock.
 */
package unnamed;

public final class SynchronizedTask implements Runnable {
    public final int kind;
    public final SyncTarget owner;

    public SynchronizedTask(SyncTarget owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    private final void runLocked() {
        SyncTarget target = this.owner;
        synchronized (target.lock) {
            target.update();
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0:
                runLocked();
                return;
            default:
                SyncTarget target = this.owner;
                synchronized (target.lock) {
                    target.update();
                }
                return;
        }
    }
}
