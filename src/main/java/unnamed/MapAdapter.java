/*
 * Map with two modes, chosen by the constructor. Mode 1 owns a new HashMap and forwards every call
 * to it. Mode 0 wraps a given map and hides any entry whose key is null from containsKey,
 * containsValue, get, size, isEmpty, keySet, entrySet, equals and hashCode. put, putAll, remove,
 * clear and values go straight to the delegate in both modes. percentTrue reports the share of
 * values that are flagged.
 */
package unnamed;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class MapAdapter<K, V> extends AbstractMapBase implements Map<K, V> {

    // 0: view over a map that hides its null key, 1: plain HashMap
    public final int mode;
    public final Map<K, V> delegate;

    public MapAdapter() {
        super(5);
        this.mode = 1;
        this.delegate = new HashMap<>();
    }

    public MapAdapter(Map<K, V> delegate) {
        super(5);
        this.mode = 0;
        this.delegate = delegate;
    }

    @Override
    public boolean containsKey(Object key) {
        switch (mode) {
            case 0:
                // A null key reports false even when the delegate holds one.
                return key != null && hasKey(key);
            default:
                return hasKey(key);
        }
    }

    @Override
    public boolean containsValue(Object value) {
        switch (mode) {
            case 0: {
                // Scans the items drawn from the null-key-filtered entrySet, matching a null value
                // by identity and any other by equals, so a value stored only under the null key
                // is not found.
                Iterator iterator = entrySet().iterator();
                ReadOnlyIterator values = new TransformingIterator(iterator, 0);
                if (value == null) {
                    while (values.hasNext()) {
                        if (values.next() == null) {
                            return true;
                        }
                    }
                } else {
                    while (values.hasNext()) {
                        if (value.equals(values.next())) {
                            return true;
                        }
                    }
                }
                return false;
            }
            default:
                return hasValue(value);
        }
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        switch (mode) {
            case 0:
                return CollectionViews.filter(entries(), (Map.Entry<K, V> entry) -> entry.getKey() != null);
            default:
                return entries();
        }
    }

    @Override
    public boolean equals(Object o) {
        switch (mode) {
            case 0:
                // Compared through MapEquality rather than the delegate's equals; mode 1 also
                // treats the same instance as equal without asking the map.
                return o != null && MapEquality.equalsMaps(this, o);
            default:
                return equalsMap(o);
        }
    }

    @Override
    public V get(Object key) {
        switch (mode) {
            case 0:
                return key == null ? null : lookup(key);
            default:
                return lookup(key);
        }
    }

    @Override
    public int hashCode() {
        switch (mode) {
            case 0:
                // Hashed from the filtered entry set, so the hidden null-key entry does not change
                // the result.
                return CollectionViews.setHashCode(entrySet());
            default:
                return hashMapCode();
        }
    }

    @Override
    public boolean isEmpty() {
        switch (mode) {
            case 0:
                // {null→x} counts as empty because its single entry is the hidden one.
                return isEmptyMap() || sizeMap() == 1 && hasKey(null);
            default:
                return isEmptyMap();
        }
    }

    @Override
    public Set<K> keySet() {
        switch (mode) {
            case 0:
                return CollectionViews.filter(keys(), (K k) -> k != null);
            default:
                return keys();
        }
    }

    @Override
    public final void clear() {
        getMap().clear();
    }

    public final boolean hasKey(Object key) {
        return getMap().containsKey(key);
    }

    public final boolean hasValue(Object value) {
        return getMap().containsValue(value);
    }

    public final Set<Map.Entry<K, V>> entries() {
        return getMap().entrySet();
    }

    public final boolean equalsMap(Object obj) {
        return obj == this || getMap().equals(obj);
    }

    public final V lookup(Object key) {
        return getMap().get(key);
    }

    public final int hashMapCode() {
        return getMap().hashCode();
    }

    public final boolean isEmptyMap() {
        return getMap().isEmpty();
    }

    public final Set<K> keys() {
        return getMap().keySet();
    }

    /**
     * Writes are not filtered, so put(null, v) in mode 0 stores an entry that the read methods
     * then hide.
     */
    @Override
    public final V put(K key, V value) {
        return getMap().put(key, value);
    }

    @Override
    public final void putAll(Map<? extends K, ? extends V> map) {
        getMap().putAll(map);
    }

    @Override
    public final V remove(Object key) {
        return getMap().remove(key);
    }

    @Override
    public int size() {
        switch (mode) {
            case 0:
                // {null→a, "k"→b} gives 2 minus 1, so size is 1.
                return sizeMap() - (hasKey(null) ? 1 : 0);
            default:
                return sizeMap();
        }
    }

    public final int sizeMap() {
        return getMap().size();
    }

    /**
     * Not filtered, so in mode 0 the collection can hold one more value than size() reports.
     */
    @Override
    public final Collection<V> values() {
        return getMap().values();
    }

    @Override
    public final Object unwrap() {
        return delegate;
    }

    public final Map<K, V> getMap() {
        return delegate;
    }

    /**
     * Every value must be Flaggable, or the cast throws. An empty map gives 0.0, and 3 flagged out
     * of 4 gives 75.0.
     */
    public double percentTrue() {
        if (this.delegate.isEmpty()) {
            return 0.0;
        }

        int count = 0;
        int total = 0;

        for (Flaggable flaggable : (Collection<Flaggable>) this.delegate.values()) {
            total++;
            if (flaggable.isFlagged()) {
                count++;
            }
        }

        return ((double) count / total) * 100.0;
    }
}
