/*
 * Parcelable holder for sign-in account data and tokens, built either from all ten values or from
 * a builder. writeToParcel writes each field under a numbered tag from 1 to 10 between a header
 * start and finish, strings through ParcelWriter and the two booleans and expirySeconds as ints.
 * CREATOR is created once in the static block.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class SignInCredentials extends ParcelableBase {
    public final String accountName;
    /**
     * callingPackage and expirySeconds are the only non-final fields and may change after
     * construction.
     */
    public String callingPackage;
    public final boolean forceCodeForRefreshToken;
    public final String hostedDomain;
    public final String idToken;
    public int expirySeconds;
    public final boolean offlineAccess;
    public final String refreshToken;
    public final String scopeString;
    public final String serverClientId;
    public static final Parcelable.Creator<SignInCredentials> CREATOR;

    static {
        CREATOR = new CredentialsCreator(15);
    }

    public SignInCredentials(final String accountName, final String idToken, final String serverClientId, final String refreshToken, final boolean offlineAccess, final String scopeString,
                      final boolean forceCodeForRefreshToken, final String callingPackage, final int expirySeconds, final String hostedDomain) {
        this.accountName = accountName;
        this.idToken = idToken;
        this.serverClientId = serverClientId;
        this.refreshToken = refreshToken;
        this.offlineAccess = offlineAccess;
        this.scopeString = scopeString;
        this.forceCodeForRefreshToken = forceCodeForRefreshToken;
        this.callingPackage = callingPackage;
        this.expirySeconds = expirySeconds;
        this.hostedDomain = hostedDomain;
    }
    
    /**
     * serverClientId and hostedDomain are set to null, and callingPackage and expirySeconds keep
     * their defaults, null and 0; builder values are cast to String, so a value of another type
     * throws ClassCastException.
     */
    public SignInCredentials(final SignInCredentialsBuilder builder) {
        this.accountName = (String) builder.accountName;
        this.idToken = (String) builder.idToken;
        this.serverClientId = null;
        this.refreshToken = (String) builder.refreshToken;
        this.offlineAccess = builder.offlineAccess;
        this.scopeString = (String) builder.scopeString;
        this.forceCodeForRefreshToken = builder.forceCodeForRefreshToken;
        this.hostedDomain = null;
    }

    @Override
    public final void writeToParcel(final Parcel parcel, int flags) {
        // The returned start position must be handed to finishObjectHeader after the last field.
        int headerStart = ParcelWriter.beginObjectHeader(20293, parcel);
        ParcelWriter.writeString(parcel, 1, this.accountName, false);
        ParcelWriter.writeString(parcel, 2, this.idToken, false);
        ParcelWriter.writeString(parcel, 3, this.serverClientId, false);
        ParcelWriter.writeString(parcel, 4, this.refreshToken, false);
        // Fields 5, 7 and 9 get an explicit header with 4 before a single raw int; booleans go out
        // as 1 or 0.
        ParcelWriter.writeHeader(parcel, 5, 4);
        parcel.writeInt(this.offlineAccess ? 1 : 0);
        ParcelWriter.writeString(parcel, 6, this.scopeString, false);
        ParcelWriter.writeHeader(parcel, 7, 4);
        parcel.writeInt(this.forceCodeForRefreshToken ? 1 : 0);
        ParcelWriter.writeString(parcel, 8, this.callingPackage, false);
        ParcelWriter.writeHeader(parcel, 9, 4);
        parcel.writeInt(this.expirySeconds);
        ParcelWriter.writeString(parcel, 10, this.hostedDomain, false);
        ParcelWriter.finishObjectHeader(headerStart, parcel);
    }
}
