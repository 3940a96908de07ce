/*
 * Static factory that returns a new Set of int arrays from CollectionUtils.newSet.
 */
package unnamed;

import java.util.Set;

public abstract class IntArraySetFactory {
  public static Set<int[]> newIntArraySet() {
    return CollectionUtils.newSet();
  }
}
