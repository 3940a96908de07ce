/*
 * Key-set view of a map whose values are collections, tied to a GroupedMap that keeps a totalSize
 * count across those collections. Queries go straight to the map or its keySet. remove clears the
 * value collection and subtracts its size from owner.totalSize. clear removes each entry through
 * this view's own iterator rather than clearing the map directly.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class MapKeySet extends KeySetBase {
  public final Map map;
  public final GroupedMap owner;

  public MapKeySet(GroupedMap owner, Map map) {
    this.owner = owner;
    // getClass() throws NullPointerException for a null map, so a view never wraps null.
    map.getClass();
    this.map = map;
  }


  @Override
  public final void clear() {
    // The iterator is built over map.entrySet(), so each remove() goes through EntryIterator
    // rather than Map.clear.
    Iterator iterator = this.iterator();
    while (((EntryIterator) iterator).hasNext()) {
      iterator.next();
      iterator.remove();
    }
  }


  @Override
  public final boolean contains(Object o) {

    return this.map.containsKey(o);

  }


  @Override
  public final boolean containsAll(Collection collection) {

    return this.map.keySet().containsAll(collection);

  }


  @Override
  public final boolean equals(Object object) {
    {
      return this == object || this.map.keySet().equals(object);

    }
  }


  @Override
  public final int hashCode() {

    return this.map.keySet().hashCode();

  }


  @Override
  public final boolean isEmpty() {

    return this.map.isEmpty();

  }

  @Override
  public final Iterator iterator() {
    Iterator iter = this.map.entrySet().iterator();
    return new EntryIterator(this, iter);
  }


  @Override
  public final boolean remove(Object object) {
    // E.g. a key mapped to [a, b] empties that collection, lowers totalSize by 2 and returns true.
    // An absent key, or one mapped to an empty collection, returns false.
    Collection coll = (Collection) this.map.remove(object);
    int size = 0;
    if (coll != null) {
      size = coll.size();
      coll.clear();
      GroupedMap list = this.owner;
      list.totalSize -= size;
    }
    return size > 0;
  }


  @Override
  public final int size() {

    return this.map.size();

  }
}
