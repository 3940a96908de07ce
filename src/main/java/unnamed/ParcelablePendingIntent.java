/*
 * Parcelable wrapper around one PendingIntent, which the constructor checks for null. Equality and
 * hash code depend only on the wrapped intent. writeToParcel stores the intent as field 1 between
 * an object header start and finish, and CREATOR rebuilds instances from a parcel.
 */
package unnamed;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public final class ParcelablePendingIntent extends ParcelableBase {
    public static final Parcelable.Creator<ParcelablePendingIntent> CREATOR = new ParcelCreators(12);
    public final PendingIntent pendingIntent;

    public ParcelablePendingIntent(PendingIntent pendingIntent) {
        Preconditions2.checkNotNull(pendingIntent);
        this.pendingIntent = pendingIntent;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof ParcelablePendingIntent) {
            return EqualityHelper.equal(pendingIntent, ((ParcelablePendingIntent) obj).pendingIntent);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{pendingIntent});
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // The value returned here must be passed to finishObjectHeader after every field has been
        // written.
        int header = ParcelWriter.beginObjectHeader(20293, parcel);
        ParcelWriter.writePendingIntent(parcel, 1, pendingIntent, i, false);
        ParcelWriter.finishObjectHeader(header, parcel);
    }
}
