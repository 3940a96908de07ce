/*
 * Holds a map of priority configurations, keeping the given map itself rather than a copy.
 */
package unnamed;

import java.util.HashMap;

public final class PriorityConfigHolder {
    public final HashMap priorityConfigs;

    public PriorityConfigHolder(HashMap hashMap) {
        this.priorityConfigs = hashMap;
    }
}
