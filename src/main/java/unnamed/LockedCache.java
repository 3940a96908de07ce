/*
 * Wraps a StateDelegate built from a document reader and exposes its current state. A private lock
 * object, handed out by getLock, is kept beside an entry list, a count and a closed flag.
 */
package unnamed;

import java.util.ArrayList;

public final class LockedCache implements SynchronizedSource {
    public final StateDelegate delegate;
    public boolean closed;
    public final ArrayList entries;
    /**
     * Dedicated monitor object, so callers don't synchronise on the cache itself.
     */
    public final Object lock;
    public int count;

    public LockedCache(DocumentReader documentReader, boolean useGrpc) {
        this.delegate = new StateDelegate(documentReader, useGrpc);
        this.entries = new ArrayList();
        this.lock = new Object();
    }

    @Override public Object getLock() {
        return this.lock;
    }

    @Override public State getState() {
        return this.delegate.state;
    }
}
