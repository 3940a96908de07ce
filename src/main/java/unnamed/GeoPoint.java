/*
 * Holds an immutable latitude and longitude, with the range checked on construction. As a metadata
 * entry it supplies no wrapped format, no wrapped bytes and no metadata fields.
 */
package unnamed;

public final class GeoPoint implements MetadataEntry {
    public final float latitude;
    public final float longitude;

    @Override
    public final TrackFormat getWrappedFormat() {
        return null;
    }

    @Override
    public final byte[] getWrappedBytes() {
        return null;
    }

    @Override
    public final void populateMetadata(MetadataBuilder builder) {
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && GeoPoint.class == obj.getClass()) {
            GeoPoint other = (GeoPoint) obj;
            if (this.latitude != other.latitude || this.longitude != other.longitude) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Seeds with 17 (527 is 17 * 31) and combines the two float hashes, so equal coordinates
        // give equal hashes.
        return ((((Float) Float.valueOf(this.latitude)).hashCode() + 527) * 31) + ((Float) Float.valueOf(this.longitude)).hashCode();
    }

    @Override
    public final String toString() {
        return "xyz: latitude=" + this.latitude + ", longitude=" + this.longitude;
    }

    public GeoPoint(float latitude, float longitude) {
        // Both ranges are inclusive: latitude 90.0 passes, while 90.1 or a longitude of -180.5
        // fails the check.
        boolean valid = latitude >= -90.0f && latitude <= 90.0f && longitude >= -180.0f && longitude <= 180.0f;
        ParcelWriter.checkArgument("Invalid latitude or longitude", valid);
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
