/*
 * Parcelable value that pairs two byte arrays, compares and hashes them by content, and writes
 * them as two numbered fields inside an object header.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/** Holds two byte arrays and writes them to a parcel. */
public final class ByteArrayPairParcelable extends ParcelableBase {

  public static final Parcelable.Creator<ByteArrayPairParcelable> CREATOR =
      new IntParcelCreator(14);
  public final byte[] firstBytes;
  public final byte[] secondBytes;

  public ByteArrayPairParcelable(byte[] firstBytes, byte[] secondBytes) {
    this.firstBytes = firstBytes;
    this.secondBytes = secondBytes;
  }

  @Override
  public final boolean equals(Object obj) {
    if (!(obj instanceof ByteArrayPairParcelable)) {
      return false;
    }

    ByteArrayPairParcelable that = (ByteArrayPairParcelable) obj;
    // Compares array contents rather than references; two null arrays in the same slot count as
    // equal.
    return Arrays.equals(firstBytes, that.firstBytes)
        && Arrays.equals(secondBytes, that.secondBytes);
  }

  @Override
  public final int hashCode() {
    // deepHashCode hashes each array by content, which keeps hashCode consistent with equals.
    return Arrays.deepHashCode(new Object[] {firstBytes, secondBytes});
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    // The position returned here must be passed to finishObjectHeader after both fields are
    // written, so the two calls bracket the field writes.
    int headerPosition = ParcelWriter.beginObjectHeader(20293, parcel);
    ParcelWriter.writeByteArray(parcel, 1, firstBytes, false);
    ParcelWriter.writeByteArray(parcel, 2, secondBytes, false);
    ParcelWriter.finishObjectHeader(headerPosition, parcel);
  }
}
