/*
 * A Parcelable record of nine fields, written as a framed layout with field ids 1 to 9. CREATOR is
 * a RecordCreator built with 17 and handles the reading side.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class SessionRecord extends ParcelableBase {
    public static final Parcelable.Creator<SessionRecord> CREATOR = new RecordCreator(17);
    public final int type;

    public final int subtype;

    public final int flags;

    public final long endTime;

    public final long startTime;

    public final String title;

    public final String message;

    public final int code;

    public final int level;

    /**
     * The constructor takes startTime before endTime, which is the reverse of the field
     * declaration order.
     */
    public SessionRecord(int type, int subtype, int flags, long startTime, long endTime, String title, String message, int code, int level) {
        this.type = type;
        this.subtype = subtype;
        this.flags = flags;
        this.startTime = startTime;
        this.endTime = endTime;
        this.title = title;
        this.message = message;
        this.code = code;
        this.level = level;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int parcelFlags) {
        // The start position returned here must be passed to finishHeader after every field has
        // been written.
        int headerStart = Checks.beginHeader(20293, parcel);
        // Each writeHeader call gives the field id and the payload size: 4 bytes for an int and 8
        // for a long. startTime is field 4 and endTime is field 5.
        Checks.writeHeader(parcel, 1, 4);
        parcel.writeInt(this.type);
        Checks.writeHeader(parcel, 2, 4);
        parcel.writeInt(this.subtype);
        Checks.writeHeader(parcel, 3, 4);
        parcel.writeInt(this.flags);
        Checks.writeHeader(parcel, 4, 8);
        parcel.writeLong(this.startTime);
        Checks.writeHeader(parcel, 5, 8);
        parcel.writeLong(this.endTime);
        // The two strings, fields 6 and 7, go through writeString instead of a fixed-size header.
        Checks.writeString(parcel, 6, this.title, false);
        Checks.writeString(parcel, 7, this.message, false);
        Checks.writeHeader(parcel, 8, 4);
        parcel.writeInt(this.code);
        Checks.writeHeader(parcel, 9, 4);
        parcel.writeInt(this.level);
        Checks.finishHeader(headerStart, parcel);
    }
}
