/*
 * Supplies a fresh ArrayList on each call, so callers never share one list.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;

public final class ArrayListSupplier implements ObjectSupplier, Serializable {
    public final int initialCapacity;

    public ArrayListSupplier() {
        // The check runs on the constant 2 before that value is stored as the capacity.
        ValueChecks.check(2, "expectedValuesPerKey");
        this.initialCapacity = 2;
    }

    @Override
    public Object get() {
        return new ArrayList(initialCapacity);
    }
}
