// Stand-in internals (firebase-firestore is not served here): the in-process backend store behind the stand-in classes of com.google.firebase.firestore.
package com.google.firebase.firestore;

import com.google.firebase.StandIn;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in internals: the in-process Firestore backend of one run. Documents are kept by path
 * ("cameras/abc"); each commit applies its writes atomically and then re-evaluates every active
 * snapshot listener, which is told about a change on its executor (the main looper by default).
 */
final class FirestoreStore {
    private FirestoreStore() {}

    static final Object LOCK = new Object();
    static final TreeMap<String, Map<String, Object>> docs = new TreeMap<>();
    static final List<Registration> registrations = new CopyOnWriteArrayList<>();

    interface Registration {
        /** Re-evaluates the listened target and dispatches a snapshot when it changed. */
        void refresh();
    }

    static final int SET = 0, UPDATE = 1, DELETE = 2;

    static final class Op {
        final String path;
        final int kind;
        final Map<String, Object> data;     // SET
        final SetOptions options;           // SET
        final List<FieldPath> updatePaths;  // UPDATE
        final List<Object> updateValues;    // UPDATE

        Op(String path, int kind, Map<String, Object> data, SetOptions options, List<FieldPath> updatePaths, List<Object> updateValues) {
            this.path = path;
            this.kind = kind;
            this.data = data;
            this.options = options;
            this.updatePaths = updatePaths;
            this.updateValues = updateValues;
        }
    }

    static void reset() {
        synchronized (LOCK) {
            docs.clear();
            registrations.clear();
        }
    }

    static Map<String, Object> read(String path) {
        synchronized (LOCK) {
            Map<String, Object> d = docs.get(path);
            return d == null ? null : copy(d);
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copy(Map<String, Object> d) {
        return (Map<String, Object>) StandIn.deepCopy(d);
    }

    /** Applies all writes or none; then refreshes the listeners. */
    static void commit(List<Op> ops) throws FirebaseFirestoreException {
        synchronized (LOCK) {
            for (Op op : ops) {
                // The backend's security rules check the stored owner (resource.data), so an update
                // of a document that no longer exists is denied, as the app expects of a removed
                // camera or monitor (an open database would answer NOT_FOUND).
                if (op.kind == UPDATE && !docs.containsKey(op.path))
                    throw new FirebaseFirestoreException("PERMISSION_DENIED: Missing or insufficient permissions.", FirebaseFirestoreException.Code.PERMISSION_DENIED);
            }
            for (Op op : ops) apply(op);
            for (Registration r : registrations) r.refresh();
        }
    }

    @SuppressWarnings("unchecked")
    private static void apply(Op op) {
        switch (op.kind) {
            case DELETE:
                docs.remove(op.path);
                break;
            case SET: {
                Map<String, Object> old = docs.get(op.path);
                Map<String, Object> incoming = (Map<String, Object>) StandIn.toPlain(op.data);
                if (!op.options.merge || old == null) {
                    Map<String, Object> doc = new LinkedHashMap<>();
                    if (op.options.merge && op.options.fields != null) {
                        for (FieldPath f : op.options.fields) setAtPath(doc, f.segments, valueAtPath(incoming, f.segments));
                    } else {
                        for (Map.Entry<String, Object> e : incoming.entrySet()) mergeInto(doc, e.getKey(), e.getValue(), op.options.merge);
                    }
                    docs.put(op.path, doc);
                } else if (op.options.fields == null) {
                    for (Map.Entry<String, Object> e : incoming.entrySet()) mergeInto(old, e.getKey(), e.getValue(), true);
                } else {
                    for (FieldPath f : op.options.fields) setAtPath(old, f.segments, valueAtPath(incoming, f.segments));
                }
                break;
            }
            case UPDATE: {
                Map<String, Object> doc = docs.get(op.path);
                for (int i = 0; i < op.updatePaths.size(); i++)
                    setAtPath(doc, op.updatePaths.get(i).segments, StandIn.toPlain(op.updateValues.get(i)));
                break;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Object valueAtPath(Map<String, Object> map, List<String> segments) {
        Object cur = map;
        for (String s : segments) {
            // A field named in the merge mask but missing from the input data deletes that field
            // here. The library instead rejects such a set() with IllegalArgumentException.
            if (!(cur instanceof Map)) return FieldValue.delete();
            Map<String, Object> m = (Map<String, Object>) cur;
            if (!m.containsKey(s)) return FieldValue.delete();
            cur = m.get(s);
        }
        return cur;
    }

    @SuppressWarnings("unchecked")
    private static void mergeInto(Map<String, Object> target, String key, Object value, boolean merge) {
        if (merge && value instanceof Map && target.get(key) instanceof Map) {
            Map<String, Object> child = (Map<String, Object>) target.get(key);
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) mergeInto(child, e.getKey(), e.getValue(), true);
            return;
        }
        applyValue(target, key, value);
    }

    @SuppressWarnings("unchecked")
    static void setAtPath(Map<String, Object> doc, List<String> segments, Object value) {
        Map<String, Object> cur = doc;
        for (int i = 0; i < segments.size() - 1; i++) {
            Object next = cur.get(segments.get(i));
            if (!(next instanceof Map)) {
                if (value instanceof FieldValue.DeleteFieldValue) return;
                next = new LinkedHashMap<String, Object>();
                cur.put(segments.get(i), next);
            }
            cur = (Map<String, Object>) next;
        }
        applyValue(cur, segments.get(segments.size() - 1), value);
    }

    /** Puts one value, resolving FieldValue sentinels against the current value. */
    @SuppressWarnings("unchecked")
    private static void applyValue(Map<String, Object> parent, String key, Object value) {
        if (value instanceof FieldValue.DeleteFieldValue) {
            parent.remove(key);
        } else if (value instanceof FieldValue.NumericIncrementFieldValue) {
            Number operand = ((FieldValue.NumericIncrementFieldValue) value).operand;
            Object old = parent.get(key);
            if (old instanceof Long && operand instanceof Long) parent.put(key, (Long) old + (Long) operand);
            else if (old instanceof Number) parent.put(key, ((Number) old).doubleValue() + operand.doubleValue());
            else parent.put(key, operand instanceof Long ? operand : operand.doubleValue());
        } else if (value instanceof FieldValue.ArrayUnionFieldValue) {
            Object old = parent.get(key);
            List<Object> list = old instanceof List ? new ArrayList<>((List<Object>) old) : new ArrayList<>();
            for (Object o : ((FieldValue.ArrayUnionFieldValue) value).elements) {
                Object p = clean(StandIn.toPlain(o));
                if (!list.contains(p)) list.add(p);
            }
            parent.put(key, list);
        } else if (value instanceof FieldValue.ArrayRemoveFieldValue) {
            Object old = parent.get(key);
            List<Object> list = old instanceof List ? new ArrayList<>((List<Object>) old) : new ArrayList<>();
            for (Object o : ((FieldValue.ArrayRemoveFieldValue) value).elements) {
                Object p = clean(StandIn.toPlain(o));
                while (list.remove(p)) { /* removes every instance */ }
            }
            parent.put(key, list);
        } else {
            parent.put(key, clean(value));
        }
    }

    /** Resolves nested sentinels (server timestamps) and stores dates as Timestamps. */
    @SuppressWarnings("unchecked")
    private static Object clean(Object v) {
        // The server timestamp is taken from the local clock as soon as it is written. Readers
        // never see the pending null or the estimate that the library reports before the backend
        // answers.
        if (v instanceof FieldValue.ServerTimestampFieldValue) return Timestamp.now();
        if (v instanceof Date) return new Timestamp((Date) v);
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                // A nested delete sentinel is dropped without an error, even in a set() without
                // merge. For that call the library throws IllegalArgumentException.
                if (e.getValue() instanceof FieldValue.DeleteFieldValue) continue;
                Object inner = e.getValue();
                if (inner instanceof FieldValue.ArrayUnionFieldValue) inner = StandIn.toPlain(((FieldValue.ArrayUnionFieldValue) inner).elements);
                else if (inner instanceof FieldValue.ArrayRemoveFieldValue) inner = new ArrayList<>();
                else if (inner instanceof FieldValue.NumericIncrementFieldValue) inner = ((FieldValue.NumericIncrementFieldValue) inner).operand;
                out.put(e.getKey(), clean(inner));
            }
            return out;
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<Object>) v) out.add(clean(o));
            return out;
        }
        return v;
    }

    // ------------------------------------------------------------------ value order

    static int typeOrder(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp || v instanceof Date) return 3;
        if (v instanceof String) return 4;
        if (v instanceof byte[]) return 5;
        if (v instanceof DocumentReference) return 6;
        if (v instanceof GeoPoint) return 7;
        if (v instanceof List) return 8;
        return 9;
    }

    @SuppressWarnings("unchecked")
    static int compareValues(Object a, Object b) {
        a = a instanceof Date ? new Timestamp((Date) a) : a;
        b = b instanceof Date ? new Timestamp((Date) b) : b;
        int ta = typeOrder(a), tb = typeOrder(b);
        if (ta != tb) return Integer.compare(ta, tb);
        switch (ta) {
            case 0: return 0;
            case 1: return Boolean.compare((Boolean) a, (Boolean) b);
            case 2: {
                Number na = (Number) a, nb = (Number) b;
                if (na instanceof Long && nb instanceof Long) return Long.compare(na.longValue(), nb.longValue());
                // Double.compare sorts NaN above every other number. Firestore sorts NaN before
                // all other numbers.
                return Double.compare(na.doubleValue(), nb.doubleValue());
            }
            case 3: return ((Timestamp) a).compareTo((Timestamp) b);
            case 4: return ((String) a).compareTo((String) b);
            case 5: {
                byte[] x = (byte[]) a, y = (byte[]) b;
                for (int i = 0; i < Math.min(x.length, y.length); i++) if (x[i] != y[i]) return Integer.compare(x[i] & 0xff, y[i] & 0xff);
                return Integer.compare(x.length, y.length);
            }
            case 6: return ((DocumentReference) a).getPath().compareTo(((DocumentReference) b).getPath());
            case 7: return ((GeoPoint) a).compareTo((GeoPoint) b);
            case 8: {
                List<Object> x = (List<Object>) a, y = (List<Object>) b;
                for (int i = 0; i < Math.min(x.size(), y.size()); i++) {
                    int c = compareValues(x.get(i), y.get(i));
                    if (c != 0) return c;
                }
                return Integer.compare(x.size(), y.size());
            }
            default: {
                List<String> ka = new ArrayList<>(((Map<String, Object>) a).keySet()), kb = new ArrayList<>(((Map<String, Object>) b).keySet());
                java.util.Collections.sort(ka);
                java.util.Collections.sort(kb);
                for (int i = 0; i < Math.min(ka.size(), kb.size()); i++) {
                    int c = ka.get(i).compareTo(kb.get(i));
                    if (c != 0) return c;
                    c = compareValues(((Map<String, Object>) a).get(ka.get(i)), ((Map<String, Object>) b).get(kb.get(i)));
                    if (c != 0) return c;
                }
                return Integer.compare(ka.size(), kb.size());
            }
        }
    }

    static boolean valuesEqual(Object a, Object b) {
        return typeOrder(a) == typeOrder(b) && compareValues(a, b) == 0;
    }

    /** Value at a field path of a document; NOT_PRESENT when missing. */
    static final Object NOT_PRESENT = new Object();

    @SuppressWarnings("unchecked")
    static Object field(String docId, Map<String, Object> data, FieldPath path) {
        if (path.isDocumentId()) return docId;
        Object cur = data;
        for (String s : path.segments) {
            if (!(cur instanceof Map) || !((Map<String, Object>) cur).containsKey(s)) return NOT_PRESENT;
            cur = ((Map<String, Object>) cur).get(s);
        }
        return cur;
    }

    static String autoId() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        java.util.Random r = new java.security.SecureRandom();
        for (int i = 0; i < 20; i++) sb.append(chars.charAt(r.nextInt(chars.length())));
        return sb.toString();
    }
}
