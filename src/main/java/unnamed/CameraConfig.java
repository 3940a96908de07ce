/*
 * Holds one camera configuration record and writes it into an Android Parcel as numbered fields.
 * Most fields can be changed after construction, but thumbnail, createdTime and owner are final.
 * The copy constructor copies each field value, and writeToParcel puts every field between a begin
 * marker and an end marker.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class CameraConfig extends ParcelableBase {
    public static final Parcelable.Creator<CameraConfig> CREATOR = new SafeParcelableCreator(28);

    public String deviceId;
    public String label;
    public SettingsData settings;

    public long startTime;
    public boolean enabled;
    public String title;
    public final ParcelableItem thumbnail;
    public long endTime;
    public ParcelableItem preview;

    public final long createdTime;
    public final ParcelableItem owner;

    /**
     * Copies field by field, so both instances point to the same settings and item objects; a
     * change made through one instance shows in the other. A null argument fails the check before
     * any field is set.
     */
    public CameraConfig(CameraConfig other) {
        Preconditions2.checkNotNull(other);
        this.deviceId = other.deviceId;
        this.label = other.label;
        this.settings = other.settings;
        this.startTime = other.startTime;
        this.enabled = other.enabled;
        this.title = other.title;
        this.thumbnail = other.thumbnail;
        this.endTime = other.endTime;
        this.preview = other.preview;
        this.createdTime = other.createdTime;
        this.owner = other.owner;
    }

    public CameraConfig(String deviceId, String label, SettingsData settings, long startTime, boolean enabled, String title,
                        ParcelableItem thumbnail, long endTime, ParcelableItem preview, long createdTime, ParcelableItem owner) {
        this.deviceId = deviceId;
        this.label = label;
        this.settings = settings;
        this.startTime = startTime;
        this.enabled = enabled;
        this.title = title;
        this.thumbnail = thumbnail;
        this.endTime = endTime;
        this.preview = preview;
        this.createdTime = createdTime;
        this.owner = owner;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // endObject needs the returned header position to close the object, so every field write
        // must come between these two calls.
        int header = ParcelWriter.beginObject(20293, parcel);
        ParcelWriter.writeString(parcel, 2, this.deviceId, false);
        ParcelWriter.writeString(parcel, 3, this.label, false);
        ParcelWriter.writeParcelable(parcel, 4, this.settings, flags, false);
        // Primitives have no helper here: a header with the field number and byte size (8 for a
        // long, 4 for an int) is written first, then the raw value.
        long startTime = this.startTime;
        ParcelWriter.writeHeader(parcel, 5, 8);
        parcel.writeLong(startTime);
        boolean enabled = this.enabled;
        ParcelWriter.writeHeader(parcel, 6, 4);
        // Booleans are written as an int, 1 for true and 0 for false.
        parcel.writeInt(enabled ? 1 : 0);
        ParcelWriter.writeString(parcel, 7, this.title, false);
        ParcelWriter.writeParcelable(parcel, 8, this.thumbnail, flags, false);
        long endTime = this.endTime;
        ParcelWriter.writeHeader(parcel, 9, 8);
        parcel.writeLong(endTime);
        ParcelWriter.writeParcelable(parcel, 10, this.preview, flags, false);
        long createdTime = this.createdTime;
        ParcelWriter.writeHeader(parcel, 11, 8);
        parcel.writeLong(createdTime);
        ParcelWriter.writeParcelable(parcel, 12, this.owner, flags, false);
        ParcelWriter.endObject(header, parcel);
    }
}
