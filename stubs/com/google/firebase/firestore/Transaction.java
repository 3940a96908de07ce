// Stand-in for com.google.firebase.firestore.Transaction (firebase-firestore is not served here).
package com.google.firebase.firestore;

import com.google.firebase.StandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for com.google.firebase.firestore.Transaction: runs under the store's lock, writes applied at the end. */
public class Transaction {
    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    private final FirebaseFirestore firestore;
    final List<FirestoreStore.Op> ops = new ArrayList<>();

    Transaction(FirebaseFirestore firestore) { this.firestore = firestore; }

    public DocumentSnapshot get(DocumentReference documentRef) throws FirebaseFirestoreException {
        if (!ops.isEmpty())
            throw new FirebaseFirestoreException("Firestore transactions require all reads to be executed before all writes.", FirebaseFirestoreException.Code.INVALID_ARGUMENT);
        return documentRef.snapshot();
    }

    public Transaction set(DocumentReference documentRef, Object data) { return set(documentRef, data, SetOptions.OVERWRITE); }

    @SuppressWarnings("unchecked")
    public Transaction set(DocumentReference documentRef, Object data, SetOptions options) {
        ops.add(new FirestoreStore.Op(documentRef.getPath(), FirestoreStore.SET, (Map<String, Object>) StandIn.toPlain(data), options, null, null));
        return this;
    }

    public Transaction update(DocumentReference documentRef, Map<String, Object> data) {
        List<FieldPath> paths = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            paths.add(FieldPath.fromDotSeparatedPath(e.getKey()));
            values.add(e.getValue());
        }
        ops.add(new FirestoreStore.Op(documentRef.getPath(), FirestoreStore.UPDATE, null, null, paths, values));
        return this;
    }

    public Transaction update(DocumentReference documentRef, String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> data = new java.util.LinkedHashMap<>();
        data.put(field, value);
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) data.put(String.valueOf(moreFieldsAndValues[i]), moreFieldsAndValues[i + 1]);
        return update(documentRef, data);
    }

    public Transaction delete(DocumentReference documentRef) {
        ops.add(new FirestoreStore.Op(documentRef.getPath(), FirestoreStore.DELETE, null, null, null, null));
        return this;
    }
}
