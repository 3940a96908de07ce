/*
 * Arithmetic progression of ints from first toward last by a non-zero step, iterated by
 * IntProgressionIterator. The constructor rejects unusable steps and stores last as computed by
 * Objects2.getProgressionLast. Equality and hashing compare only the bounds.
 */
package unnamed;

public final class IntProgression implements Iterable, KMappedMarker {
    /**
     * 1..0 with step 1 is empty because first exceeds last.
     */
    public static final IntProgression EMPTY = new IntProgression(1, 0, 1);
    public final int first;
    public final int last;
    public final int step;

    public IntProgression(int start, int endInclusive, int step) {
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        }
        if (step == Integer.MIN_VALUE) {
            // Integer.MIN_VALUE has no positive int counterpart, so negating it would overflow.
            throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
        }
        this.first = start;
        this.last = Objects2.getProgressionLast(start, endInclusive, step);
        this.step = step;
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof IntProgression) {
            // Two empty progressions are equal whatever their bounds, and step is never compared.
            if (!isEmpty() || !((IntProgression) other).isEmpty()) {
                if (!(this.first == ((IntProgression) other).first) || !(this.last == ((IntProgression) other).last)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        if (isEmpty()) {
            // All empty progressions share -1, which matches equals treating them as equal.
            return -1;
        }
        return this.first * 31 + this.last;
    }

    public final boolean isEmpty() {
        // With a positive step the progression is empty when first is greater than last; with a
        // negative step it is empty when first is less than last.
        return this.step > 0 ? this.first > this.last : this.first < this.last;
    }

    @Override
    public final IntProgressionIterator iterator() {
        return new IntProgressionIterator(this.first, this.last, this.step);
    }

    @Override
    public final String toString() {
        // The step is not shown.
        return this.first + ".." + this.last;
    }
}
