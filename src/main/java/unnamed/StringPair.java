/*
 * Holds both values of a PairSource as Strings; a value that isn't a String throws
 * ClassCastException.
 */
package unnamed;

public final class StringPair {
    public final String first;
    public final String second;

    public StringPair(PairSource pair) {
        this.first = (String)pair.first;
        this.second = (String)pair.second;
    }
}
