/*
 * Iterates read-only over the items array of a Sized source. The count is fixed at construction,
 * so later size changes aren't seen.
 */
package unnamed;

import java.util.Iterator;

public final class ObjectArrayIterator implements Iterator {
    public final Sized source;
    public int index;
    public final int size;

    public ObjectArrayIterator(Sized source) {
        this.source = source;
        this.index = 0;
        this.size = source.size();
    }

    @Override
    public boolean hasNext() {
        return this.index < this.size;
    }

    @Override
    public Object next() {
        // Past the end it calls ErrorReporter.report() and returns null.
        if (this.index < this.size) {
            int index = this.index;
            this.index++;
            return source.items[index];
        } else {
            ErrorReporter.report();
            return null;
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
