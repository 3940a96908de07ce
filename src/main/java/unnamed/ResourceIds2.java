/*
 * Holds two fixed integer arrays, filled once in the static initializer.
 */
package unnamed;

public abstract class ResourceIds2 {
    public static final int[] ATTRS_DEFAULT;
    public static final int[] ATTRS_EXTRA;

    static {

        ATTRS_DEFAULT = new int[]{2130969268, 2130969713};
        ATTRS_EXTRA = new int[]{16842931, 2130969280, 2130969281, 2130969282, 2130969334, 2130969345, 2130969346};
    }
}
