/*
 * Immutable set of a CompactMap's entries, kept as an array of the given size next to the map
 * itself. Copying and iteration go through the list from getList(), while membership is answered
 * by looking the key up in the map, not by scanning the array.
 */
package unnamed;

import java.util.Map;

public final class ImmutableEntrySet extends ImmutableSet {
  public final transient Object[] entries;
  public final transient CompactMap map;
  public final transient int size;

  public ImmutableEntrySet(CompactMap map, Object[] entries, int size) {
    this.map = map;
    this.entries = entries;
    this.size = size;
  }

  @Override
  public final RegularSet asList() {
    return new EntrySetList(this);
  }

  @Override
  public final boolean isPartialView() {
    // Always reports itself as a partial view.
    return true;
  }

  @Override
  public final int copyIntoArray(int offset, Object[] dst) {
    return getList().copyIntoArray(offset, dst);
  }

  @Override
  public final IndexedListIterator2 entryListIterator() {
    return getList().listIterator(0);
  }

  @Override
  public final boolean contains(Object target) {
    // Anything that is not a Map.Entry is never contained.
    if (target instanceof Map.Entry<?,?>) {
      Map.Entry<?,?> entry = (Map.Entry<?,?>) target;
      Object key = entry.getKey();
      Object value = entry.getValue();
      // An entry counts only when its value is non-null and equals the map's value for that key.
      // So (k, null) is always absent, and (k, 2) is absent when the map holds (k, 3).
      return value != null && value.equals(map.get(key));
    }
    return false;
  }

  @Override
  public final int size() {
    return size;
  }

  @Override
  public Object writeReplace() {
    return super.writeReplace();
  }
}
