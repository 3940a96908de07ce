/*
 * Wraps an Intent so it can be written to a Parcel as a headered object whose field 1 is the
 * intent. Reading goes through the shared CREATOR.
 */
package unnamed;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable wrapper for the {@link Intent}.
 */
public final class IntentParcelable extends ParcelableBase {
    public static final Parcelable.Creator<IntentParcelable> CREATOR = new ParcelableCreator(18);
    public final Intent intent;

    public IntentParcelable(Intent intent) {
        this.intent = intent;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The start position returned here must be passed to finishObjectHeader after all fields
        // are written.
        int start = ParcelWriter.beginObjectHeader(20293, out);
        ParcelWriter.writeParcelable(out, 1, intent, flags, false);
        ParcelWriter.finishObjectHeader(start, out);
    }
}
