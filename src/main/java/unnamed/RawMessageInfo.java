/*
 * Holds a default instance, an info string with its object table, and flags that the constructor
 * decodes from the info string's leading chars.
 */
package unnamed;

public final class RawMessageInfo {
    public final String info;
    public final Object[] objects;
    public final int flags;
    public final androidx.datastore.preferences.protobuf.a defaultInstance;

    public RawMessageInfo(androidx.datastore.preferences.protobuf.d protobuf, String str, Object[] objArr) {
        this.defaultInstance = protobuf;
        this.info = str;
        this.objects = objArr;
        // The flags are packed into the leading chars, 13 bits per char below the surrogate range.
        char charAt = str.charAt(0);
        if (charAt < 55296) {
            this.flags = charAt;
            return;
        }
        // Each char at or above 55296 contributes its low 13 bits and the loop continues; the
        // first lower char ends it. For example, chars 57345 then 2 give 1 | (2 << 13) = 16385.
        int i = charAt & 8191;
        int i2 = 13;
        int i3 = 1;
        while (true) {
            int i4 = i3 + 1;
            char charAt2 = str.charAt(i3);
            if (charAt2 < 55296) {
                this.flags = i | (charAt2 << i2);
                return;
            }
            i |= (charAt2 & 8191) << i2;
            i2 += 13;
            i3 = i4;
        }
    }
}
