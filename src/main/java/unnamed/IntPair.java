package unnamed;

/**
 * Immutable pair of two ints.
 */
public final class IntPair {

    public IntPair(int n, int n2) {
        this.first = n;
        this.second = n2;
    }

    public final int first;
    public final int second;
}
