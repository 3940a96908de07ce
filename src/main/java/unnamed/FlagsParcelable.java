/*
 * Writes three booleans to a Parcel as fields 2, 3 and 4 of one object block, each as an int 1 or
 * 0 after its header; field number 1 is never written. The second constructor copies the three
 * flags out of a FlagsHolder.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class FlagsParcelable extends ParcelableBase {
    public static final Parcelable.Creator<FlagsParcelable> CREATOR = new IntParcelCreator(17);

    public final boolean flagOne;
    public final boolean flagTwo;
    public final boolean flagThree;

    public FlagsParcelable(boolean flagOne, boolean flagTwo, boolean flagThree) {
        this.flagOne = flagOne;
        this.flagTwo = flagTwo;
        this.flagThree = flagThree;
    }

    public FlagsParcelable(FlagsHolder holder) {
        this(holder.flagOne, holder.flagTwo, holder.flagThree);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // finishObject takes the value returned here, so the two calls must bracket all the field
        // writes.
        int header = ParcelWriter.beginObject(20293, parcel);
        ParcelWriter.writeHeader(parcel, 2, 4);
        parcel.writeInt(this.flagOne ? 1 : 0);
        ParcelWriter.writeHeader(parcel, 3, 4);
        parcel.writeInt(this.flagTwo ? 1 : 0);
        ParcelWriter.writeHeader(parcel, 4, 4);
        parcel.writeInt(this.flagThree ? 1 : 0);
        ParcelWriter.finishObject(header, parcel);
    }
}
