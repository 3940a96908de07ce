/*
 * One iterator class serves three views of a map-backed multimap, and kind picks the behaviour of
 * every method. Kind 0 walks map entries and wraps each through the AsMapView owner. Kind 1 yields
 * keys from a MapKeySet's entry iterator. Kind 2 walks one key's value collection. For kinds 0 and
 * 1, lastValue holds the collection or entry last returned, so remove can clear it and lower the
 * shared totalSize. For kind 2 it holds the collection seen at creation, for comodification
 * checks.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class EntryIterator implements Iterator {
    public final Iterator delegate;
    public Object lastValue;
    public final int kind;
    public final Object owner;

    /**
     * Refreshes the owner, then throws through LogUtil when its values collection is no longer the
     * instance this iterator began on.
     */
    public void checkForComodification() {
        final MapBasedMultimap owner = (MapBasedMultimap) this.owner;
        owner.refresh();
        if (owner.values != lastValue) {
            LogUtil.throwConcurrentModification();
        }
    }

    @Override
    public final boolean hasNext() {
        switch (kind) {
            case 0:
                return delegate.hasNext();
            case 1:
                return delegate.hasNext();
            default:
                checkForComodification();
                return delegate.hasNext();
        }
    }

    @Override
    public final Object next() {
        Object result;
        switch (kind) {
            case 0:
                Map.Entry entry = (Map.Entry) delegate.next();
                // Kept so that remove can clear this key's values after the entry is gone from the
                // map.
                lastValue = (Collection) entry.getValue();
                result = ((AsMapView) owner).wrapEntry(entry);
                break;
            case 1:
                entry = (Map.Entry) delegate.next();
                lastValue = entry;
                result = entry.getKey();
                break;
            default:
                checkForComodification();
                result = delegate.next();
                break;
        }
        return result;
    }

    @Override
    public final void remove() {
        int newSize;

        switch (kind) {
            case 0:
                // remove needs a next() before it: lastValue is set to null after each removal, so
                // a second remove in a row fails this check.
                Preconditions4.checkState(((Collection) lastValue) != null, "no calls to next() since the last call to remove()");
                delegate.remove();
                final ListMultimap multimap = ((AsMapView) owner).multimap;
                // The size is read before clear, so a key holding 3 values lowers totalSize by
                // exactly 3.
                newSize = ((Collection) lastValue).size();
                multimap.totalSize -= newSize;
                ((Collection) lastValue).clear();
                lastValue = null;
                break;
            case 1:
                Preconditions4.checkState(((Map.Entry) lastValue) != null, "no calls to next() since the last call to remove()");
                Collection values = (Collection) ((Map.Entry) lastValue).getValue();
                delegate.remove();
                ((MapKeySet) owner).owner.totalSize -= values.size();
                values.clear();
                lastValue = null;
                break;
            default:
                // Removes one value, lowers totalSize by one, and lets the owner drop the key
                // through removeIfEmpty if that was its last value.
                delegate.remove();
                final MapBasedMultimap map = (MapBasedMultimap) owner;
                map.multimap.totalSize--;
                map.removeIfEmpty();
                break;
        }
    }

    public EntryIterator(MapBasedMultimap owner) {
        kind = 2;
        this.owner = owner;
        lastValue = owner.values;
        // A List of values gets a listIterator, any other collection a plain iterator.
        delegate = (lastValue instanceof List) ? ((List)lastValue).listIterator() : ((Collection) lastValue).iterator();
    }
    // kind 0 - map entry iterator
    public EntryIterator(AsMapView owner) {
        kind = 0;
        this.owner = owner;
        delegate = owner.map.entrySet().iterator();
    }
    // kind 1 - key iterator
    public EntryIterator(MapKeySet owner, Iterator iterator) {
        kind = 1;
        delegate = iterator;
        this.owner = owner;
    }
    // kind 2
    public EntryIterator(MapBasedMultimap owner, ListIterator listIterator) {
        kind = 2;
        this.owner = owner;
        lastValue = owner.values;
        delegate = listIterator;
    }
}
