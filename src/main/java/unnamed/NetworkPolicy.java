/*
 * Enumerates network policies with wire numbers 0 to 4 as given in the constant docs. UNRECOGNIZED
 * stands for any other value, and the static block pairs each number with its constant.
 */
package unnamed;

import android.util.SparseArray;

public enum NetworkPolicy {
    /**
     * <code>DEFAULT = 0;</code>
     */
    DEFAULT,
    /**
     * <code>UNMETERED_ONLY = 1;</code>
     */
    UNMETERED_ONLY,
    /**
     * <code>UNMETERED_OR_DAILY = 2;</code>
     */
    UNMETERED_OR_DAILY,
    /**
     * <code>FAST_IF_RADIO_AWAKE = 3;</code>
     */
    FAST_IF_RADIO_AWAKE,
    /**
     * <code>NEVER = 4;</code>
     */
    NEVER,
    UNRECOGNIZED;

    static {
        // UNRECOGNIZED is keyed by -1, outside the range 0 to 4 used by the real policies.
        SparseArray<NetworkPolicy> map = new SparseArray<>();
        map.put(0, DEFAULT);
        map.put(1, UNMETERED_ONLY);
        map.put(2, UNMETERED_OR_DAILY);
        map.put(3, FAST_IF_RADIO_AWAKE);
        map.put(4, NEVER);
        map.put(-1, UNRECOGNIZED);
    }
}
