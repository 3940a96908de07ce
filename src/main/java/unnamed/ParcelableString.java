/*
 * Parcelable wrapper around one non-null string, compared and hashed by that string alone and
 * written to a parcel as field 2 inside an object header.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public final class ParcelableString extends ParcelableBase {
    public static final Parcelable.Creator<ParcelableString> CREATOR = new ParcelCreator(2);
    public final String value;

    public ParcelableString(String value) {
        // Rejecting null here lets equals and hashCode use value without checks.
        Preconditions2.checkNotNull(value);
        this.value = value;
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof ParcelableString)) {
            return false;
        }
        return this.value.equals(((ParcelableString) obj).value);
    }

    public final int hashCode() {
        return Arrays.hashCode(new Object[]{this.value});
    }

    public final void writeToParcel(Parcel parcel, int flags) {
        // finishObjectHeader takes the position returned by beginObjectHeader, so the two calls
        // must stay paired around the field writes.
        int beginObjectHeader = ParcelWriter.beginObjectHeader(20293, parcel);
        ParcelWriter.writeString(parcel, 2, this.value, false);
        ParcelWriter.finishObjectHeader(beginObjectHeader, parcel);
    }
}
