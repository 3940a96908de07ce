/*
 * Linked map that adds a HashMap from key to node, so findEntry is a single hash lookup. put only
 * appends new keys at the tail, and removeEntry keeps the index in step with the base list.
 */
package unnamed;

import java.util.HashMap;

public final class LinkedLruCache extends LinkedMapBase {
    public final HashMap nodesByKey = new HashMap();

    @Override
    public final Object removeEntry(Object key) {
        Object removed = super.removeEntry(key);
        nodesByKey.remove(key);
        return removed;
    }

    @Override
    public final LinkedEntry findEntry(Object key) {
        return (LinkedEntry) nodesByKey.get(key);
    }

    @Override
    public final Object put(Object key, Object value) {
        LinkedEntry existing = findEntry(key);
        // An existing key keeps its stored value, which is returned; the new value is dropped.
        if (existing != null) {
            return existing.value;
        }
        LinkedEntry linkedEntry = new LinkedEntry(key, value);
        super.size = super.size + 1;
        LinkedEntry last = super.tail;
        if (last == null) {
            super.head = linkedEntry;
            super.tail = linkedEntry;
        } else {
            last.next = linkedEntry;
            linkedEntry.prev = last;
            super.tail = linkedEntry;
        }
        nodesByKey.put(key, linkedEntry);
        return null;
    }
}
