/*
 * Value entry that pairs a Map with a child node. Equality and the hash both combine the two,
 * while comparison ranks every pair of such entries as equal.
 */
package unnamed;

import java.util.Map;

public final class MapValueEntry extends ValueEntry {

    public final Map value;

    public MapValueEntry(Map value, ChildNodes childNode) {
        super(childNode);
        this.value = value;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof MapValueEntry)) {
            return false;
        }
        MapValueEntry valueEntry = (MapValueEntry) obj;
        return this.value.equals(valueEntry.value) && this.childNode.equals(valueEntry.childNode);
    }

    @Override
    public final Object getValue() {
        return this.value;
    }

    @Override
    public final int hashCode() {
        return this.childNode.hashCode() + this.value.hashCode();
    }

    @Override
    public final int compareValue(ValueEntry valueEntry) {
        // The cast still throws for a different entry type, even though the result is always 0.
        MapValueEntry other = (MapValueEntry) valueEntry;
        return 0;
    }

    @Override
    public final ChildNodes copyWith(ChildNodes mapNode) {
        // The node must pass the nodeOf check; the new entry shares the same Map reference.
        Assertions.check(AbstractMapBase.nodeOf(mapNode));
        return new MapValueEntry(this.value, mapNode);
    }

    @Override
    public final String describe(int i) {
        StringBuilder sb = new StringBuilder();
        sb.append(describePrefix(i));
        sb.append("deferredValue:");
        sb.append(this.value);
        return sb.toString();
    }

    @Override
    public final int getKind() {
        return 1;
    }
}
