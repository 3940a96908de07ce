/*
 * Keeps a list of listeners and a map from each listener to its registration entry, and runs a
 * callback after any removal.
 */
package unnamed;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ListenerRegistry {
    public final Runnable callback;
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    public final HashMap requests = new HashMap();

    public ListenerRegistry(Runnable runnable) {
        this.callback = runnable;
    }

    /**
     * Drops the listener, unregisters its entry's key from the target, then nulls that key; the
     * callback runs even when the listener was never present.
     */
    public final void removeListener(Listener listener) {
        this.listeners.remove(listener);
        ListenerEntry listenerEntry = (ListenerEntry) this.requests.remove(listener);
        if (listenerEntry != null) {
            listenerEntry.target.unregister(listenerEntry.key);
            listenerEntry.key = null;
        }
        this.callback.run();
    }
}
