package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class LockFreeQueue {
    /**
     * The field name string must match the declared field exactly, or newUpdater fails.
     */
    public static final AtomicReferenceFieldUpdater<LockFreeQueue, Object> updater = AtomicReferenceFieldUpdater.newUpdater(LockFreeQueue.class, Object.class, "_cur$volatile");

    // looked up by name through the updater above
    private volatile Object _cur$volatile = new LockFreeQueueSegment(8, false);

    public final boolean addTask(Runnable task){
        while (true) {
            LockFreeQueueSegment cur = (LockFreeQueueSegment) updater.get(this);
            switch (cur.addLast(task)) {
                // addLast result 0 means stored, 1 means move to the next segment and retry, and 2
                // means rejected.
                case 0:
                    return true;
                case 1:
                    LockFreeQueueSegment nextSegment = cur.next();
                    // Stop once this thread swings cur, or once another thread has already
                    // replaced it.
                    while (!updater.compareAndSet(this, cur, nextSegment) && updater.get(this) == cur) {
                    }
                    break; // continue to the next iteration of while (true)
                case 2:
                    return false;
                // Any other code retries on the same segment.
                default:
                    break;
            }
        }
    }

    public final void close(){
        while (true) {
            LockFreeQueueSegment cur = (LockFreeQueueSegment) updater.get(this);
            // Done once the current segment is closed. Otherwise advance and retry on the next
            // one.
            if (cur.close()) return;
            LockFreeQueueSegment nextSegment = cur.next();
            while (!updater.compareAndSet(this, cur, nextSegment) && updater.get(this) == cur) {
            }
        }
    }

    /**
     * Counts only the current segment, as a snapshot that may be stale under concurrent use.
     */
    public final int size(){
        LockFreeQueueSegment cur = (LockFreeQueueSegment) updater.get(this);
        long state = LockFreeQueueSegment.stateUpdater.get(cur);
        // tail index minus head index, both packed into the state word
        return 0x3fffffff & (int) ((state & 0xfffffffc0000000L) >> 30) - (int) (0x3fffffffL & state);
    }

    public final Object removeFirst(){
        while (true) {
            LockFreeQueueSegment cur = (LockFreeQueueSegment) updater.get(this);
            Object result = cur.removeFirstOrNull();
            // anything other than the frozen marker is the result
            if (result != LockFreeQueueSegment.REMOVE_FROZEN) {
                return result;
            }
            // result == LockFreeQueueSegment.REMOVE_FROZEN -->> this segment was frozen and should be replaced
            // help other threads to complete transition and re-read _cur
            LockFreeQueueSegment nextSegment = cur.next();
            while (!updater.compareAndSet(this, cur, nextSegment) && updater.get(this) == cur) {
            }
        }
    }
}
