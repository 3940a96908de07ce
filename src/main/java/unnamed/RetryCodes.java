/*
 * Holds a fixed set of two integer codes and nothing else.
 */
package unnamed;

import java.util.Set;

public abstract class RetryCodes {

    public static final Set codes = SetUtils.setOf(new Integer[]{7, 20});
}
