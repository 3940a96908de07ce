/*
 * Base class holding an entry array, an enabled flag and an int of flags; enabled is forced false
 * whenever entries is null. createDefault returns a new Owner with enabled true and flags 0.
 */
package unnamed;

public abstract class OptionsBase {
    public final Step[] entries;
    public final boolean enabled;
    public final int flags;

    public OptionsBase(Step[] entries, boolean enabled, int flags) {
        this.entries = entries;
        this.enabled = entries != null && enabled;
        this.flags = flags;
    }

    public static Owner createDefault() {
        final Owner op = new Owner();
        op.enabled = true;
        op.flags = 0;
        return op;
    }

}
