/*
 * Immutable holder pairing a position with an enabled flag and a count, all fixed at construction.
 */
package unnamed;

public final class ItemState {
    public final int position;
    public final boolean enabled;
    public final int count;

    public ItemState(int position, boolean enabled, int count) {
        this.position = position;
        this.enabled = enabled;
        this.count = count;
    }
}
