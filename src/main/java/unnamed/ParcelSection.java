/*
 * Reads and writes keyed sections in a Parcel, each starting with two ints: its byte size and its
 * key. Writers call beginSection for each key, which back-patches the previous section's size.
 * Readers call seekToKey to hop from header to header before endPosition. createChild opens a
 * nested view that shares the same caches.
 */
package unnamed;

import android.os.Parcel;
import android.util.SparseIntArray;

public final class ParcelSection extends SectionedParcel {
  public final SparseIntArray offsets;
  public final int startPosition;
  public final int endPosition;
  public final Parcel parcel;
  public final String indent;
  public int pendingKey;
  public int nextKey;
  public int position;

  public ParcelSection(Parcel parcel) {
    // Spans from the current data position to the end of the data, with no indent and fresh
    // caches.
    this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new CacheMap(0), new CacheMap(0), new CacheMap(0));
  }

  @Override
  public final ParcelSection createChild() {
    final int startPosition = this.parcel.dataPosition();
    // The child ends where the parent's current section ends, or at the parent's end if no section
    // has been read yet.
    return new ParcelSection(
        parcel,
        startPosition,
        position == this.startPosition ? this.endPosition : position,
        CodeHelpers.concat(new StringBuilder(), indent, "  "),
        readCache,
        writeCache,
        classCache);
  }

  @Override
  public final boolean seekToKey(int key) {
    // Keys are compared by their decimal string form
    while (position < endPosition) {
      if (nextKey == key) {
        return true;
      }
      // String order differs from numeric order: seeking 9 past key 10 keeps going because "10"
      // sorts before "9".
      if (String.valueOf(nextKey).compareTo(String.valueOf(key)) > 0) {
        return false;
      } else {
        parcel.setDataPosition(position);
        final int sectionSize = parcel.readInt();
        nextKey = parcel.readInt();
        position += sectionSize;
      }
    }
    return nextKey == key;
  }

  @Override
  public final void beginSection(int key) {
    // Back-patch the size of the previously opened section
    if (pendingKey >= 0) {
      final int sizePosition = offsets.get(pendingKey);
      int endOffset = parcel.dataPosition();
      parcel.setDataPosition(sizePosition);
      // The size runs from the size slot to here, header included, so adding it to a header
      // position lands on the next header: a section opened at 100 and closed at 140 stores 40.
      parcel.writeInt(endOffset - sizePosition);
      parcel.setDataPosition(endOffset);
    }
    pendingKey = key;
    offsets.put(key, parcel.dataPosition());
    parcel.writeInt(0);
    parcel.writeInt(key);
  }

  public ParcelSection(
      Parcel parcel,
      int startPosition,
      int endPosition,
      String indent,
      CacheMap readCache,
      CacheMap writeCache,
      CacheMap classCache) {
    super(readCache, writeCache, classCache);
    offsets = new SparseIntArray();
    pendingKey = -1;
    nextKey = -1;
    this.parcel = parcel;
    this.startPosition = startPosition;
    this.endPosition = endPosition;
    this.position = startPosition;
    this.indent = indent;
  }
}
