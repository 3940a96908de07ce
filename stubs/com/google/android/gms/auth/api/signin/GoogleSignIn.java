// Stand-in for play-services-auth's GoogleSignIn (play-services-auth is served, but Google sign-in
// needs Play services and Google's servers, which are not on these machines): remembers the last
// Google account signed in on this device (none until the stand-in signs one in) and gives clients.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final String EXTRA_EMAIL = "com.google.android.gms.auth.stand-in.email";
    private static GoogleSignInAccount lastAccount;

    private GoogleSignIn() {}

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) { return lastAccount; }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) { return new GoogleSignInClient(options); }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) { return new GoogleSignInClient(options); }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        if (account == null) return false;
        for (Scope s : scopes) if (!account.getGrantedScopes().contains(s)) return false;
        return true;
    }

    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, Scope... scopes) {
        // Grants the scopes at once, with no consent screen and no activity result, unlike the
        // real call.
        if (account != null) account.grant(scopes);
    }

    /** The account of a finished sign-in intent (its "email" extra), as the Google sign-in screen returns it. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null) return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        return Tasks.forResult(signInStandIn(email));
    }

    /** Stand-in only (tests, launcher): signs a Google account in on this device; its id token is its e-mail. */
    public static synchronized GoogleSignInAccount signInStandIn(String email) {
        lastAccount = new GoogleSignInAccount(Integer.toHexString(email.hashCode()), email, email.substring(0, Math.max(0, email.indexOf('@'))), email);
        return lastAccount;
    }

    static synchronized void signOut() { lastAccount = null; }

    /** Stand-in only: forgets the signed-in account (StandIn.resetAll). */
    public static synchronized void resetStandIn() { lastAccount = null; }
}
