// Stand-in for com.google.firebase.auth.FacebookAuthProvider (firebase-auth is not served here).
package com.google.firebase.auth;

/** Stand-in for com.google.firebase.auth.FacebookAuthProvider (the access token names the account, see GoogleAuthProvider). */
public class FacebookAuthProvider {
    public static final String PROVIDER_ID = "facebook.com";
    public static final String FACEBOOK_SIGN_IN_METHOD = "facebook.com";

    public static AuthCredential getCredential(String accessToken) {
        return new OAuthCredential(PROVIDER_ID, null, accessToken);
    }
}
