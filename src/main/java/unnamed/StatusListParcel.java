/*
 * A Parcelable pairing a status code with a list. It writes the code as field 1 and the list as
 * field 2 inside an object header.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class StatusListParcel
        extends ParcelableBase {
    public static final Parcelable.Creator<StatusListParcel> CREATOR = new ListCreator(6);
    public final int statusCode;
    public List items;

    public StatusListParcel(int n, List list) {
        this.statusCode = n;
        this.items = list;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int n) {
        // The value returned here is passed to finishObjectHeader, so every field write must
        // happen between the two calls.
        n = ParcelWriter.beginObjectHeader(20293, parcel);
        ParcelWriter.writeHeader(parcel, 1, 4);
        parcel.writeInt(this.statusCode);
        ParcelWriter.writeList(parcel, 2, this.items, false);
        ParcelWriter.finishObjectHeader(n, parcel);
    }
}
