/*
 * Iterable over a source provider and a transform function, where a mode fixed at construction
 * picks the iterator class.
 */
package unnamed;

import java.util.Iterator;

public final class MappedIterable implements IterableProvider {
    public final int mode;

    public final IterableProvider source;

    public final UnaryFunction transform;

    public MappedIterable(IterableProvider source, UnaryFunction transform, int mode) {
        this.mode = mode;
        this.source = source;
        this.transform = transform;
    }

    @Override
    public Iterator iterator() {
        // Mode 0 gives a SequenceIterator and any other value a MappingIterator; both receive this
        // object, so they can reach the source and the transform.
        switch (mode) {
            case 0:
                return new SequenceIterator(this);
            default:
                return new MappingIterator(this);
        }
    }
}
