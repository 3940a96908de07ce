package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A simple parcelable wrapper for holding an int.
 */
public final class IntParcelable extends ParcelableBase {

  public static final Parcelable.Creator<IntParcelable> CREATOR = new IntParcelCreator(6);

  public final int value;

  public IntParcelable(int value) {
    this.value = value;
  }

  /**
   * The header is opened first and finished last, with the header value it returned, so the object
   * length can be written around field 2.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // object header, then field 2 written as a 4-byte int
    int header = ParcelWriter.beginHeader(20293, dest);
    ParcelWriter.writeHeader(dest, 2, 4);
    dest.writeInt(value);
    ParcelWriter.finishHeader(header, dest);
  }
}
