// Stand-in for com.google.firebase.firestore.DocumentReference (firebase-firestore is not served here).
package com.google.firebase.firestore;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/** Stand-in for com.google.firebase.firestore.DocumentReference over the in-process store. */
public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() { return path.substring(path.lastIndexOf('/') + 1); }

    public String getPath() { return path; }

    public FirebaseFirestore getFirestore() { return firestore; }

    public CollectionReference getParent() { return new CollectionReference(firestore, path.substring(0, path.lastIndexOf('/'))); }

    public CollectionReference collection(String collectionPath) { return firestore.collection(path + "/" + FirebaseFirestore.trim(collectionPath)); }

    public Task<DocumentSnapshot> get() { return get(Source.DEFAULT); }

    /**
     * The source is ignored and the task is already complete with the in-process document; the
     * real SDK reads from cache or server as asked and completes asynchronously.
     */
    public Task<DocumentSnapshot> get(Source source) { return Tasks.forResult(snapshot()); }

    DocumentSnapshot snapshot() {
        return new DocumentSnapshot(firestore, path, FirestoreStore.read(path), new SnapshotMetadata(false, false));
    }

    public Task<Void> set(Object data) { return set(data, SetOptions.OVERWRITE); }

    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data, SetOptions options) {
        if (data == null) throw new NullPointerException("Provided data must not be null.");
        Object plain = StandIn.toPlain(data);
        if (!(plain instanceof Map)) throw new IllegalArgumentException("Invalid data. Data must be a Map<String, Object> or a suitable POJO object");
        return FirebaseFirestore.commit(FirebaseFirestore.one(new FirestoreStore.Op(path, FirestoreStore.SET, (Map<String, Object>) plain, options, null, null)));
    }

    public Task<Void> update(Map<String, Object> data) {
        List<FieldPath> paths = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            paths.add(FieldPath.fromDotSeparatedPath(e.getKey()));
            values.add(e.getValue());
        }
        return update(paths, values);
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        return update(FieldPath.fromDotSeparatedPath(field), value, moreFieldsAndValues);
    }

    public Task<Void> update(FieldPath fieldPath, Object value, Object... moreFieldsAndValues) {
        List<FieldPath> paths = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        paths.add(fieldPath);
        values.add(value);
        if (moreFieldsAndValues.length % 2 != 0)
            throw new IllegalArgumentException("Missing value in call to update(). There must be an even number of arguments that alternate between field names and values");
        for (int i = 0; i < moreFieldsAndValues.length; i += 2) {
            Object f = moreFieldsAndValues[i];
            paths.add(f instanceof FieldPath ? (FieldPath) f : FieldPath.fromDotSeparatedPath((String) f));
            values.add(moreFieldsAndValues[i + 1]);
        }
        return update(paths, values);
    }

    private Task<Void> update(List<FieldPath> paths, List<Object> values) {
        return FirebaseFirestore.commit(FirebaseFirestore.one(new FirestoreStore.Op(path, FirestoreStore.UPDATE, null, null, paths, values)));
    }

    public Task<Void> delete() {
        return FirebaseFirestore.commit(FirebaseFirestore.one(new FirestoreStore.Op(path, FirestoreStore.DELETE, null, null, null, null)));
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return addSnapshotListener(StandIn.MAIN, MetadataChanges.EXCLUDE, listener);
    }

    public ListenerRegistration addSnapshotListener(Executor executor, EventListener<DocumentSnapshot> listener) {
        return addSnapshotListener(executor, MetadataChanges.EXCLUDE, listener);
    }

    public ListenerRegistration addSnapshotListener(Activity activity, EventListener<DocumentSnapshot> listener) {
        return addSnapshotListener(activity, MetadataChanges.EXCLUDE, listener);
    }

    public ListenerRegistration addSnapshotListener(MetadataChanges metadataChanges, EventListener<DocumentSnapshot> listener) {
        return addSnapshotListener(StandIn.MAIN, metadataChanges, listener);
    }

    public ListenerRegistration addSnapshotListener(Activity activity, MetadataChanges metadataChanges, EventListener<DocumentSnapshot> listener) {
        ListenerRegistration reg = addSnapshotListener(StandIn.MAIN, metadataChanges, listener);
        Query.scopeToActivity(activity, reg);
        return reg;
    }

    /**
     * The metadataChanges argument is not used, so MetadataChanges.INCLUDE brings no metadata-only
     * events here, unlike the real SDK.
     */
    public ListenerRegistration addSnapshotListener(Executor executor, MetadataChanges metadataChanges, EventListener<DocumentSnapshot> listener) {
        DocRegistration reg = new DocRegistration(executor, listener);
        synchronized (FirestoreStore.LOCK) {
            FirestoreStore.registrations.add(reg);
            reg.refresh();
        }
        return reg;
    }

    private final class DocRegistration implements FirestoreStore.Registration, ListenerRegistration {
        private final Executor executor;
        private final EventListener<DocumentSnapshot> listener;
        private volatile boolean active = true;
        private boolean first = true;
        private Map<String, Object> last;

        DocRegistration(Executor executor, EventListener<DocumentSnapshot> listener) {
            this.executor = executor;
            this.listener = listener;
        }

        @Override
        public void refresh() {
            Map<String, Object> now = FirestoreStore.docs.get(path);
            if (!first && (now == null ? last == null : now.equals(last))) return;
            first = false;
            last = now == null ? null : FirestoreStore.copy(now);
            DocumentSnapshot snap = new DocumentSnapshot(firestore, path, last == null ? null : FirestoreStore.copy(last), new SnapshotMetadata(false, false));
            executor.execute(() -> {
                if (active) listener.onEvent(snap, null);
            });
        }

        @Override
        public void remove() {
            active = false;
            FirestoreStore.registrations.remove(this);
        }
    }

    /**
     * Only the path is compared in this stub; the real class also requires the same
     * FirebaseFirestore instance.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentReference && ((DocumentReference) o).path.equals(path);
    }

    @Override
    public int hashCode() { return path.hashCode(); }

    @Override
    public String toString() { return "DocumentReference(" + path + ")"; }
}
