/*
 * Immutable record of one change: a type code, source and target maps, and the old and new Node
 * values.
 */
package unnamed;

public final class ChangeEvent {
    public final int changeType;
    public final PersistentSortedMap source;
    public final Node newValue;
    public final Node oldValue;
    public final PersistentSortedMap target;

    public ChangeEvent(int changeType, PersistentSortedMap source, Node oldValue, Node newValue,
            PersistentSortedMap target) {
        this.changeType = changeType;
        this.source = source;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.target = target;
    }

    @Override
    public final String toString() {
        // Only the type name and the old value are printed; source, target and new value do not
        // appear.
        return "Change: " + HashHelper.typeName(this.changeType) + " " + this.oldValue;
    }
}
