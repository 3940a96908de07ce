/*
 * Multimap that keeps one List per key in backingMap, with new lists made by factory and totalSize
 * counting all values. Both fields are transient, so custom serialization writes the factory and
 * then the map, and rebuilds the count on reading.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.SortedMap;

public final class ListMultimap extends com.google.common.collect.a implements Serializable {
    public transient Map backingMap;
    public transient int totalSize;
    public transient CollectionFactory factory;

    /**
     * Reads must follow the order of writeObject. Every stored list must be non-empty, or
     * checkState fails; lists of sizes 2 and 3 give totalSize 5.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        this.factory = (CollectionFactory) Objects.requireNonNull(stream.readObject());

        this.backingMap = (Map) Objects.requireNonNull(stream.readObject());
        this.totalSize = 0;
        for (Collection collection : (Collection<Collection>) this.backingMap.values()) {
            Preconditions4.checkState(!collection.isEmpty());
            this.totalSize += collection.size();
        }
    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.defaultWriteObject();
        stream.writeObject(this.factory);
        stream.writeObject(this.backingMap);
    }

    /**
     * Builds the map view once and caches it in the inherited field c; NavigableMap is tested
     * before SortedMap because every NavigableMap is also a SortedMap.
     */
    @Override
    public final Map a() {
        Map map = this.c;
        if (map == null) {

            map = this.backingMap instanceof NavigableMap ? new NavigableAsMap(this, (NavigableMap) this.backingMap) : this.backingMap instanceof SortedMap ? new SortedAsMap(this, (SortedMap) this.backingMap) : new AsMap(this, this.backingMap);
            this.c = map;
        }
        return map;
    }

    /**
     * Each list is cleared before the map, so lists already handed out also end up empty.
     */
    public final void clearAll() {
        for (Collection collection : (Collection<Collection>) this.backingMap.values()) {
            collection.clear();
        }
        this.backingMap.clear();
        this.totalSize = 0;
    }

    /**
     * The factory must return a List, or the cast throws.
     */
    public final Collection createCollection() {
        return (List) this.factory.get();
    }

    public ListMultimap() {
        super(0);
    }
}
