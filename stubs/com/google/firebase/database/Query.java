// Stand-in for com.google.firebase.database.Query (firebase-database is not served here).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandIn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for com.google.firebase.database.Query: order (key, child, value), bounds and limits
 * evaluated over the in-process tree; value and child listeners are told of every change.
 */
public class Query {
    static final int BY_KEY = 0, BY_CHILD = 1, BY_VALUE = 2;

    final FirebaseDatabase database;
    final List<String> path;
    private final int orderBy;
    private final String orderChild;
    private final Object startValue, endValue;
    private final String startKey, endKey;
    private final boolean hasStart, hasEnd, startExclusive, endExclusive;
    private final int limit;
    private final boolean limitLast;
    private final boolean filtered;

    Query(FirebaseDatabase database, List<String> path) {
        this(database, path, BY_KEY, null, false, null, null, false, false, null, null, false, 0, false, false);
    }

    private Query(FirebaseDatabase database, List<String> path, int orderBy, String orderChild,
                  boolean hasStart, Object startValue, String startKey, boolean startExclusive,
                  boolean hasEnd, Object endValue, String endKey, boolean endExclusive, int limit, boolean limitLast, boolean filtered) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.orderChild = orderChild;
        this.hasStart = hasStart;
        this.startValue = startValue;
        this.startKey = startKey;
        this.startExclusive = startExclusive;
        this.hasEnd = hasEnd;
        this.endValue = endValue;
        this.endKey = endKey;
        this.endExclusive = endExclusive;
        this.limit = limit;
        this.limitLast = limitLast;
        this.filtered = filtered;
    }

    public DatabaseReference getRef() { return new DatabaseReference(database, path); }

    /**
     * Unlike the real SDK, which throws IllegalArgumentException on a second orderBy call, this
     * replaces the earlier ordering and keeps any bounds and limit already set.
     */
    private Query order(int by, String child) {
        return new Query(database, path, by, child, hasStart, startValue, startKey, startExclusive, hasEnd, endValue, endKey, endExclusive, limit, limitLast, true);
    }

    public Query orderByKey() { return order(BY_KEY, null); }

    /**
     * Priority ordering is not kept in this stub: it orders by key, while the real SDK orders
     * children by their priority.
     */
    public Query orderByPriority() { return order(BY_KEY, null); }

    public Query orderByChild(String path) { return order(BY_CHILD, path); }

    public Query orderByValue() { return order(BY_VALUE, null); }

    /**
     * No check is made for an earlier bound, so a later startAt, startAfter or equalTo simply
     * replaces it (and end() likewise for endAt); the real SDK throws IllegalArgumentException
     * when such a bound is set twice.
     */
    private Query start(Object value, String key, boolean exclusive) {
        return new Query(database, path, orderBy, orderChild, true, value, key, exclusive, hasEnd, endValue, endKey, endExclusive, limit, limitLast, true);
    }

    private Query end(Object value, String key, boolean exclusive) {
        return new Query(database, path, orderBy, orderChild, hasStart, startValue, startKey, startExclusive, true, value, key, exclusive, limit, limitLast, true);
    }

    public Query startAt(String value) { return start(value, null, false); }
    public Query startAt(double value) { return start(value, null, false); }
    public Query startAt(boolean value) { return start(value, null, false); }
    public Query startAt(String value, String key) { return start(value, key, false); }
    public Query startAt(double value, String key) { return start(value, key, false); }
    public Query startAt(boolean value, String key) { return start(value, key, false); }
    public Query startAfter(String value) { return start(value, null, true); }
    public Query startAfter(double value) { return start(value, null, true); }
    public Query startAfter(boolean value) { return start(value, null, true); }
    public Query endAt(String value) { return end(value, null, false); }
    public Query endAt(double value) { return end(value, null, false); }
    public Query endAt(boolean value) { return end(value, null, false); }
    public Query endAt(String value, String key) { return end(value, key, false); }
    public Query endAt(double value, String key) { return end(value, key, false); }
    public Query endAt(boolean value, String key) { return end(value, key, false); }
    public Query endBefore(String value) { return end(value, null, true); }
    public Query endBefore(double value) { return end(value, null, true); }
    public Query endBefore(boolean value) { return end(value, null, true); }
    public Query equalTo(String value) { return start(value, null, false).end(value, null, false); }
    public Query equalTo(double value) { return start(value, null, false).end(value, null, false); }
    public Query equalTo(boolean value) { return start(value, null, false).end(value, null, false); }
    public Query equalTo(String value, String key) { return start(value, key, false).end(value, key, false); }

    public Query limitToFirst(int limit) {
        if (limit <= 0) throw new IllegalArgumentException("Limit must be a positive integer!");
        // A second limit overwrites the first here, whereas the real SDK throws
        // IllegalArgumentException when a limit is already set.
        return new Query(database, path, orderBy, orderChild, hasStart, startValue, startKey, startExclusive, hasEnd, endValue, endKey, endExclusive, limit, false, true);
    }

    public Query limitToLast(int limit) {
        if (limit <= 0) throw new IllegalArgumentException("Limit must be a positive integer!");
        return new Query(database, path, orderBy, orderChild, hasStart, startValue, startKey, startExclusive, hasEnd, endValue, endKey, endExclusive, limit, true, true);
    }

    /**
     * Does nothing in this stub; the real SDK keeps this location's data cached locally while
     * synced.
     */
    public void keepSynced(boolean keepSynced) { }

    // ------------------------------------------------------------------ evaluation

    @SuppressWarnings("unchecked")
    private Object orderValue(String key, Object child) {
        if (orderBy == BY_KEY) return key;
        if (orderBy == BY_VALUE) return child;
        Object cur = child;
        for (String s : DatabaseStore.split(orderChild)) cur = cur instanceof Map ? ((Map<String, Object>) cur).get(s) : null;
        return cur;
    }

    private int compareEntry(String ka, Object va, String kb, Object vb) {
        if (orderBy == BY_KEY) return DatabaseStore.KEY_ORDER.compare(ka, kb);
        int c = DatabaseStore.compareValues(va instanceof Map ? null : va, vb instanceof Map ? null : vb);
        if (orderBy == BY_CHILD || orderBy == BY_VALUE) {
            int ra = va instanceof Map ? 1 : 0, rb = vb instanceof Map ? 1 : 0;
            if (ra != rb) return Integer.compare(ra, rb);
        }
        return c != 0 ? c : DatabaseStore.KEY_ORDER.compare(ka, kb);
    }

    private int compareToBound(String key, Object ov, Object boundValue, String boundKey) {
        // A number or boolean bound is turned into its text and compared as a key, while the real
        // SDK rejects non-string bounds when ordering by key.
        if (orderBy == BY_KEY) return DatabaseStore.KEY_ORDER.compare(key, String.valueOf(boundValue));
        int c = DatabaseStore.compareValues(ov instanceof Map ? null : ov, boundValue);
        if (ov instanceof Map && boundValue != null) c = 1;
        if (c != 0 || boundKey == null) return c;
        return DatabaseStore.KEY_ORDER.compare(key, boundKey);
    }

    /** The node at this location, and the order of its children that pass the query. Caller holds the lock. */
    @SuppressWarnings("unchecked")
    Object[] evaluate() {
        Object node = DatabaseStore.get(path);
        if (!filtered || !(node instanceof Map)) return new Object[]{DatabaseStore.copy(node), null};
        Map<String, Object> m = (Map<String, Object>) node;
        List<String> keys = new ArrayList<>(m.keySet());
        keys.sort((a, b) -> compareEntry(a, orderValue(a, m.get(a)), b, orderValue(b, m.get(b))));
        List<String> kept = new ArrayList<>();
        for (String k : keys) {
            Object ov = orderValue(k, m.get(k));
            if (hasStart) {
                int c = compareToBound(k, ov, startValue, startKey);
                if (c < 0 || c == 0 && startExclusive) continue;
            }
            if (hasEnd) {
                int c = compareToBound(k, ov, endValue, endKey);
                if (c > 0 || c == 0 && endExclusive) continue;
            }
            kept.add(k);
        }
        if (limit > 0 && kept.size() > limit)
            kept = limitLast ? new ArrayList<>(kept.subList(kept.size() - limit, kept.size())) : new ArrayList<>(kept.subList(0, limit));
        java.util.TreeMap<String, Object> out = new java.util.TreeMap<>(DatabaseStore.KEY_ORDER);
        for (String k : kept) out.put(k, DatabaseStore.copy(m.get(k)));
        return new Object[]{out.isEmpty() ? null : out, kept};
    }

    @SuppressWarnings("unchecked")
    DataSnapshot snapshot() {
        synchronized (DatabaseStore.LOCK) {
            Object[] r = evaluate();
            return new DataSnapshot(getRef(), r[0], (List<String>) r[1]);
        }
    }

    /**
     * The task is already complete with a snapshot of the in-process tree; the real get() asks the
     * server and completes asynchronously.
     */
    public Task<DataSnapshot> get() { return Tasks.forResult(snapshot()); }

    // ------------------------------------------------------------------ listeners

    private final Map<Object, DatabaseStore.Registration> ownRegistrations = new HashMap<>();

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        ValueRegistration reg = new ValueRegistration(listener, false);
        synchronized (DatabaseStore.LOCK) {
            database.listeners.put(key(listener), reg);
            DatabaseStore.registrations.add(reg);
            reg.refresh();
        }
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        ValueRegistration reg = new ValueRegistration(listener, true);
        synchronized (DatabaseStore.LOCK) {
            reg.refresh();
        }
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        ChildRegistration reg = new ChildRegistration(listener);
        synchronized (DatabaseStore.LOCK) {
            database.listeners.put(key(listener), reg);
            DatabaseStore.registrations.add(reg);
            reg.refresh();
        }
        return listener;
    }

    private Object key(Object listener) { return new java.util.AbstractMap.SimpleEntry<>(System.identityHashCode(listener), listener); }

    public void removeEventListener(ValueEventListener listener) { remove(listener); }

    public void removeEventListener(ChildEventListener listener) { remove(listener); }

    private void remove(Object listener) {
        if (listener == null) throw new NullPointerException("listener must not be null");
        synchronized (DatabaseStore.LOCK) {
            DatabaseStore.Registration reg = database.listeners.remove(key(listener));
            if (reg != null) {
                DatabaseStore.registrations.remove(reg);
                if (reg instanceof ValueRegistration) ((ValueRegistration) reg).active = false;
                if (reg instanceof ChildRegistration) ((ChildRegistration) reg).active = false;
            }
        }
    }

    /**
     * This stub never calls onCancelled, whereas the real SDK calls it when the listener is
     * refused, for example by security rules.
     */
    private final class ValueRegistration implements DatabaseStore.Registration {
        private final ValueEventListener listener;
        private final boolean once;
        volatile boolean active = true;
        private boolean first = true;
        private Object last;

        ValueRegistration(ValueEventListener listener, boolean once) {
            this.listener = listener;
            this.once = once;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void refresh() {
            Object[] r = evaluate();
            if (!first && Objects.equals(r[0], last)) return;
            first = false;
            last = r[0];
            DataSnapshot snap = new DataSnapshot(getRef(), r[0], (List<String>) r[1]);
            StandIn.MAIN.execute(() -> {
                if (active) listener.onDataChange(snap);
            });
        }
    }

    private final class ChildRegistration implements DatabaseStore.Registration {
        private final ChildEventListener listener;
        volatile boolean active = true;
        private List<String> lastKeys = new ArrayList<>();
        private Map<String, Object> lastValues = new HashMap<>();

        ChildRegistration(ChildEventListener listener) { this.listener = listener; }

        @Override
        @SuppressWarnings("unchecked")
        public void refresh() {
            Object[] r = evaluate();
            Map<String, Object> now = r[0] instanceof Map ? (Map<String, Object>) r[0] : new HashMap<>();
            List<String> keys = r[1] != null ? (List<String>) r[1] : new ArrayList<>(now.keySet());
            List<Runnable> events = new ArrayList<>();
            DatabaseReference base = getRef();
            for (String k : lastKeys) {
                if (!now.containsKey(k)) {
                    DataSnapshot s = new DataSnapshot(base.child(k), lastValues.get(k), null);
                    events.add(() -> listener.onChildRemoved(s));
                }
            }
            List<String> survivors = new ArrayList<>();
            for (String k : lastKeys) if (now.containsKey(k)) survivors.add(k);
            for (int i = 0; i < keys.size(); i++) {
                String k = keys.get(i);
                String prev = i == 0 ? null : keys.get(i - 1);
                DataSnapshot s = new DataSnapshot(base.child(k), now.get(k), null);
                if (!lastValues.containsKey(k)) {
                    events.add(() -> listener.onChildAdded(s, prev));
                } else {
                    if (!Objects.equals(lastValues.get(k), now.get(k))) events.add(() -> listener.onChildChanged(s, prev));
                    int oldPos = survivors.indexOf(k);
                    List<String> newSurvivors = new ArrayList<>();
                    for (String n : keys) if (survivors.contains(n)) newSurvivors.add(n);
                    if (oldPos != newSurvivors.indexOf(k)) events.add(() -> listener.onChildMoved(s, prev));
                }
            }
            lastKeys = new ArrayList<>(keys);
            lastValues = new HashMap<>(now);
            for (Runnable e : events) StandIn.MAIN.execute(() -> {
                if (active) e.run();
            });
        }
    }
}
