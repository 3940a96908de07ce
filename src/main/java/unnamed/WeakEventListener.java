/*
 * Stands in a registry for an event listener that it holds only weakly, and forwards each set of
 * changes to the listener while it is alive. Once the listener is collected, the next process call
 * removes this entry from the registry under the registry's lock and releases the entry's observed
 * ids. It launches a registry task when the release returns true. The listener's keys go to the
 * superclass at construction.
 */
package unnamed;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public final class WeakEventListener extends KeyedSetHandler
{
    public final ObserverRegistry registry;
    public final WeakReference listenerRef;
    
    public WeakEventListener(final ObserverRegistry registry, final TrackedSetHandler eventListener) {
        super(eventListener.keys);
        this.registry = registry;
        this.listenerRef = new WeakReference<>(eventListener);
    }
    
    @Override
    public void process(final Set set) {
        final KeyedSetHandler dispatcher = (KeyedSetHandler) this.listenerRef.get();
        if (dispatcher == null) {
            // The listener was collected: drop its entry from the registry
            final ObserverRegistry registry = this.registry;
            final ReentrantLock lock = registry.lock;
            lock.lock();
            ObserverEntry entry;
            try {
                // Only the map removal runs under the lock; the id release and the task launch
                // happen after unlocking.
                entry = (ObserverEntry) registry.observers.remove(this);
            } finally {
                lock.unlock();
            }
            // If the entry is already gone from the registry, nothing is released.
            if (entry != null) {
                final ObservedIdTracker tracker = registry.tracker;
                final int[] ids = entry.ids;
                if (((IdCounter) tracker.counter).release(ids)) {
                    TaskLauncher.launch(new RegistryTask(registry, null, 1));
                }
            }
            return;
        }
        dispatcher.process(set);
    }
}
