// Stand-in internals (firebase-database is not served here): the in-process backend store behind the stand-in classes of com.google.firebase.database.
package com.google.firebase.database;

import com.google.firebase.StandIn;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in internals: the in-process Realtime Database tree of one run (nested maps in key
 * order; leaves are Long, Double, String, Boolean). Every write re-evaluates the active
 * listeners, which are called on the main looper.
 */
final class DatabaseStore {
    private DatabaseStore() {}

    static final Object LOCK = new Object();

    /** RTDB key order: 32-bit integer keys first (numerically), then the rest as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = intKey(a), ib = intKey(b);
        if (ia != null && ib != null) return ia.compareTo(ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    };

    static Integer intKey(String k) {
        if (k.isEmpty() || k.length() > 11) return null;
        if (k.equals("-") || (k.startsWith("0") && k.length() > 1) || k.startsWith("-0")) return null;
        try {
            return Integer.parseInt(k);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Static, so every database instance writes to this one tree in this stub, unlike Firebase,
     * which keeps separate data per database.
     */
    static TreeMap<String, Object> root = new TreeMap<>(KEY_ORDER);
    static final List<Registration> registrations = new CopyOnWriteArrayList<>();

    interface Registration {
        void refresh();
    }

    static void reset() {
        synchronized (LOCK) {
            root = new TreeMap<>(KEY_ORDER);
            registrations.clear();
        }
    }

    static List<String> split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out;
    }

    @SuppressWarnings("unchecked")
    static Object get(List<String> path) {
        Object cur = root;
        for (String s : path) {
            if (!(cur instanceof Map)) return null;
            cur = ((Map<String, Object>) cur).get(s);
        }
        return cur;
    }

    /** Writes a value (null deletes) and prunes emptied parents. The caller holds the lock. */
    @SuppressWarnings("unchecked")
    static void put(List<String> path, Object value) {
        Object stored = toNode(value, get(path));
        if (path.isEmpty()) {
            root = stored instanceof TreeMap ? (TreeMap<String, Object>) stored : new TreeMap<>(KEY_ORDER);
            return;
        }
        List<Map<String, Object>> chain = new ArrayList<>();
        Map<String, Object> cur = root;
        chain.add(cur);
        for (int i = 0; i < path.size() - 1; i++) {
            Object next = cur.get(path.get(i));
            if (!(next instanceof Map)) {
                if (stored == null) return;
                next = new TreeMap<String, Object>(KEY_ORDER);
                cur.put(path.get(i), next);
            }
            cur = (Map<String, Object>) next;
            chain.add(cur);
        }
        if (stored == null) cur.remove(path.get(path.size() - 1));
        else cur.put(path.get(path.size() - 1), stored);
        for (int i = chain.size() - 1; i > 0; i--) {
            if (chain.get(i).isEmpty()) chain.get(i - 1).remove(path.get(i - 1));
        }
    }

    /** Converts an app value (bean, list, map, server value) to a stored node; null for empty. */
    @SuppressWarnings("unchecked")
    static Object toNode(Object value, Object old) {
        Object v = StandIn.toPlain(value);
        if (v instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) v;
            if (m.containsKey(".sv")) return serverValue(m.get(".sv"), old);
            if (m.containsKey(".value")) return toNode(m.get(".value"), old);
            TreeMap<String, Object> out = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<String, Object> e : m.entrySet()) {
                if (e.getKey().startsWith(".")) continue;
                Object oldChild = old instanceof Map ? ((Map<String, Object>) old).get(e.getKey()) : null;
                Object child = toNode(e.getValue(), oldChild);
                if (child != null) out.put(e.getKey(), child);
            }
            return out.isEmpty() ? null : out;
        }
        if (v instanceof List) {
            TreeMap<String, Object> out = new TreeMap<>(KEY_ORDER);
            List<Object> l = (List<Object>) v;
            for (int i = 0; i < l.size(); i++) {
                Object child = toNode(l.get(i), null);
                if (child != null) out.put(String.valueOf(i), child);
            }
            return out.isEmpty() ? null : out;
        }
        if (v instanceof java.util.Date) return ((java.util.Date) v).getTime();
        if (v == null || v instanceof Long || v instanceof Double || v instanceof String || v instanceof Boolean) return v;
        throw new DatabaseException("Failed to parse node with class " + v.getClass());
    }

    @SuppressWarnings("unchecked")
    private static Object serverValue(Object op, Object old) {
        // Uses the device clock in this stub, where Firebase fills in the server's time.
        if ("timestamp".equals(op)) return System.currentTimeMillis();
        if (op instanceof Map && ((Map<String, Object>) op).containsKey("increment")) {
            Number d = (Number) ((Map<String, Object>) op).get("increment");
            if (old instanceof Long && d instanceof Long) return (Long) old + (Long) d;
            if (old instanceof Number) return ((Number) old).doubleValue() + d.doubleValue();
            return d;
        }
        throw new DatabaseException("Invalid server value " + op);
    }

    static void notifyListeners() {
        for (Registration r : registrations) r.refresh();
    }

    /** Deep copy of a stored node. */
    @SuppressWarnings("unchecked")
    static Object copy(Object node) {
        if (node instanceof Map) {
            TreeMap<String, Object> out = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) out.put(e.getKey(), copy(e.getValue()));
            return out;
        }
        return node;
    }

    /** Order of values: null, false, true, numbers, strings, objects. */
    static int compareValues(Object a, Object b) {
        int ta = rank(a), tb = rank(b);
        if (ta != tb) return Integer.compare(ta, tb);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (Boolean.FALSE.equals(v)) return 1;
        if (Boolean.TRUE.equals(v)) return 2;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long lastPushTime;
    private static final int[] lastRandChars = new int[12];

    /** Chronologically ordered push ids, as Firebase makes them. */
    static synchronized String pushId() {
        long now = System.currentTimeMillis();
        boolean duplicateTime = now == lastPushTime;
        lastPushTime = now;
        char[] timeStampChars = new char[8];
        for (int i = 7; i >= 0; i--) {
            timeStampChars[i] = PUSH_CHARS.charAt((int) (now % 64));
            now = now / 64;
        }
        StringBuilder id = new StringBuilder(new String(timeStampChars));
        java.util.Random r = new java.util.Random();
        if (!duplicateTime) {
            for (int i = 0; i < 12; i++) lastRandChars[i] = r.nextInt(64);
        } else {
            int i;
            for (i = 11; i >= 0 && lastRandChars[i] == 63; i--) lastRandChars[i] = 0;
            if (i >= 0) lastRandChars[i]++;
        }
        for (int i = 0; i < 12; i++) id.append(PUSH_CHARS.charAt(lastRandChars[i]));
        return id.toString();
    }
}
