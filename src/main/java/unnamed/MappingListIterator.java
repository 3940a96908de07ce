/*
 * Wraps a ListIterator so the elements it returns pass through the mapping function of the list
 * they came from, giving a read-only transformed view. kind selects how source is cast: 0 for
 * MappedRandomAccessList, any other value for MappedSequentialList.
 */
package unnamed;

import java.util.AbstractList;
import java.util.ListIterator;

public final class MappingListIterator extends MappingIterator implements ListIterator {
    public final int kind;
    public final AbstractList source;

    public MappingListIterator(AbstractList list, ListIterator listIterator, int kind) {
        super(listIterator);
        this.kind = kind;
        this.source = list;
    }

    @Override // unnamed.MappingIterator
    public final Object map(Object obj) {
        // source must match kind, or the cast throws ClassCastException.
        switch (kind) {
            case 0:
                return ((MappedRandomAccessList) source).function.apply(obj);
            default:
                return ((MappedSequentialList) source).function.apply(obj);
        }
    }

    @Override // java.util.ListIterator
    public final void add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.ListIterator
    public final boolean hasPrevious() {
        return ((ListIterator) this.delegate).hasPrevious();
    }

    @Override // java.util.ListIterator
    public final int nextIndex() {
        return ((ListIterator) this.delegate).nextIndex();
    }

    @Override // java.util.ListIterator
    public final Object previous() {
        return map(((ListIterator) this.delegate).previous());
    }

    @Override // java.util.ListIterator
    public final int previousIndex() {
        return ((ListIterator) this.delegate).previousIndex();
    }

    @Override // java.util.ListIterator
    public final void set(Object obj) {
        throw new UnsupportedOperationException();
    }
}
