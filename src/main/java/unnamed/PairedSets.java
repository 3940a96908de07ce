/*
 * Groups two initially empty hash sets with their SetOwner; the set references are fixed, but the
 * sets stay mutable.
 */
package unnamed;

import java.util.HashSet;

public final class PairedSets {
    public final HashSet first;
    public final HashSet second;
    public final SetOwner owner;

    public PairedSets(SetOwner owner) {
        this.first = new HashSet<>();
        this.second = new HashSet<>();
        this.owner = owner;
    }
}
