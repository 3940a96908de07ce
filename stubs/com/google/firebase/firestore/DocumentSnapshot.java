// Stand-in for com.google.firebase.firestore.DocumentSnapshot (firebase-firestore is not served here).
package com.google.firebase.firestore;

import com.google.firebase.StandIn;
import com.google.firebase.Timestamp;

import java.util.Date;
import java.util.Map;

/** Stand-in for com.google.firebase.firestore.DocumentSnapshot: a copy of one stored document. */
public class DocumentSnapshot {
    public enum ServerTimestampBehavior { NONE, ESTIMATE, PREVIOUS; static final ServerTimestampBehavior DEFAULT = NONE; }

    private final FirebaseFirestore firestore;
    private final String path;
    final Map<String, Object> data; // null when the document does not exist
    private final SnapshotMetadata metadata;

    DocumentSnapshot(FirebaseFirestore firestore, String path, Map<String, Object> data, SnapshotMetadata metadata) {
        this.firestore = firestore;
        this.path = path;
        this.data = data;
        this.metadata = metadata;
    }

    public boolean exists() { return data != null; }

    public String getId() { return path.substring(path.lastIndexOf('/') + 1); }

    public DocumentReference getReference() { return new DocumentReference(firestore, path); }

    public SnapshotMetadata getMetadata() { return metadata; }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() { return data == null ? null : (Map<String, Object>) StandIn.deepCopy(data); }

    /**
     * The behavior argument is ignored here, as in the other overloads that take one. This stub
     * turns server timestamps into real times when they are written, so there is never a pending
     * value that the library would give as null or as an estimate.
     */
    public Map<String, Object> getData(ServerTimestampBehavior behavior) { return getData(); }

    public boolean contains(String field) { return contains(FieldPath.fromDotSeparatedPath(field)); }

    public boolean contains(FieldPath fieldPath) {
        return data != null && FirestoreStore.field(getId(), data, fieldPath) != FirestoreStore.NOT_PRESENT;
    }

    public Object get(String field) { return get(FieldPath.fromDotSeparatedPath(field)); }

    public Object get(String field, ServerTimestampBehavior behavior) { return get(field); }

    public Object get(FieldPath fieldPath) {
        if (data == null) return null;
        Object v = FirestoreStore.field(getId(), data, fieldPath);
        return v == FirestoreStore.NOT_PRESENT ? null : StandIn.deepCopy(v);
    }

    public <T> T get(String field, Class<T> valueType) { return StandIn.convert(get(field), valueType); }

    public <T> T get(FieldPath fieldPath, Class<T> valueType) { return StandIn.convert(get(fieldPath), valueType); }

    private <T> T typed(String field, Class<T> cls) {
        Object v = get(field);
        if (v == null) return null;
        if (!cls.isInstance(v))
            throw new RuntimeException("Field '" + field + "' is not a " + cls.getName());
        return cls.cast(v);
    }

    public Boolean getBoolean(String field) { return typed(field, Boolean.class); }

    public Double getDouble(String field) {
        Number n = typed(field, Number.class);
        return n == null ? null : n.doubleValue();
    }

    public Long getLong(String field) {
        Number n = typed(field, Number.class);
        return n == null ? null : n.longValue();
    }

    public String getString(String field) { return typed(field, String.class); }

    public Date getDate(String field) {
        Timestamp t = getTimestamp(field);
        return t == null ? null : t.toDate();
    }

    public Date getDate(String field, ServerTimestampBehavior behavior) { return getDate(field); }

    public Timestamp getTimestamp(String field) {
        Object v = get(field);
        if (v instanceof Date) return new Timestamp((Date) v);
        if (v != null && !(v instanceof Timestamp)) throw new RuntimeException("Field '" + field + "' is not a " + Timestamp.class.getName());
        return (Timestamp) v;
    }

    public Timestamp getTimestamp(String field, ServerTimestampBehavior behavior) { return getTimestamp(field); }

    public GeoPoint getGeoPoint(String field) { return typed(field, GeoPoint.class); }

    public DocumentReference getDocumentReference(String field) { return typed(field, DocumentReference.class); }

    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : StandIn.mapToBean(getData(), valueType);
    }

    public <T> T toObject(Class<T> valueType, ServerTimestampBehavior behavior) { return toObject(valueType); }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DocumentSnapshot)) return false;
        DocumentSnapshot s = (DocumentSnapshot) o;
        // Equality here looks only at the path and the data. The library also compares the
        // Firestore instance and the snapshot metadata.
        return s.path.equals(path) && (s.data == null ? data == null : s.data.equals(data));
    }

    @Override
    public int hashCode() { return path.hashCode(); }

    @Override
    public String toString() { return "DocumentSnapshot{key=" + path + ", data=" + data + "}"; }
}
