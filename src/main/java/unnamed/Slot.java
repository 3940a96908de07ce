/*
 * Immutable pair of a SlotSource and a count; DEFAULT is one shared Counter built with 3.
 */
package unnamed;

public final class Slot {

    public final SlotSource source;
    public final int count;

    public static final Counter DEFAULT = new Counter(3);

    public Slot(SlotSource source, int count) {
        this.source = source;
        this.count = count;
    }
}
