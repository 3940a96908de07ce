/*
 * Exposes a Firestore query as LiveData by attaching a snapshot listener when the LiveData gains
 * active observers and removing it two seconds after it loses them. The listener is shared through
 * queryRegistration. If an observer comes back within those two seconds, the pending removal is
 * cancelled and the same registration is reused. Each successful snapshot becomes the LiveData
 * value.
 */
package unnamed;

import android.os.Handler;

import androidx.lifecycle.LiveData;

import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.MetadataChanges;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

public class FirestoreQueryLiveData extends LiveData<QuerySnapshot> {

    private final Query query;
    private final String id;
    private final boolean includeMetadataChanges;

    private ListenerRegistration queryRegistration;
    private final QueryListener listener = new QueryListener();
    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so
     * construction needs a thread with a looper.
     */
    private final Handler handler = new Handler();
    private final Runnable removeQuery = new Runnable() {
        @Override
        public void run() {
            if (queryRegistration != null) {
                detachQuery();
            }
        }
    };

    public class QueryListener implements EventListener<QuerySnapshot> {
        private QueryListener() {}

        @Override
        public void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException e) {
            // On an error or a null snapshot, only a log entry is written. The last delivered
            // value stays unchanged.
            if (e != null || snapshot == null) {
                Log2.rootTree.e("Can't listen to query %s", FirestoreQueryLiveData.this.query);
                return;
            }
            Log2.rootTree.d("+++ change query listener onEvent: changes=%d, documents:%d", snapshot.getDocumentChanges().size(), snapshot.getDocuments().size());
            FirestoreQueryLiveData.this.setValue(snapshot);
        }
    }

    public FirestoreQueryLiveData(Query query, String id) {
        this(query, id, false);
    }

    public FirestoreQueryLiveData(Query query, String id, boolean includeMetadataChanges) {
        this.query = query;
        this.id = id;
        this.includeMetadataChanges = includeMetadataChanges;
    }

    public void detachQuery() {
        if (queryRegistration != null) {
            Log2.rootTree.d("+++ removing query listener %s now", this.id);
            queryRegistration.remove();
            queryRegistration = null;
        }
    }

    public String getId() {
        return this.id;
    }

    @Override
    public void onActive() {
        Log2.rootTree.d("+++ onActive %s", this.id);
        // Cancelling the pending removal first keeps a reactivation within two seconds from losing
        // its freshly reused registration.
        handler.removeCallbacks(removeQuery);
        // The null check prevents a second snapshot listener when the old one was never removed.
        if (queryRegistration == null) {
            Log2.rootTree.d("+++ onActive %s, attaching query listener", this.id);
            // INCLUDE also delivers snapshots where only metadata changed, so observers may
            // receive more events than document changes.
            if (this.includeMetadataChanges) {
                this.queryRegistration = this.query.addSnapshotListener(MetadataChanges.INCLUDE, this.listener);
            } else {
                this.queryRegistration = this.query.addSnapshotListener(MetadataChanges.EXCLUDE, this.listener);
            }
        }
    }

    @Override
    public void onInactive() {
        // If nothing is attached, no removal is scheduled.
        if (queryRegistration == null) return;
        Log2.rootTree.d("+++ onInactive %s, removing query listener after 2s", this.id);
        this.handler.postDelayed(this.removeQuery, 2000L);
    }
}
