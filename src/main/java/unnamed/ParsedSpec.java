/*
 * Immutable record of a spec's start, end, names and children. It is copied from a MutableSpec, or
 * built from names and children alone with start and end set to 0. The arrays are shared with the
 * source, not copied.
 */
package unnamed;

public final class ParsedSpec {
    public final int start;
    public final int end;
    public final String[] names;
    public final SpecEntry[] children;

    public ParsedSpec(MutableSpec spec) {
        this.start = spec.start;
        this.end = spec.end;
        names = spec.names;
        children = spec.children;
    }

    public ParsedSpec(String[] names, SpecEntry[] children) {
        this.start = 0;
        this.end = 0;
        this.names = names;
        this.children = children;
    }
}
