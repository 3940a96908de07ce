/*
 * Read-only window of length elements starting at offset in a parent RegularSet, without copying.
 * Reads shift the index by offset into the parent, and the internal array bounds are the parent's
 * shifted by offset, so the view shares the parent's backing array. Nested subList calls go
 * straight to the parent with the combined offset, so views never stack on one another.
 */
package unnamed;

import java.util.Iterator;
import java.util.ListIterator;

public final class ImmutableSubList extends RegularSet {
    public final RegularSet parent;
    public final transient int offset;
    public final transient int length;

    public ImmutableSubList(RegularSet parent, int offset, int length) {
        super();
        this.parent = parent;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public final Object get(int index) {
        // The index must lie in [0, length); with offset 3 and length 2, get(1) reads parent index
        // 4.
        Preconditions4.checkElementIndex(index, this.length);
        return this.parent.get(this.offset + index);
    }

    @Override
    public final Iterator iterator() {
        return listIterator(0);
    }

    @Override
    public final ListIterator listIterator() {
        return listIterator(0);
    }

    @Override
    public final int size() {
        return this.length;
    }

    @Override
    public final boolean isPartialView() {
        return true;
    }

    @Override
    public final Object[] internalArray() {
        return this.parent.internalArray();
    }

    @Override
    public final int internalArrayStart() {
        return this.parent.internalArrayStart() + this.offset;
    }

    @Override
    public final int internalArrayEnd() {
        return this.parent.internalArrayStart() + this.offset + this.length;
    }

    @Override
    public final RegularSet subList(int fromIndex, int toIndex) {
        Preconditions4.checkPositionIndexes(fromIndex, toIndex, this.length);
        // Bounds are checked against this view, then shifted; with offset 3, subList(0, 2) asks
        // the parent for 3 to 5.
        return this.parent.subList(fromIndex + this.offset, toIndex + this.offset);
    }

    @Override
    public Object writeReplace() {
        return super.writeReplace();
    }
}
