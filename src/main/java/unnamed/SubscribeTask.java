/*
 * Callable that records a user overwrite at a path in a SyncEngine and returns what applyOperation
 * returns. It optionally persists the write, appends it to the pending-writes log and folds it
 * into the merged view. Only then does it apply an OverwriteOperation with USER origin.
 */
package unnamed;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public final class SubscribeTask implements Callable {
    public final PathKey observer;
    public final SyncEngine owner;
    public final boolean replay;
    public final long timestamp;
    public final ChildNodes source;
    public final ChildNodes subject;

    public SubscribeTask(SyncEngine onSubscribe, boolean cacheState, PathKey outputTo, ChildNodes key, long remaining, ChildNodes cl) {
        this.owner = onSubscribe;
        this.replay = cacheState;
        this.observer = outputTo;
        this.source = key;
        this.timestamp = remaining;
        this.subject = cl;
    }

    @Override
    public final Object call() {
        Object callback;
        // The write is persisted only when replay is true. The in-memory log below is updated
        // either way.
        if (this.replay) {
            this.owner.persistence.saveUserOverwrite(this.timestamp, this.source, this.observer);
        }
        FrameScheduler state = this.owner.pendingWrites;
        Long timestamp = this.timestamp;
        state.getClass();
        // Write ids must strictly increase. For example, with lastId 5, a timestamp of 5 or lower
        // fails the check before anything is queued.
        Assertions.check(timestamp > (Long) state.lastId);
        ArrayList<WriteRecord> queue = (ArrayList<WriteRecord>) state.records;
        ChildNodes clear = this.subject;
        PathKey handle = this.observer;
        queue.add(new WriteRecord(timestamp, clear, handle));
        // The log, the merged snapshot and lastId are updated together in this order, which keeps
        // the three consistent for the next write's check.
        state.merged = ((MergedWrite) state.merged).withWrite(handle, clear);
        state.lastId = timestamp;
        callback = SyncEngine.applyOperation(this.owner, new OverwriteOperation(OperationOrigin.USER, this.observer, this.subject));
        return callback;
    }
}
