/*
 * Writes a list and two booleans to a Parcel as numbered fields (1 for the list, 2 and 3 for the
 * flags) inside one object block. The block is opened by beginObject and closed by finishObject.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FlaggedListParcel extends ParcelableBase {
    public static final Parcelable.Creator<FlaggedListParcel> CREATOR = new BundleCreator(6);

    public final List items;
    public final boolean flagOne;
    public final boolean flagTwo;

    public FlaggedListParcel(ArrayList arrayList, boolean flagOne, boolean flagTwo) {
        this.items = arrayList;
        this.flagOne = flagOne;
        this.flagTwo = flagTwo;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int header = ParcelWriter.beginObject(20293, parcel);
        // The list is written through an unmodifiable view, so the writer cannot change the stored
        // items.
        ParcelWriter.writeList(parcel, 1, Collections.unmodifiableList(this.items), false);
        ParcelWriter.writeHeader(parcel, 2, 4);
        // Booleans are written as an int, 1 for true and 0 for false, each after its own field
        // header.
        parcel.writeInt(this.flagOne ? 1 : 0);
        ParcelWriter.writeHeader(parcel, 3, 4);
        parcel.writeInt(this.flagTwo ? 1 : 0);
        ParcelWriter.finishObject(header, parcel);
    }
}
