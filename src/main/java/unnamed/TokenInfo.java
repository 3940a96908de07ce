/*
 * Parcelable value of a flag and a token. The constructor requires a token when the flag is set,
 * and equality and the hash cover both fields. writeToParcel writes them as numbered fields inside
 * one header.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public final class TokenInfo extends ParcelableBase {
    public static final Parcelable.Creator<TokenInfo> CREATOR = new ParcelCreator(6);
    public final boolean hasToken;
    public final String token;

    public TokenInfo(boolean hasToken, String token) {
        if (hasToken) {
            // With hasToken false, a null token is accepted.
            Preconditions2.checkNotNull(token);
        }
        this.hasToken = hasToken;
        this.token = token;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TokenInfo)) {
            return false;
        }
        TokenInfo other = (TokenInfo) obj;
        return this.hasToken == other.hasToken && Preconditions.equal(this.token, other.token);
    }

    public final int hashCode() {
        return Arrays.hashCode(new Object[]{Boolean.valueOf(this.hasToken), this.token});
    }

    @Override
    public final void writeToParcel(Parcel out, int i) {
        // The position from beginHeader is passed to endHeader, so the fields must be written
        // between the two calls.
        int start = ParcelWriter.beginHeader(20293, out);
        // Field 1 is declared 4 bytes long and holds the flag as 0 or 1.
        ParcelWriter.writeHeader(out, 1, 4);
        out.writeInt(this.hasToken ? 1 : 0);
        ParcelWriter.writeString(out, 2, this.token, false);
        ParcelWriter.endHeader(start, out);
    }
}
