/*
 * Pairs a fixed key array with an abstract handler for a raw Set.
 */
package unnamed;

import java.util.Set;

public abstract class KeyedSetHandler {

    public final String[] keys;

    public KeyedSetHandler(String[] keys) {
        this.keys = keys;
    }

    public abstract void process(Set v);
}
