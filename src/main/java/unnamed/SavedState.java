/*
 * Saved view state that adds one string, written after the base state and read back in that same
 * order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class SavedState extends BaseSavedState {
    public static final Parcelable.Creator<SavedState> CREATOR = new StateCreator(2);
    public String text;
    public SavedState(Parcel serializable) {
        super(serializable, 0);
        text = serializable.readString();
    }

    @Override
    public final void writeToParcel(Parcel serializable, int dest) {
        super.writeToParcel(serializable, dest);
        serializable.writeString(text);
    }

    /**
     * Building from a parent state leaves text null until it is assigned.
     */
    public SavedState(Parcelable parcelable) {
        super(parcelable);
    }
}
