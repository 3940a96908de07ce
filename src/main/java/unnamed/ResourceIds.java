/*
 * Exposes attributeIds, a constant int array with a single entry.
 */
package unnamed;

public abstract class ResourceIds {
    public static final int[] attributeIds = new int[]{2130969742};
}
