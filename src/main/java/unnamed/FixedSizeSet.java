/*
 * Set base whose size comes from the subclass's computeSize; size() is final, so the two cannot
 * disagree.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.Set;

public abstract class FixedSizeSet<T> extends AbstractSet<T> implements Set<T>, MarkerInterface {

    public FixedSizeSet() {
    }

    public abstract int computeSize();

    @Override
    public final int size() {
        return this.computeSize();
    }

    public FixedSizeSet(int i) {
    }
}
