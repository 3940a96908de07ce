/*
 * Marks SynchronizedList as RandomAccess, passing all four constructor arguments unchanged to the
 * parent and adding no behaviour of its own.
 */
package unnamed;

import java.util.List;
import java.util.RandomAccess;

public final class SynchronizedRandomAccessList extends SynchronizedList implements RandomAccess {
    public SynchronizedRandomAccessList(
            ListOwner superQueue,
            Object list,
            List delegate,
            SynchronizedList cause) {
        super(superQueue, list, delegate, cause);
    }
}
