/*
 * Saved view state that adds a checked flag after the superclass data in a Parcel.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableState extends AbstractSavedState {
    public static final Parcelable.Creator<ParcelableState> CREATOR = new SavedStateCreator(2);
    public boolean checked;

    public ParcelableState(Parcelable parcelable) {
        super(parcelable);
    }

    public ParcelableState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        // Must mirror writeToParcel: superclass fields first, then one int. Any value other than 1
        // reads as false.
        checked = parcel.readInt() == 1;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // Stored as 1 for true and 0 for false.
        parcel.writeInt(checked ? 1 : 0);
    }
}
