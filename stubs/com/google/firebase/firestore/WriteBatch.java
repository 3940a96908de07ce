// Stand-in for com.google.firebase.firestore.WriteBatch (firebase-firestore is not served here).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.StandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for com.google.firebase.firestore.WriteBatch: writes applied together on commit. */
public class WriteBatch {
    public interface Function {
        void apply(WriteBatch batch);
    }

    private final FirebaseFirestore firestore;
    private final List<FirestoreStore.Op> ops = new ArrayList<>();
    private boolean committed;

    WriteBatch(FirebaseFirestore firestore) { this.firestore = firestore; }

    public WriteBatch set(DocumentReference documentRef, Object data) { return set(documentRef, data, SetOptions.OVERWRITE); }

    @SuppressWarnings("unchecked")
    public WriteBatch set(DocumentReference documentRef, Object data, SetOptions options) {
        check();
        ops.add(new FirestoreStore.Op(documentRef.getPath(), FirestoreStore.SET, (Map<String, Object>) StandIn.toPlain(data), options, null, null));
        return this;
    }

    public WriteBatch update(DocumentReference documentRef, Map<String, Object> data) {
        check();
        List<FieldPath> paths = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            paths.add(FieldPath.fromDotSeparatedPath(e.getKey()));
            values.add(e.getValue());
        }
        ops.add(new FirestoreStore.Op(documentRef.getPath(), FirestoreStore.UPDATE, null, null, paths, values));
        return this;
    }

    public WriteBatch update(DocumentReference documentRef, String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> data = new java.util.LinkedHashMap<>();
        data.put(field, value);
        // With an odd count of extra arguments the last, unpaired field is dropped silently,
        // whereas Firestore throws IllegalArgumentException when field names and values do not
        // come in pairs.
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) data.put(String.valueOf(moreFieldsAndValues[i]), moreFieldsAndValues[i + 1]);
        return update(documentRef, data);
    }

    public WriteBatch delete(DocumentReference documentRef) {
        check();
        ops.add(new FirestoreStore.Op(documentRef.getPath(), FirestoreStore.DELETE, null, null, null, null));
        return this;
    }

    public Task<Void> commit() {
        check();
        committed = true;
        return FirebaseFirestore.commit(ops);
    }

    private void check() {
        if (committed) throw new IllegalStateException("A write batch can no longer be used after commit() has been called.");
    }
}
