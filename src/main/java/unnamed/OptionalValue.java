/*
 * Serializable holder whose subclasses report a value and whether it is present.
 */
package unnamed;

import java.io.Serializable;

/**
 * Optional value holder.
 */
public abstract class OptionalValue implements Serializable {

    public abstract Object getValue();
    public abstract boolean isPresent();

}
