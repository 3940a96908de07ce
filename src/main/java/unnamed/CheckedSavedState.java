/*
 * Extends a view's saved state with one checked flag. writeToParcel writes the superclass data
 * first and then the flag as a single byte, 1 for true and 0 for false.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

public final class CheckedSavedState extends View.BaseSavedState {
    public static final Creator<CheckedSavedState> CREATOR = new TypedParcelCreator(3);

    /**
     * Set by the owning view before the state is written. The byte written for it comes after all
     * superclass fields.
     */
    public boolean checked;

    @Override public final void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeByte((byte) (checked ? 1 : 0));
    }

    public CheckedSavedState(Parcel in) {
        super(in);
    }

    public CheckedSavedState(Parcelable superState) {
        super(superState);
    }
}
