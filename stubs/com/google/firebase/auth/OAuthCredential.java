// Stand-in for com.google.firebase.auth.OAuthCredential (firebase-auth is not served here).
package com.google.firebase.auth;

/** Stand-in for com.google.firebase.auth.OAuthCredential. */
public class OAuthCredential extends AuthCredential {
    private final String idToken;
    private final String accessToken;

    OAuthCredential(String provider, String idToken, String accessToken) {
        super(provider, provider, idToken != null ? idToken : accessToken, null);
        this.idToken = idToken;
        this.accessToken = accessToken;
    }

    public String getIdToken() { return idToken; }

    public String getAccessToken() { return accessToken; }
}
