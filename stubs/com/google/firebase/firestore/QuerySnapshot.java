// Stand-in for com.google.firebase.firestore.QuerySnapshot (firebase-firestore is not served here).
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Stand-in for com.google.firebase.firestore.QuerySnapshot. */
public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {
    private final Query query;
    private final List<QueryDocumentSnapshot> documents;
    private final List<DocumentChange> changes;
    private final SnapshotMetadata metadata;

    QuerySnapshot(Query query, List<QueryDocumentSnapshot> documents, List<DocumentChange> changes, SnapshotMetadata metadata) {
        this.query = query;
        this.documents = documents;
        this.changes = changes;
        this.metadata = metadata;
    }

    /** Changes from one result to the next: removals, then additions and modifications. */
    static List<DocumentChange> changes(List<QueryDocumentSnapshot> before, List<QueryDocumentSnapshot> after) {
        List<DocumentChange> out = new ArrayList<>();
        List<String> current = new ArrayList<>();
        for (QueryDocumentSnapshot d : before) current.add(d.getReference().getPath());
        for (int i = 0; i < before.size(); i++) {
            QueryDocumentSnapshot d = before.get(i);
            if (indexOf(after, d.getReference().getPath()) < 0) {
                int idx = current.indexOf(d.getReference().getPath());
                current.remove(idx);
                out.add(new DocumentChange(d, DocumentChange.Type.REMOVED, idx, -1));
            }
        }
        for (int i = 0; i < after.size(); i++) {
            QueryDocumentSnapshot d = after.get(i);
            String path = d.getReference().getPath();
            int old = indexOf(before, path);
            if (old < 0) {
                current.add(i, path);
                out.add(new DocumentChange(d, DocumentChange.Type.ADDED, -1, i));
            } else if (!before.get(old).data.equals(d.data) || current.indexOf(path) != i) {
                int oldIdx = current.indexOf(path);
                current.remove(oldIdx);
                current.add(i, path);
                out.add(new DocumentChange(d, DocumentChange.Type.MODIFIED, oldIdx, i));
            }
        }
        return out;
    }

    private static int indexOf(List<QueryDocumentSnapshot> l, String path) {
        for (int i = 0; i < l.size(); i++) if (l.get(i).getReference().getPath().equals(path)) return i;
        return -1;
    }

    public Query getQuery() { return query; }

    public SnapshotMetadata getMetadata() { return metadata; }

    public List<DocumentChange> getDocumentChanges() { return Collections.unmodifiableList(changes); }

    /**
     * The argument is ignored, so the same changes are returned for INCLUDE and EXCLUDE; since
     * metadata never changes in this stub, there are no metadata-only changes for INCLUDE to add.
     */
    public List<DocumentChange> getDocumentChanges(MetadataChanges metadataChanges) { return getDocumentChanges(); }

    public List<DocumentSnapshot> getDocuments() { return Collections.unmodifiableList(new ArrayList<DocumentSnapshot>(documents)); }

    public boolean isEmpty() { return documents.isEmpty(); }

    public int size() { return documents.size(); }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator() { return Collections.unmodifiableList(documents).iterator(); }

    public <T> List<T> toObjects(Class<T> clazz) {
        List<T> out = new ArrayList<>();
        for (QueryDocumentSnapshot d : documents) out.add(d.toObject(clazz));
        return out;
    }
}
