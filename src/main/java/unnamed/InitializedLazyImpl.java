/*
 * Lazy holder whose value is given up front, so getValue just returns it; toString prints "null"
 * for a null value.
 */
package unnamed;

import java.io.Serializable;

public final class InitializedLazyImpl implements Lazy, Serializable {
    public final Object value;

    public InitializedLazyImpl(Object value) {
        this.value = value;
    }

    @Override
    public final Object getValue() {
        return value;
    }

    @Override
    public final String toString() {
        return String.valueOf(value);
    }
}
