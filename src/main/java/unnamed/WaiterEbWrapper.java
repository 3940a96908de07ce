/*
 * Holds one Waiter and shows it as WaiterEB(...) in its string form.
 */
package unnamed;

public final class WaiterEbWrapper {
    public final Waiter waiter;

    public WaiterEbWrapper(Waiter waiter) {
        this.waiter = waiter;
    }

    public final String toString() {
        return "WaiterEB(" + this.waiter + ")";
    }
}
