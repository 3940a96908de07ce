/*
 * ArrayDeque base that forces each subclass to define its own add.
 */
package unnamed;

import java.util.ArrayDeque;

public abstract class ObjectDeque extends ArrayDeque {
	@Override
	public abstract boolean add(Object element);
}
