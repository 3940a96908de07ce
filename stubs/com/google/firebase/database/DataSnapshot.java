// Stand-in for com.google.firebase.database.DataSnapshot (firebase-database is not served here).
package com.google.firebase.database;

import com.google.firebase.StandIn;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for com.google.firebase.database.DataSnapshot: an immutable copy of one node. */
public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;              // stored form (TreeMap, Long, Double, String, Boolean) or null
    private final List<String> childOrder;  // order of getChildren(); null = key order

    DataSnapshot(DatabaseReference ref, Object node, List<String> childOrder) {
        this.ref = ref;
        this.node = node;
        this.childOrder = childOrder;
    }

    public DatabaseReference getRef() { return ref; }

    public String getKey() { return ref.getKey(); }

    public boolean exists() { return node != null; }

    /**
     * Always null in this stub, since priorities are never stored, unlike Firebase, which returns
     * the priority set on the node.
     */
    public Object getPriority() { return null; }

    @SuppressWarnings("unchecked")
    public DataSnapshot child(String path) {
        Object cur = node;
        for (String s : DatabaseStore.split(path)) cur = cur instanceof Map ? ((Map<String, Object>) cur).get(s) : null;
        return new DataSnapshot(ref.child(path), cur, null);
    }

    public boolean hasChild(String path) { return child(path).exists(); }

    public boolean hasChildren() { return node instanceof Map && !((Map<?, ?>) node).isEmpty(); }

    public long getChildrenCount() { return node instanceof Map ? keys().size() : 0; }

    @SuppressWarnings("unchecked")
    private List<String> keys() {
        if (!(node instanceof Map)) return new ArrayList<>();
        return childOrder != null ? childOrder : new ArrayList<>(((Map<String, Object>) node).keySet());
    }

    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        for (String k : keys()) out.add(new DataSnapshot(ref.child(k), ((Map<String, Object>) node).get(k), null));
        return out;
    }

    public Object getValue() { return export(node); }

    /**
     * The flag is ignored in this stub, unlike Firebase, where true gives the export form with
     * priority and value wrappers.
     */
    public Object getValue(boolean useExportFormat) { return export(node); }

    public <T> T getValue(Class<T> valueType) { return StandIn.convert(getValue(), valueType); }

    public <T> T getValue(GenericTypeIndicator<T> t) {
        Type type = ((ParameterizedType) t.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        return StandIn.convert(getValue(), type);
    }

    /** As Firebase: maps with integer keys that are mostly filled become lists; whole doubles become longs. */
    @SuppressWarnings("unchecked")
    static Object export(Object node) {
        if (node instanceof Double && ((Double) node) == Math.rint((Double) node) && !Double.isInfinite((Double) node))
            return ((Double) node).longValue();
        if (!(node instanceof Map)) return node;
        Map<String, Object> m = (Map<String, Object>) node;
        int max = -1;
        boolean allInts = true;
        for (String k : m.keySet()) {
            Integer i = DatabaseStore.intKey(k);
            if (i == null || i < 0) { allInts = false; break; }
            max = Math.max(max, i);
        }
        if (allInts && !m.isEmpty() && max < 2 * m.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(export(m.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : m.entrySet()) out.put(e.getKey(), export(e.getValue()));
        return out;
    }

    @Override
    public String toString() { return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }"; }
}
