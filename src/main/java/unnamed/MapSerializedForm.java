/*
 * Stores an ImmutableMap as two parallel arrays for Java serialization and rebuilds a map from
 * them in readResolve. Entries are copied in entry-set order, so keys[i] pairs with values[i], and
 * the pairs are put into ImmutableMapBuilder in that same order.
 */
package unnamed;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

/** Serialized representation for an ImmutableMap. */
public final class MapSerializedForm implements Serializable {
  public final Object[] keys;
  public final Object[] values;

  public MapSerializedForm(ImmutableMap<?, ?> map) {
    // Array length comes from the ArrayBackedImmutableMap size field, so the cast requires that
    // map type.
    int size = ((ArrayBackedImmutableMap) map).size;
    this.keys = new Object[size];
    this.values = new Object[size];
    int i = 0;
    for (Map.Entry<?, ?> entry : map.entrySet()) {
      keys[i] = entry.getKey();
      values[i] = entry.getValue();
      i++;
    }
  }

  public final Object readResolve() {
    if ((Object) keys instanceof ImmutableSet) {
      ImmutableSet<?> keySet = (ImmutableSet<?>) (Object) keys;
      ImmutableCollection<?> valueCollection = (ImmutableCollection<?>) (Object) values;
      Iterator<?> keyItr = keySet.iterator();
      Iterator<?> valueItr = valueCollection.iterator();
      final ImmutableMapBuilder builder = new ImmutableMapBuilder(keySet.size(), 4);
      while (keyItr.hasNext()) {
        builder.put(keyItr.next(), valueItr.next());
      }
      return builder.build();
    }

    // The builder is sized to the stored key count.
    final ImmutableMapBuilder builder = new ImmutableMapBuilder(keys.length, 4);
    for (int i = 0; i < keys.length; i++) {
      builder.put(keys[i], values[i]);
    }
    return builder.build();
  }
}
