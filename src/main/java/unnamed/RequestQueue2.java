/*
 * Holds state only and has no behavior of its own; the closed flag starts false.
 */
package unnamed;

import java.util.ArrayList;

public final class RequestQueue2 {
    /**
     * Static, so it holds one slot per thread, shared by every instance.
     */
    public static final ThreadLocal CURRENT = new ThreadLocal();
    public final ArrayMap lock = new ArrayMap(0);
    public final ArrayList pendingFences = new ArrayList();
    public final ChoreographerHolder handler = new ChoreographerHolder(this, 2);
    public FrameScheduler listener;
    public boolean closed = false;
}
