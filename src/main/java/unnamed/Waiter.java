/*
 * Linked node holding a thread and a next node. The no-argument constructor stores the current
 * thread through UpdateTarget.updater.
 */
package unnamed;

public final class Waiter {
    public static final Waiter SENTINEL = new Waiter(0);
    public volatile Waiter next;
    public volatile Thread thread;

    public Waiter() {
        UpdateTarget.updater.set(this, Thread.currentThread());
    }

    public Waiter(int i) {
    }
}
