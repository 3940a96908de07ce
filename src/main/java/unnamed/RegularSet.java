/*
 * Base for immutable random-access lists. Its static factories run checkElementsNotNull on the
 * elements and wrap arrays in DefaultDispatcher, using the shared EMPTY instance for zero length.
 * Index-based add and addAll, remove and set throw UnsupportedOperationException, while equals,
 * hashCode, indexOf, lastIndexOf, iteration and copyIntoArray are built on size and get. subList
 * and reverse wrap this list rather than copying it. Serialization goes through writeReplace to a
 * SerializedForm of the elements, and readObject refuses direct deserialization.
 */
package unnamed;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

public abstract class RegularSet extends ImmutableCollection implements List, RandomAccess {
    /**
     * Shared iterator handed out for every empty list, over DefaultDispatcher.EMPTY at position 0.
     */
    public static final IndexedListIterator emptyIterator = new IndexedListIterator(DefaultDispatcher.EMPTY, 0);

    /**
     * A count of zero yields the shared EMPTY; any other count passes elements and count to a new
     * DefaultDispatcher.
     */
    public static DefaultDispatcher fromArray(int count, Object[] elements) {
        return count == 0 ? DefaultDispatcher.EMPTY : new DefaultDispatcher(elements, count);
    }

    public static ImmutableListBuilder builder() {
        return new ImmutableListBuilder(4);
    }

    public static RegularSet copyOf(Collection collection) {
        if (collection instanceof ImmutableCollection) {
            RegularSet list = ((ImmutableCollection) collection).asImmutableList();
            // A list reporting itself as a partial view is flattened into a fresh array-backed
            // list; otherwise the immutable source itself is returned, with no copy.
            if (list.isPartialView()) {
                Object[] elements = list.toArray(ImmutableCollection.EMPTY_ARRAY);
                list = fromArray(elements.length, elements);
            }

            return list;
        } else {
            // Any other source is taken as a toArray snapshot, so later changes to it do not reach
            // the result.
            Object[] elements = collection.toArray();
            ArrayChecks.checkElementsNotNull(elements.length, elements);
            return fromArray(elements.length, elements);
        }
    }

    public static DefaultDispatcher copyOfArray(Object[] elements) {
        Object result;
        if (elements.length == 0) {
            result = DefaultDispatcher.EMPTY;
        } else {
            // Cloned first, so the caller can change its array later without affecting the list.
            Object[] copy = elements.clone();
            ArrayChecks.checkElementsNotNull(copy.length, copy);
            result = fromArray(copy.length, copy);
        }

        return (DefaultDispatcher) result;
    }

    public static DefaultDispatcher of(Long e1, Long e2, Long e3, Long e4, Long e5) {
        Object[] elements = new Object[]{e1, e2, e3, e4, e5};
        ArrayChecks.checkElementsNotNull(elements.length, elements);
        return fromArray(5, elements);
    }

    public static DefaultDispatcher of(Object e1) {
        Object[] elements = new Object[]{e1};
        ArrayChecks.checkElementsNotNull(elements.length, elements);
        return fromArray(1, elements);
    }

    public static DefaultDispatcher of(Object e1, Object e2) {
        Object[] elements = new Object[]{e1, e2};
        ArrayChecks.checkElementsNotNull(elements.length, elements);
        return fromArray(2, elements);
    }

    /**
     * Elements are copied into an array, checked, sorted with the comparator (Arrays.sort on
     * objects is stable, so equal elements keep their order) and then wrapped.
     */
    public static DefaultDispatcher sortedCopyOf(Comparator comparator, List elements) {
        comparator.getClass();
        Collection collection;
        if (elements instanceof Collection) {
            collection = (Collection) elements;
        } else {
            Iterator iterator = elements.iterator();

            collection = new ArrayList();
            MathUtils.addAll(collection, iterator);
        }

        Object[] array = collection.toArray();
        ArrayChecks.checkElementsNotNull(array.length, array);
        Arrays.sort(array, comparator);
        return fromArray(array.length, array);
    }

    /**
     * Direct deserialization is refused; instances are read back only through the SerializedForm
     * that writeReplace produces.
     */
    private void readObject(ObjectInputStream stream) throws InvalidObjectException {
        throw new InvalidObjectException("Use SerializedForm");
    }

    @Override
    public final IndexedListIterator2 listIteratorFromStart() {
        return listIterator(0);
    }

    @Override
    public final IndexedListIterator listIterator(int index) {
        // Every empty list receives the shared emptyIterator, not a new instance.
        Preconditions4.checkPositionIndex(index, this.size());
        return this.isEmpty() ? emptyIterator : new IndexedListIterator(this, index);
    }

    public RegularSet reverse() {
        // Lists of size 0 or 1 are their own reverse.
        return this.size() <= 1 ? this : new ReverseList(this);
    }

    @Override
    public RegularSet subList(int fromIndex, int toIndex) {
        Preconditions4.checkPositionIndexes(fromIndex, toIndex, this.size());
        // Example: with size 5, subList(1, 4) gives length 3 and an ImmutableSubList from 1,
        // subList(0, 5) returns this, and subList(2, 2) returns EMPTY.
        int length = toIndex - fromIndex;
        RegularSet result;
        if (length == this.size()) {
            result = this;
        } else if (length == 0) {
            result = DefaultDispatcher.EMPTY;
        } else {
            result = new ImmutableSubList(this, fromIndex, length);
        }

        return result;
    }

    @Override
    public final void add(int index, Object element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(int index, Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean contains(Object obj) {
        return this.indexOf(obj) >= 0;
    }

    @Override
    public final boolean equals(Object obj) {
        // Random-access lists are compared index by index; other lists by walking both iterators
        // together, and they are equal only if both run out at the same time.
        if (obj != this) {
            if (obj instanceof List) {
                List other = (List) obj;
                int size = this.size();
                if (size == other.size()) {
                    if (other instanceof RandomAccess) {
                        for (int i = 0; i < size; ++i) {
                            if (!Preconditions3.equal(this.get(i), other.get(i))) {
                                return false;
                            }
                        }

                        return true;
                    }

                    Iterator iterator = this.iterator();
                    Iterator otherIterator = other.iterator();

                    // The loop exits false when the other list runs out first or a pair of
                    // elements differs; reaching this list's end returns whether the other is also
                    // exhausted.
                    do {
                        if (!iterator.hasNext()) {
                            return !otherIterator.hasNext();
                        }
                    } while (otherIterator.hasNext() && Preconditions3.equal(iterator.next(), otherIterator.next()));
                }
            }

            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        int size = this.size();
        int hash = 1;

        for (int i = 0; i < size; ++i) {
            // ~~ is a double bitwise NOT that leaves the int unchanged, and overflow wraps. The
            // formula matches java.util.List.hashCode. Example: elements hashing 1 then 2 give
            // 31*1+1 = 32, then 31*32+2 = 994.
            hash = ~~(this.get(i).hashCode() + hash * 31);
        }

        return hash;
    }

    @Override
    public int indexOf(Object obj) {
        // null is never found, so contains(null) is false.
        if (obj == null) {
            return -1;
        } else {
            int size = this.size();

            for (int i = 0; i < size; ++i) {
                if (obj.equals(this.get(i))) {
                    return i;
                }
            }

            return -1;
        }
    }

    @Override
    public Iterator iterator() {
        return this.listIterator(0);
    }

    @Override
    public final RegularSet asImmutableList() {
        return this;
    }

    @Override
    public int lastIndexOf(Object obj) {
        if (obj == null) {
            return -1;
        } else {
            // Scans from the end so the last match is returned.
            for (int i = this.size() - 1; i >= 0; --i) {
                if (obj.equals(this.get(i))) {
                    return i;
                }
            }

            return -1;
        }
    }

    @Override
    public ListIterator listIterator() {
        return this.listIterator(0);
    }

    @Override
    public final Object remove(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Object set(int index, Object element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object writeReplace() {
        // A SerializedForm holding an array of the elements is serialized in place of this object.
        return new SerializedForm(this.toArray(ImmutableCollection.EMPTY_ARRAY));
    }

    @Override
    public int copyIntoArray(int offset, Object[] dst) {
        // dst must have room for size slots from offset. Example: offset 2 with size 3 fills
        // dst[2..4] and returns 5, the next free index.
        int size = this.size();

        for (int i = 0; i < size; ++i) {
            dst[offset + i] = this.get(i);
        }

        return offset + size;
    }
}
