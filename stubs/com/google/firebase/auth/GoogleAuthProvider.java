// Stand-in for com.google.firebase.auth.GoogleAuthProvider (firebase-auth is not served here).
package com.google.firebase.auth;

/**
 * Stand-in for com.google.firebase.auth.GoogleAuthProvider. The stand-in sign-in flows put the
 * account's e-mail in the id token, and the Auth stand-in signs in (or creates) that account.
 */
public class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";
    public static final String GOOGLE_SIGN_IN_METHOD = "google.com";

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new OAuthCredential(PROVIDER_ID, idToken, accessToken);
    }
}
