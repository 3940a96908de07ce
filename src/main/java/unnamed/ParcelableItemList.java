/*
 * Holds a list and an integer count, compares and hashes them by both fields, and writes both to a
 * Parcel as a header-framed object for CREATOR to read back.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ParcelableItemList extends ParcelableBase {

    public static final Parcelable.Creator<ParcelableItemList> CREATOR = new BundleCreator(23);
    public final List items;
    public final int count;

    public ParcelableItemList(ArrayList items, int count) {
        this.items = items;
        this.count = count;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ParcelableItemList)) {
            return false;
        }
        ParcelableItemList other = (ParcelableItemList) obj;
        return Preconditions.equal(this.items, other.items)
                && this.count == other.count;
    }

    @Override
    public final int hashCode() {
        Integer num = count;
        return Arrays.hashCode(new Object[]{items, num});
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        Preconditions2.checkNotNull(parcel);
        // The position returned here is handed to finishObjectHeader once both fields are written,
        // and the fields are tagged 1 for the list and 2 for the count.
        int headerStart = Checks.beginObjectHeader(20293, parcel);
        Checks.writeList(parcel, 1, this.items, false);
        // Field 2 is declared with a 4-byte size, matching the single int written next.
        Checks.writeHeader(parcel, 2, 4);
        parcel.writeInt(this.count);
        Checks.finishObjectHeader(headerStart, parcel);
    }
}
