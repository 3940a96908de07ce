/*
 * Parcelable saved state that writes an int index and a boolean enabled flag after the
 * superclass's data.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class SavedState2 extends ParcelableState {

  public static final Parcelable.Creator<SavedState2> CREATOR = new StateCreator(13);
  public int index;

  public boolean enabled;

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeInt(index);
    // The boolean travels as 1 or 0, and reading treats any non-zero value as true. Both fields
    // must be read in the same order they were written.
    dest.writeInt(enabled ? 1 : 0);
  }


  public SavedState2(Parcel in, ClassLoader loader) {
    super(in, loader);
    index = in.readInt();
    enabled = in.readInt() != 0;
  }

  public SavedState2(Parcelable superState) {
    super(superState);
  }
}
