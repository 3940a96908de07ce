/*
 * Exposes a Firebase Realtime Database query as LiveData of batched child changes. While observed,
 * a child listener collects added, changed and removed snapshots into a SnapshotChanges batch and
 * publishes it once 50 ms pass without new events. After the last observer leaves, the listener is
 * kept for 2 s so a quick reactivation reuses it. All work runs on the Handler created in the
 * constructor, which is bound to the constructing thread's looper; that thread must be the main
 * thread because setValue requires it.
 */
package cz.renrotix.securitycamera.monitor;

import android.os.Handler;


import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;

import unnamed.Log2;

public class AlertsQueryLiveData extends androidx.lifecycle.LiveData<SnapshotChanges> {

    private boolean removeQueryPending;
    private final Handler handler;
    private final Query query;
    private final ChildEventListener listener;
    private final String id;
    private ChildEventListener queryRegistration;
    /**
     * Batch being filled; it is replaced with a fresh one each time it is published, so an emitted
     * batch is not added to afterwards.
     */
    private SnapshotChanges queryRtdbSnapshots;
    private final Runnable removeQuery;
    private final Runnable setData;

    public AlertsQueryLiveData(Query query, String id) {
        removeQueryPending = false;
        handler = new Handler();
        listener = new AlertsQueryListener();
        queryRtdbSnapshots = new SnapshotChanges();
        removeQuery = this::runRemoveQuery;
        setData = this::publishSnapshots;
        this.query = query;
        this.id = id;
    }

    /**
     * Delayed end of onInactive: it detaches only if a listener is still attached, then clears the
     * pending flag.
     */
    private void runRemoveQuery() {
        if (queryRegistration != null) {
            detachQuery();
        }
        removeQueryPending = false;
    }

    private void publishSnapshots() {
        setValue(queryRtdbSnapshots);
        queryRtdbSnapshots = new SnapshotChanges();
    }

    /**
     * Removes the child listener from the query. A no-op when nothing is attached.
     */
    public void detachQuery() {
        if (this.queryRegistration != null) {
            Log2.rootTree.d("+++ removing %s query listener now", id);
            Query query = this.query;
            ChildEventListener queryRegistration = this.queryRegistration;
            if (queryRegistration != null) {
                query.removeEventListener(queryRegistration);
                this.queryRegistration = null;
                return;
            }
            Log2.rootTree.e("listener must not be null");
        }
    }

    public String getId() {
        return id;
    }

    @Override
    public void onActive() {
        // A reactivation inside the 2 s window cancels the pending detach, so the listener stays
        // attached and no events are missed.
        if (removeQueryPending) {
            handler.removeCallbacks(removeQuery);
        } else if (queryRegistration == null) {
            Query query = this.query;
            ChildEventListener listener = this.listener;
            query.addChildEventListener(listener);
            queryRegistration = listener;
            Log2.rootTree.d("+++ onActive %1$s, attached query listener %2$s", id, this.query.toString());
        }
        removeQueryPending = false;
    }

    @Override
    public void onInactive() {
        // detach with delay of 2s
        if (queryRegistration == null) {
            return;
        }
        Log2.rootTree.d("+++ onInactive %s, removing query listener after 2s", id);
        handler.postDelayed(removeQuery, 2000);
        removeQueryPending = true;
    }

    public class AlertsQueryListener implements ChildEventListener {

        private AlertsQueryListener() {}

        public void onDataChange(DataSnapshot snapshot, AlarmMediaViewModel.ChangeType changeType) {
            Log2.rootTree.d("+++ query listener onEvent type=%1$s key=%2$s", changeType.name(), snapshot.getKey());
            // Removing and reposting restarts the 50 ms timer, so a burst yields one setValue. For
            // example, three events 20 ms apart are published together about 50 ms after the
            // third.
            handler.removeCallbacks(setData);
            queryRtdbSnapshots.addSnapshot(snapshot, changeType);
            handler.postDelayed(setData, 50);
        }
        @Override
        public void onChildAdded(DataSnapshot snapshot, String prevChildKey) {
            onDataChange(snapshot, AlarmMediaViewModel.ChangeType.ADDED);
        }
        @Override
        public void onChildChanged(DataSnapshot snapshot, String prevChildKey) {
            onDataChange(snapshot, AlarmMediaViewModel.ChangeType.MODIFIED);
        }
        /**
         * Moves are ignored; only adds, changes and removals reach the batch.
         */
        @Override
        public void onChildMoved(DataSnapshot snapshot, String prevChildKey) {
        }
        @Override
        public void onChildRemoved(DataSnapshot snapshot) {
            onDataChange(snapshot, AlarmMediaViewModel.ChangeType.REMOVED);
        }
        @Override
        public void onCancelled(DatabaseError error) {
            // Only logs the error; nothing is published and the LiveData keeps its last value.
            Log2.rootTree.e("Can't listen to query %s", query);
        }
    }

}
