/*
 * Maps Priority constants to integer codes both ways: DEFAULT is 0, VERY_LOW is 1 and HIGHEST is
 * 2. The reverse SparseArray is filled from the forward map, so the two stay in step. A lookup
 * with no entry logs an error and falls back to 0 or null.
 */
package unnamed;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Set;

public abstract class PriorityMapping {
    public static final SparseArray valueToPriority;
    public static final HashMap priorityToValue = new HashMap();

    static {
        SparseArray sparseArray = new SparseArray();
        valueToPriority = sparseArray;
        priorityToValue.put(Priority.DEFAULT, 0);
        priorityToValue.put(Priority.VERY_LOW, 1);
        priorityToValue.put(Priority.HIGHEST, 2);
        for (Priority priority : (Set<Priority>) priorityToValue.keySet()) {
            sparseArray.append(((Integer) priorityToValue.get(priority)).intValue(), priority);
        }
    }

    public static int toValue(Priority priority) {
        Integer num = (Integer) priorityToValue.get(priority);
        if (num == null) {
            ErrorReporter2.reportMissing(priority, "PriorityMapping is missing known Priority value ");
            return 0;
        }
        return num.intValue();
    }

    public static Priority fromValue(int i) {
        Priority priority = (Priority) valueToPriority.get(i);
        if (priority == null) {
            // For example, fromValue(5) finds no entry, logs the unknown value and returns null.
            Log2.rootTree.e(StringUtils.concat(i, "Unknown Priority for value "));
            return null;
        }
        return priority;
    }
}
