/*
 * Read-only iterator with two modes chosen by the constructor. Kind 0 maps each element of a
 * MappedIterable's source through its transform. Kind 1 walks a view tree depth-first and returns
 * each view before its descendants. In kind 1, source is a stack of parent iterators and iterator
 * is the level being read.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

public final class MappingIterator implements Iterator, MarkerInterface {
    public final int kind;
    public final Object source;
    public Iterator iterator;

    public MappingIterator(MappedIterable iterable) {
        this.kind = 0;
        this.source = iterable;
        this.iterator = iterable.source.iterator();
    }

    public MappingIterator(ViewChildIterator iterator) {
        this.kind = 1;
        this.source = new ArrayList();
        this.iterator = iterator;
    }

    @Override
    public final boolean hasNext() {
        return switch (this.kind) {
            case 0 -> this.iterator.hasNext();
            default -> this.iterator.hasNext();
        };
    }

    @Override
    public final Object next() {
        switch (this.kind) {
            case 0:
                return ((MappedIterable) this.source).transform.invoke(this.iterator.next());
            default:
                // depth-first walk over the view tree, keeping parent iterators on a stack
                Object next = this.iterator.next();
                ArrayList stack = (ArrayList) this.source;
                View v = (View) next;
                ViewGroup vg = v instanceof ViewGroup ? (ViewGroup) v : null;
                // Descends only into groups that have children; pushing an empty iterator would
                // make hasNext false while siblings higher up remain.
                ViewChildIterator children = vg != null ? new ViewChildIterator(vg, 2) : null;
                if (children != null && children.hasNext()) {
                    stack.add(this.iterator);
                    this.iterator = children;
                } else {
                    // Pops every exhausted level now so that hasNext sees the next pending
                    // sibling. Example: A holds B and C and is followed by D; returning C empties
                    // A's level and restores the root level, so D comes next.
                    while (!this.iterator.hasNext() && !stack.isEmpty()) {
                        this.iterator = (Iterator) ListAccessKt.last(stack);
                        ListRemovalKt.removeLast(stack);
                    }
                }
                return next;
        }
    }

    @Override
    public final void remove() {
        switch (this.kind) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }
}
