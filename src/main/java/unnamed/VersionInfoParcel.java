/*
 * Parcelable record of a version string, major and minor numbers, a testing flag and a local flag.
 * The three-argument constructor passes patch 0 and local false to the five-number form. That form
 * builds the string from major, minor and testing, then fills the fields. writeToParcel writes
 * fields 2 to 6 inside a header opened and closed around them.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class VersionInfoParcel extends ParcelableBase {
    public static final Parcelable.Creator<VersionInfoParcel> CREATOR = new IndexedCreator(3);
    public final String version;
    public final int major;
    public final int minor;
    public final boolean testing;
    public final boolean local;

    public VersionInfoParcel(
            String version, int major, int minor, boolean testing, boolean local) {
        this.version = version;
        this.major = major;
        this.minor = minor;
        this.testing = testing;
        this.local = local;
    }

    public VersionInfoParcel(int major, int minor, int patch, boolean testing, boolean local) {
        this(versionString(major, minor, testing), major, minor, testing, local);
    }

    /**
     * Capacity sums both numbers' digit counts, 13, one separator and the suffix length; major 12,
     * minor 3 gives 2+1+13+1+1=18. The suffix is "0" when testing and "1" otherwise.
     */
    private static String versionString(int major, int minor, boolean testing) {
        String str = testing ? "0" : "1";
        int length = String.valueOf(major).length();
        int prefixLength = String.valueOf(minor).length() + (length + 13);
        StringBuilder sb = new StringBuilder(str.length() + (prefixLength + 1));
        MessageFormatter.appendPair(major, minor, "afma-sdk-a-v", ".", sb);
        return StringUtils2.appendAndBuild(sb, ".", str);
    }

    public VersionInfoParcel(int major, int minor, boolean testing) {
        this(major, minor, 0, testing, false);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // finishHeader needs the position that beginHeader returns, so the two calls must pair
        // around all field writes.
        int beginHeader = ParcelWriter.beginHeader(20293, parcel);
        ParcelWriter.writeString(parcel, 2, this.version, false);
        // Each int and boolean field is declared as 4 bytes, and booleans are written as 1 or 0.
        ParcelWriter.writeFieldHeader(parcel, 3, 4);
        parcel.writeInt(this.major);
        ParcelWriter.writeFieldHeader(parcel, 4, 4);
        parcel.writeInt(this.minor);
        ParcelWriter.writeFieldHeader(parcel, 5, 4);
        parcel.writeInt(this.testing ? 1 : 0);
        ParcelWriter.writeFieldHeader(parcel, 6, 4);
        parcel.writeInt(this.local ? 1 : 0);
        ParcelWriter.finishHeader(beginHeader, parcel);
    }

    public static VersionInfoParcel current() {
        return new VersionInfoParcel(12451000, 12451000, true);
    }
}
