/*
 * Tests an input for null, using the mode fixed at construction.
 */
package unnamed;

import java.util.Map;

public final class NonNullPredicate implements ValuePredicate {
    public final int kind; // 0 = entry key, other = the string itself

    public NonNullPredicate(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean apply(Object input) {
        switch (kind) {
            case 0:
                // A null input throws NullPointerException here.
                return ((Map.Entry) input).getKey() != null;
            default:
                return ((String) input) != null;
        }
    }
}
