/*
 * Single-method test that decides whether two ArrayLists count as equivalent.
 */
package unnamed;

import java.util.ArrayList;

public interface ListEquivalence { boolean isEquivalent(ArrayList first, ArrayList second); }
