/*
 * Walks a RegularSet by index as a read-only ListIterator. The cursor sits between elements: next
 * reads at index and then advances, previous steps back and then reads, so forward and backward
 * moves return the same element in turn. The size is captured once at construction, so hasNext
 * compares against that count, not the live list.
 */
package unnamed;

import java.util.ListIterator;

public final class IndexedListIterator extends SizedIteratorBase implements ListIterator {

    public final int size;
    public int index;
    public final RegularSet list;

    public IndexedListIterator(RegularSet list, int start) {
        super(1);
        final int n = list.size();
        // The start position is validated against the size before being stored, so a cursor can
        // begin at any boundary between elements.
        Preconditions4.checkPositionIndex(start, n);
        size = n;
        this.index = start;
        this.list = list;
    }

    public final Object getElement(int i) {
        return this.list.get(i);
    }

    @Override
    public final boolean hasNext() {
        // Example: with size 3 and start 3, hasNext is false and previous returns element 2,
        // leaving index at 2.
        return this.index < this.size;
    }

    @Override
    public final boolean hasPrevious() {
        return this.index > 0;
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            // The failure is delegated to ErrorReporter2; null is returned only if that call comes
            // back.
            ErrorReporter2.noSuchElement();
            return null;
        } else {
            Object element = getElement(this.index);
            this.index++;
            return element;
        }
    }

    @Override
    public final int nextIndex() {
        return this.index;
    }

    @Override
    public final Object previous() {
        if (!hasPrevious()) {
            ErrorReporter2.noSuchElement();
            return null;
        }
        this.index--;
        return getElement(this.index);
    }

    @Override
    public final int previousIndex() {
        // Returns -1 at the start of the list, as ListIterator requires.
        return this.index - 1;
    }

    @Override
    public final void add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void set(Object obj) {
        throw new UnsupportedOperationException();
    }
}
