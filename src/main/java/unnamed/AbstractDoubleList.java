/*
 * Random-access typed list base whose subclasses must implement appending double values.
 */
package unnamed;

import java.util.RandomAccess;

public abstract class AbstractDoubleList extends BaseList implements RandomAccess, TypedList {

    public abstract void appendValue(double value);
}
