// Stand-in for play-services-auth's GoogleAuthUtil (play-services-auth is served, but Google
// sign-in needs Play services and Google's servers, which are not on these machines): OAuth2 access
// tokens for the Google account signed in on this device (the GoogleSignIn stand-in), as
// GoogleAccountCredential asks for them; the Google Drive stand-in
// (cz.renrotix.securitycamera.stub.DriveServer) accepts them.
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GoogleAuthUtil {
    /** issued token -> the account's e-mail (for every scope string asked) */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** account + scope -> the token issued, until cleared */
    private static final Map<String, String> issued = new ConcurrentHashMap<>();

    private GoogleAuthUtil() {}

    /**
     * An access token of the given account for the scope ("oauth2:" + scopes); the account must
     * be the Google account signed in on this device.
     */
    public static String getToken(Context context, String accountName, String scope) throws java.io.IOException, GoogleAuthException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (accountName == null || account == null || !accountName.equals(account.getEmail())) {
            throw new GoogleAuthException("BadUsername");
        }
        if (scope == null || !scope.startsWith("oauth2:")) throw new GoogleAuthException("BadRequest: scope");
        // One token per account and scope, reused until clearToken; tokens here never expire.
        return issued.computeIfAbsent(accountName + " " + scope, k -> {
            String token = "ya29.stand-in." + UUID.randomUUID();
            tokens.put(token, accountName);
            return token;
        });
    }

    /** Forgets a token (a server refused it): the next getToken issues a new one. */
    public static void clearToken(Context context, String token) {
        String account = tokens.remove(token);
        if (account != null) issued.values().remove(token);
    }

    /** Stand-in only: the e-mail of the account a valid token was issued for, else null. */
    public static String accountOfTokenStandIn(String token) {
        return token == null ? null : tokens.get(token);
    }

    /** Stand-in only: forgets every token issued. */
    public static void resetStandIn() {
        tokens.clear();
        issued.clear();
    }
}
