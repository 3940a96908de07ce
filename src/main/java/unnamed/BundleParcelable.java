/*
 * Wraps a Bundle so it can be written into a Parcel as field 1, between an object header that is
 * opened before the write and closed after it.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class BundleParcelable extends ParcelableBase {
    public final Bundle bundle;
    public BundleParcelable(Bundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // The returned position must be handed to finishObjectHeader once every field is written.
        int originalPosition = ParcelWriter.beginObjectHeader(20293, parcel);
        ParcelWriter.writeBundle(parcel, 1, this.bundle, false);
        ParcelWriter.finishObjectHeader(originalPosition, parcel);
    }

    public static final Parcelable.Creator<BundleParcelable> CREATOR = new BundleCreator(16);
}
