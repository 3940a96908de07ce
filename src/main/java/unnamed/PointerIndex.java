package unnamed;

/**
 * Immutable wrapper for an int index; the value is not range-checked.
 */
public final class PointerIndex {
    /** The index value */
    public final int index;

    /**
     * Constructs a PointerIndex instance.
     *
     * @param index The index value.
     */
    public PointerIndex(int index) {
        this.index = index;
    }
}
