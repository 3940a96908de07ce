// Stand-in for com.google.firebase.firestore.Query (firebase-firestore is not served here).
package com.google.firebase.firestore;

import android.app.Activity;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Stand-in for com.google.firebase.firestore.Query: filters, order, limits and cursors evaluated
 * over the in-process store; snapshot listeners get the new result with its document changes
 * whenever a commit changes it.
 */
public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    private final FirebaseFirestore firestore;
    final String collectionPath;
    final boolean collectionGroup;
    private final List<Filter> filters;
    private final List<FieldPath> orderFields;
    private final List<Direction> orderDirections;
    private final long limit;
    private final boolean limitToLast;
    private final List<Object> startValues, endValues;
    private final boolean startInclusive, endInclusive;

    Query(FirebaseFirestore firestore, String collectionPath, boolean collectionGroup) {
        this(firestore, collectionPath, collectionGroup, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), -1, false, null, true, null, true);
    }

    private Query(FirebaseFirestore firestore, String collectionPath, boolean collectionGroup, List<Filter> filters,
                  List<FieldPath> orderFields, List<Direction> orderDirections, long limit, boolean limitToLast,
                  List<Object> startValues, boolean startInclusive, List<Object> endValues, boolean endInclusive) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.collectionGroup = collectionGroup;
        this.filters = filters;
        this.orderFields = orderFields;
        this.orderDirections = orderDirections;
        this.limit = limit;
        this.limitToLast = limitToLast;
        this.startValues = startValues;
        this.startInclusive = startInclusive;
        this.endValues = endValues;
        this.endInclusive = endInclusive;
    }

    public FirebaseFirestore getFirestore() { return firestore; }

    private Query with(Filter f) {
        List<Filter> l = new ArrayList<>(filters);
        l.add(f);
        return new Query(firestore, collectionPath, collectionGroup, l, orderFields, orderDirections, limit, limitToLast, startValues, startInclusive, endValues, endInclusive);
    }

    public Query where(Filter filter) { return with(filter); }

    public Query whereEqualTo(String field, Object value) { return with(Filter.equalTo(field, value)); }
    public Query whereEqualTo(FieldPath fieldPath, Object value) { return with(Filter.equalTo(fieldPath, value)); }
    public Query whereNotEqualTo(String field, Object value) { return with(Filter.notEqualTo(field, value)); }
    public Query whereNotEqualTo(FieldPath fieldPath, Object value) { return with(Filter.notEqualTo(fieldPath, value)); }
    public Query whereLessThan(String field, Object value) { return with(Filter.lessThan(field, value)); }
    public Query whereLessThan(FieldPath fieldPath, Object value) { return with(Filter.lessThan(fieldPath, value)); }
    public Query whereLessThanOrEqualTo(String field, Object value) { return with(Filter.lessThanOrEqualTo(field, value)); }
    public Query whereLessThanOrEqualTo(FieldPath fieldPath, Object value) { return with(Filter.lessThanOrEqualTo(fieldPath, value)); }
    public Query whereGreaterThan(String field, Object value) { return with(Filter.greaterThan(field, value)); }
    public Query whereGreaterThan(FieldPath fieldPath, Object value) { return with(Filter.greaterThan(fieldPath, value)); }
    public Query whereGreaterThanOrEqualTo(String field, Object value) { return with(Filter.greaterThanOrEqualTo(field, value)); }
    public Query whereGreaterThanOrEqualTo(FieldPath fieldPath, Object value) { return with(Filter.greaterThanOrEqualTo(fieldPath, value)); }
    public Query whereArrayContains(String field, Object value) { return with(Filter.arrayContains(field, value)); }
    public Query whereArrayContains(FieldPath fieldPath, Object value) { return with(Filter.arrayContains(fieldPath, value)); }
    public Query whereArrayContainsAny(String field, List<? extends Object> values) { return with(Filter.arrayContainsAny(field, values)); }
    public Query whereArrayContainsAny(FieldPath fieldPath, List<? extends Object> values) { return with(Filter.arrayContainsAny(fieldPath, values)); }
    public Query whereIn(String field, List<? extends Object> values) { return with(Filter.inArray(field, values)); }
    public Query whereIn(FieldPath fieldPath, List<? extends Object> values) { return with(Filter.inArray(fieldPath, values)); }
    public Query whereNotIn(String field, List<? extends Object> values) { return with(Filter.notInArray(field, values)); }
    public Query whereNotIn(FieldPath fieldPath, List<? extends Object> values) { return with(Filter.notInArray(fieldPath, values)); }

    public Query orderBy(String field) { return orderBy(FieldPath.fromDotSeparatedPath(field), Direction.ASCENDING); }
    public Query orderBy(FieldPath fieldPath) { return orderBy(fieldPath, Direction.ASCENDING); }
    public Query orderBy(String field, Direction direction) { return orderBy(FieldPath.fromDotSeparatedPath(field), direction); }

    public Query orderBy(FieldPath fieldPath, Direction direction) {
        List<FieldPath> f = new ArrayList<>(orderFields);
        List<Direction> d = new ArrayList<>(orderDirections);
        f.add(fieldPath);
        d.add(direction);
        return new Query(firestore, collectionPath, collectionGroup, filters, f, d, limit, limitToLast, startValues, startInclusive, endValues, endInclusive);
    }

    public Query limit(long limit) {
        if (limit <= 0) throw new IllegalArgumentException("Invalid Query. Query limit (" + limit + ") is invalid. Limit must be positive.");
        return new Query(firestore, collectionPath, collectionGroup, filters, orderFields, orderDirections, limit, false, startValues, startInclusive, endValues, endInclusive);
    }

    /**
     * Firestore throws IllegalStateException when a limitToLast query without any orderBy clause
     * is run by get or addSnapshotListener; this stub runs it, taking the last documents in the
     * implicit document-id order.
     */
    public Query limitToLast(long limit) {
        if (limit <= 0) throw new IllegalArgumentException("Invalid Query. Query limitToLast (" + limit + ") is invalid. Limit must be positive.");
        return new Query(firestore, collectionPath, collectionGroup, filters, orderFields, orderDirections, limit, true, startValues, startInclusive, endValues, endInclusive);
    }

    public Query startAt(Object... fieldValues) { return bound(true, true, fieldValues); }
    public Query startAfter(Object... fieldValues) { return bound(true, false, fieldValues); }
    public Query endAt(Object... fieldValues) { return bound(false, true, fieldValues); }
    public Query endBefore(Object... fieldValues) { return bound(false, false, fieldValues); }
    public Query startAt(DocumentSnapshot snapshot) { return bound(true, true, cursorOf(snapshot)); }
    public Query startAfter(DocumentSnapshot snapshot) { return bound(true, false, cursorOf(snapshot)); }
    public Query endAt(DocumentSnapshot snapshot) { return bound(false, true, cursorOf(snapshot)); }
    public Query endBefore(DocumentSnapshot snapshot) { return bound(false, false, cursorOf(snapshot)); }

    private Object[] cursorOf(DocumentSnapshot snapshot) {
        List<FieldPath> orders = effectiveOrder();
        Object[] values = new Object[orders.size()];
        for (int i = 0; i < orders.size(); i++) {
            // A snapshot of a document that does not exist is read here as an empty map, so every
            // cursor value becomes null; Firestore instead throws IllegalArgumentException when
            // such a snapshot is used as a cursor.
            Object v = FirestoreStore.field(snapshot.getId(), snapshot.data == null ? new HashMap<>() : snapshot.data, orders.get(i));
            values[i] = v == FirestoreStore.NOT_PRESENT ? null : v;
        }
        return values;
    }

    private Query bound(boolean start, boolean inclusive, Object[] values) {
        List<Object> v = new ArrayList<>();
        for (Object o : values) v.add(com.google.firebase.StandIn.toPlain(o instanceof java.util.Date ? new com.google.firebase.Timestamp((java.util.Date) o) : o));
        if (start)
            return new Query(firestore, collectionPath, collectionGroup, filters, orderFields, orderDirections, limit, limitToLast, v, inclusive, endValues, endInclusive);
        return new Query(firestore, collectionPath, collectionGroup, filters, orderFields, orderDirections, limit, limitToLast, startValues, startInclusive, v, inclusive);
    }

    /** Explicit orders, then the inequality field (if not ordered), then the document id. */
    private List<FieldPath> effectiveOrder() {
        List<FieldPath> out = new ArrayList<>(orderFields);
        for (Filter f : filters)
            if (f.inequalityField != null && !out.contains(f.inequalityField)) out.add(f.inequalityField);
        if (!out.contains(FieldPath.documentId())) out.add(FieldPath.documentId());
        return out;
    }

    private List<Direction> effectiveDirections(int n) {
        List<Direction> out = new ArrayList<>(orderDirections);
        Direction last = orderDirections.isEmpty() ? Direction.ASCENDING : orderDirections.get(orderDirections.size() - 1);
        while (out.size() < n) out.add(last);
        return out;
    }

    private boolean inCollection(String docPath) {
        int i = docPath.lastIndexOf('/');
        String parent = docPath.substring(0, i);
        if (collectionGroup) return parent.equals(collectionPath) || parent.endsWith("/" + collectionPath);
        return parent.equals(collectionPath);
    }

    private static String idOf(String path) { return path.substring(path.lastIndexOf('/') + 1); }

    /** Evaluates the query; the caller holds the store's lock. */
    List<String[]> evaluatePaths() {
        List<FieldPath> orders = effectiveOrder();
        List<Direction> dirs = effectiveDirections(orders.size());
        List<String> paths = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : FirestoreStore.docs.entrySet()) {
            if (!inCollection(e.getKey())) continue;
            String id = idOf(e.getKey());
            boolean ok = true;
            for (Filter f : filters) if (!f.predicate.test(id, e.getValue())) { ok = false; break; }
            if (!ok) continue;
            for (FieldPath o : orderFields) if (FirestoreStore.field(id, e.getValue(), o) == FirestoreStore.NOT_PRESENT) { ok = false; break; }
            if (ok) paths.add(e.getKey());
        }
        Collections.sort(paths, (a, b) -> {
            for (int i = 0; i < orders.size(); i++) {
                Object va = FirestoreStore.field(idOf(a), FirestoreStore.docs.get(a), orders.get(i));
                Object vb = FirestoreStore.field(idOf(b), FirestoreStore.docs.get(b), orders.get(i));
                int c = FirestoreStore.compareValues(va == FirestoreStore.NOT_PRESENT ? null : va, vb == FirestoreStore.NOT_PRESENT ? null : vb);
                if (c != 0) return dirs.get(i) == Direction.DESCENDING ? -c : c;
            }
            return a.compareTo(b);
        });
        List<String> bounded = new ArrayList<>();
        for (String p : paths) {
            if (startValues != null) {
                int c = cursorCompare(p, startValues, orders, dirs);
                if (c < 0 || c == 0 && !startInclusive) continue;
            }
            if (endValues != null) {
                int c = cursorCompare(p, endValues, orders, dirs);
                if (c > 0 || c == 0 && !endInclusive) continue;
            }
            bounded.add(p);
        }
        if (limit > 0 && bounded.size() > limit) {
            bounded = limitToLast ? new ArrayList<>(bounded.subList(bounded.size() - (int) limit, bounded.size()))
                    : new ArrayList<>(bounded.subList(0, (int) limit));
        }
        List<String[]> out = new ArrayList<>();
        for (String p : bounded) out.add(new String[]{p});
        return out;
    }

    private int cursorCompare(String path, List<Object> cursor, List<FieldPath> orders, List<Direction> dirs) {
        // Cursor values beyond the number of effective order fields are ignored here, whereas
        // Firestore rejects a cursor with more values than the query's orderBy clauses by throwing
        // IllegalArgumentException.
        for (int i = 0; i < cursor.size() && i < orders.size(); i++) {
            Object v = FirestoreStore.field(idOf(path), FirestoreStore.docs.get(path), orders.get(i));
            Object cv = cursor.get(i);
            if (orders.get(i).isDocumentId() && cv instanceof String && ((String) cv).contains("/")) cv = idOf((String) cv);
            int c = FirestoreStore.compareValues(v == FirestoreStore.NOT_PRESENT ? null : v, cv);
            if (c != 0) return dirs.get(i) == Direction.DESCENDING ? -c : c;
        }
        return 0;
    }

    List<QueryDocumentSnapshot> evaluate() {
        synchronized (FirestoreStore.LOCK) {
            List<QueryDocumentSnapshot> docs = new ArrayList<>();
            for (String[] p : evaluatePaths())
                docs.add(new QueryDocumentSnapshot(firestore, p[0], FirestoreStore.copy(FirestoreStore.docs.get(p[0])), new SnapshotMetadata(false, false)));
            return docs;
        }
    }

    public Task<QuerySnapshot> get() { return get(Source.DEFAULT); }

    /**
     * The source argument is ignored and the returned task is already complete, read from the one
     * in-process store; in Firestore, Source.CACHE reads only the local cache and can fail when
     * the result is not cached, and get completes asynchronously.
     */
    public Task<QuerySnapshot> get(Source source) {
        List<QueryDocumentSnapshot> docs = evaluate();
        return Tasks.forResult(new QuerySnapshot(this, docs, QuerySnapshot.changes(Collections.emptyList(), docs), new SnapshotMetadata(false, false)));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return addSnapshotListener(StandIn.MAIN, MetadataChanges.EXCLUDE, listener);
    }

    public ListenerRegistration addSnapshotListener(Executor executor, EventListener<QuerySnapshot> listener) {
        return addSnapshotListener(executor, MetadataChanges.EXCLUDE, listener);
    }

    public ListenerRegistration addSnapshotListener(Activity activity, EventListener<QuerySnapshot> listener) {
        return addSnapshotListener(activity, MetadataChanges.EXCLUDE, listener);
    }

    public ListenerRegistration addSnapshotListener(MetadataChanges metadataChanges, EventListener<QuerySnapshot> listener) {
        return addSnapshotListener(StandIn.MAIN, metadataChanges, listener);
    }

    public ListenerRegistration addSnapshotListener(Activity activity, MetadataChanges metadataChanges, EventListener<QuerySnapshot> listener) {
        ListenerRegistration reg = addSnapshotListener(StandIn.MAIN, metadataChanges, listener);
        scopeToActivity(activity, reg);
        return reg;
    }

    /**
     * The metadataChanges argument is ignored: every snapshot carries metadata with no pending
     * writes and not from cache, so MetadataChanges.INCLUDE never yields the metadata-only events
     * Firestore sends for those flags.
     */
    public ListenerRegistration addSnapshotListener(Executor executor, MetadataChanges metadataChanges, EventListener<QuerySnapshot> listener) {
        QueryRegistration reg = new QueryRegistration(executor, listener);
        synchronized (FirestoreStore.LOCK) {
            FirestoreStore.registrations.add(reg);
            reg.refresh();
        }
        return reg;
    }

    /** Activity-scoped listeners are removed when the activity stops, as Firestore does. */
    static void scopeToActivity(Activity activity, ListenerRegistration reg) {
        // Only an activity that is a LifecycleOwner gets its listener removed on stop here; for
        // any other Activity the listener stays registered, while Firestore scopes listeners to
        // any Activity.
        if (activity instanceof LifecycleOwner) {
            StandIn.MAIN.execute(() -> ((LifecycleOwner) activity).getLifecycle().addObserver(new DefaultLifecycleObserver() {
                @Override
                public void onStop(LifecycleOwner owner) {
                    reg.remove();
                }
            }));
        }
    }

    private final class QueryRegistration implements FirestoreStore.Registration, ListenerRegistration {
        private final Executor executor;
        private final EventListener<QuerySnapshot> listener;
        private volatile boolean active = true;
        private List<QueryDocumentSnapshot> last;

        QueryRegistration(Executor executor, EventListener<QuerySnapshot> listener) {
            this.executor = executor;
            this.listener = listener;
        }

        @Override
        public void refresh() {
            List<QueryDocumentSnapshot> now = evaluate();
            if (last != null && same(last, now)) return;
            List<QueryDocumentSnapshot> before = last == null ? Collections.emptyList() : last;
            last = now;
            QuerySnapshot snap = new QuerySnapshot(Query.this, now, QuerySnapshot.changes(before, now), new SnapshotMetadata(false, false));
            executor.execute(() -> {
                if (active) listener.onEvent(snap, null);
            });
        }

        private boolean same(List<QueryDocumentSnapshot> a, List<QueryDocumentSnapshot> b) {
            if (a.size() != b.size()) return false;
            for (int i = 0; i < a.size(); i++) {
                if (!a.get(i).getReference().getPath().equals(b.get(i).getReference().getPath())) return false;
                if (!a.get(i).data.equals(b.get(i).data)) return false;
            }
            return true;
        }

        @Override
        public void remove() {
            active = false;
            FirestoreStore.registrations.remove(this);
        }
    }
}
