/*
 * Immutable holder of two int values, set once at construction.
 */
package unnamed;

public final class IntPair {

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public final int first;
    public final int second;
}
