// Stand-in for com.google.firebase.firestore.QueryDocumentSnapshot (firebase-firestore is not served here).
package com.google.firebase.firestore;

import java.util.Map;

/** Stand-in for com.google.firebase.firestore.QueryDocumentSnapshot: an existing document of a query result. */
public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(FirebaseFirestore firestore, String path, Map<String, Object> data, SnapshotMetadata metadata) {
        super(firestore, path, data, metadata);
    }

    @Override
    public Map<String, Object> getData() { return super.getData(); }

    @Override
    public <T> T toObject(Class<T> valueType) { return super.toObject(valueType); }
}
