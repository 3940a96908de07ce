/*
 * Holds one wake-lock event and writes it to a Parcel as numbered fields. Every field is set once
 * in the constructor. All are final except sessionTag, which can be reassigned later.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.WorkSource;

public final class WakeLockRecord extends ParcelableBase {
    public static final Parcelable.Creator<WakeLockRecord> CREATOR = new CredentialsCreator(25);
    public final long elapsedRealtime;
    public final boolean background;
    public final String wakeLockName;
    public final long timestamp;
    public final WorkSource workSource;
    public final String packageName;
    public final int[] uids;
    public final boolean held;
    public String sessionTag;

    public WakeLockRecord(long timestamp, boolean held, WorkSource workSource, String wakeLockName, int[] uids, boolean background, String packageName, long elapsedRealtime, String sessionTag) {
        this.timestamp = timestamp;
        this.held = held;
        this.workSource = workSource;
        this.wakeLockName = wakeLockName;
        this.uids = uids;
        this.background = background;
        this.packageName = packageName;
        this.elapsedRealtime = elapsedRealtime;
        this.sessionTag = sessionTag;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // A null parcel is rejected before any header is written.
        Preconditions2.checkNotNull(parcel);
        // The returned value is handed back to finishObjectHeader to close the object after the
        // last field.
        int header = ParcelWriter.beginObjectHeader(20293, parcel);
        // Fixed-size fields get a header carrying their size in bytes: 8 for longs, 4 for ints.
        // Booleans are written as 1 or 0. Fields are numbered 1 to 9 in this order.
        ParcelWriter.writeFieldHeader(parcel, 1, 8);
        parcel.writeLong(this.timestamp);
        ParcelWriter.writeFieldHeader(parcel, 2, 4);
        parcel.writeInt(this.held ? 1 : 0);
        ParcelWriter.writeParcelable(parcel, 3, this.workSource, flags, false);
        ParcelWriter.writeString(parcel, 4, this.wakeLockName, false);
        ParcelWriter.writeIntArray(parcel, 5, this.uids, false);
        ParcelWriter.writeFieldHeader(parcel, 6, 4);
        parcel.writeInt(this.background ? 1 : 0);
        ParcelWriter.writeString(parcel, 7, this.packageName, false);
        ParcelWriter.writeFieldHeader(parcel, 8, 8);
        parcel.writeLong(this.elapsedRealtime);
        ParcelWriter.writeString(parcel, 9, this.sessionTag, false);
        ParcelWriter.finishObjectHeader(header, parcel);
    }
}
