package cz.renrotix.securitycamera.monitor;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import unnamed.ChildEventListener;
import unnamed.Checks;
import unnamed.DataReference;
import unnamed.DataSnapshot;
import unnamed.DatabaseError;
import unnamed.ErrorLog;
import unnamed.ListLoaderTask;
import unnamed.ListenerKey;
import unnamed.ListenerRegistry;
import unnamed.Log2;
import unnamed.QuerySpec;

/**
 * LiveData over a database query. Child events are batched, and the listener is detached only
 * after staying inactive for 2 s, so brief lifecycle flips keep the subscription.
 */
public class AlertsQueryLiveData extends androidx.lifecycle.c {

    private boolean removeQueryPending;
    private final Handler handler;
    private final DataReference query;
    private final ChildEventListener listener;
    private final String id;
    private ChildEventListener queryRegistration;
    private SnapshotChanges queryRtdbSnapshots;
    private final Runnable removeQuery;
    private final Runnable setData;

    public AlertsQueryLiveData(DataReference query, String id) {
        removeQueryPending = false;
        handler = new Handler();
        listener = new AlertsQueryListener();
        queryRtdbSnapshots = new SnapshotChanges();
        removeQuery = this::runRemoveQuery;
        setData = this::publishSnapshots;
        this.query = query;
        this.id = id;
    }

    private void runRemoveQuery() {
        if (queryRegistration != null) {
            detachQuery();
        }
        removeQueryPending = false;
    }

    /**
     * Publish the accumulated batch and start a fresh one, so observers never see a batch that is
     * still being added to.
     */
    private void publishSnapshots() {
        setValue(queryRtdbSnapshots);
        queryRtdbSnapshots = new SnapshotChanges();
    }

    /**
     * Unregisters the listener from the shared registry and schedules the loader task with mode 0
     * to drop the remote listen. A no-op when nothing is attached.
     */
    public void detachQuery() {
        if (this.queryRegistration != null) {
            Log2.logger.d("+++ removing %s query listener now", id);
            DataReference query = this.query;
            ChildEventListener queryRegistration = this.queryRegistration;
            if (queryRegistration != null) {
                ListenerKey key = new ListenerKey(query.repo, queryRegistration, new QuerySpec(query.path, query.params));
                ListenerRegistry registry = ListenerRegistry.INSTANCE;
                synchronized (registry.listeners) {
                    List list = (List) registry.listeners.get(key);
                    if (list != null && !list.isEmpty()) {
                        if (key.spec.c()) {
                            // remove one registration per distinct spec
                            HashSet set = new HashSet<>();
                            // Iterates from the end so removals during the loop don't shift
                            // entries not yet visited.
                            for (int i = list.size() - 1; i >= 0; i--) {
                                ListenerKey other = (ListenerKey) list.get(i);
                                if (!set.contains(other.getSpec())) {
                                    set.add(other.getSpec());
                                    other.remove();
                                }
                            }
                        } else {
                            ((ListenerKey) list.get(0)).remove();
                        }
                    }
                }
                query.repo.schedule(new ListLoaderTask(query, key, 0));
                // Clearing the registration lets onActive attach again later.
                this.queryRegistration = null;
                return;
            }
            ErrorLog.report("listener must not be null");
        }
    }

    public String getId() {
        return id;
    }

    @Override
    public void onActive() {
        // Becoming active within the 2 s grace period cancels the pending detach, so the existing
        // listener is reused.
        if (removeQueryPending) {
            handler.removeCallbacks(removeQuery);
        } else if (queryRegistration == null) {
            DataReference query = this.query;
            ChildEventListener listener = this.listener;
            ListenerKey key = new ListenerKey(query.repo, listener, new QuerySpec(query.path, query.params));
            ListenerRegistry registry = ListenerRegistry.INSTANCE;
            synchronized (registry.listeners) {
                List list = (List) registry.listeners.get(key);
                if (list == null) {
                    list = new ArrayList<>();
                    registry.listeners.put(key, list);
                }
                list.add(key);
                // For non-default specs the key is indexed a second time under the path's default
                // spec, and the removal branch in detachQuery relies on this.
                if (!key.spec.c()) {
                    // also register under the default spec of the same path
                    ListenerKey defaultKey = key.withSpec(QuerySpec.a(key.spec.a));
                    List defaultList = (List) registry.listeners.get(defaultKey);
                    if (defaultList == null) {
                        defaultList = new ArrayList<>();
                        registry.listeners.put(defaultKey, defaultList);
                    }
                    defaultList.add(key);
                }
                key.registered = true;
                // A key must be fresh: not removed and not owned by another registry.
                Checks.check(!key.removed.get());
                Checks.check(key.registry == null);
                key.registry = registry;
            }
            // Mode 1 asks the repo to start listening. The mode values must match those in
            // detachQuery.
            query.repo.schedule(new ListLoaderTask(query, key, 1));
            queryRegistration = listener;
            Log2.logger.d("+++ onActive %1$s, attached query listener %2$s", id, this.query.toString());
        }
        removeQueryPending = false;
    }

    @Override
    public void onInactive() {
        // detach with delay of 2s
        if (queryRegistration == null) {
            return;
        }
        Log2.logger.d("+++ onInactive %s, removing query listener after 2s", id);
        // The removal is deferred; onActive cancels it if the data becomes active again in time.
        handler.postDelayed(removeQuery, 2000);
        removeQueryPending = true;
    }

    public class AlertsQueryListener implements ChildEventListener {

        private AlertsQueryListener() {}

        public void onDataChange(DataSnapshot snapshot, AlertsViewModel.Type changeType) {
            Log2.logger.d("+++ query listener onEvent type=%1$s key=%2$s", changeType.name(), snapshot.b.b());
            // Debounce: each event restarts a 50 ms timer, so a burst of child events is published
            // as one SnapshotChanges.
            handler.removeCallbacks(setData);
            queryRtdbSnapshots.addSnapshot(snapshot, changeType);
            handler.postDelayed(setData, 50);
        }
        @Override
        public void onChildAdded(DataSnapshot snapshot, String prevChildKey) {
            onDataChange(snapshot, AlertsViewModel.Type.ADDED);
        }
        @Override
        public void onChildChanged(DataSnapshot snapshot, String prevChildKey) {
            onDataChange(snapshot, AlertsViewModel.Type.MODIFIED);
        }
        /**
         * Moves are ignored; ordering changes alone produce no update.
         */
        @Override
        public void onChildMoved(DataSnapshot snapshot, String prevChildKey) {
        }
        @Override
        public void onChildRemoved(DataSnapshot snapshot) {
            onDataChange(snapshot, AlertsViewModel.Type.REMOVED);
        }
        @Override
        public void onCancelled(DatabaseError error) {
            Log2.logger.e("Can't listen to query %s", query);
        }
    }

}
