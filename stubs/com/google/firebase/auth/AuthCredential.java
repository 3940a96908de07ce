// Stand-in for com.google.firebase.auth.AuthCredential (firebase-auth is not served here).
package com.google.firebase.auth;

/** Stand-in for com.google.firebase.auth.AuthCredential: the provider and the identity it vouches for. */
public abstract class AuthCredential {
    private final String provider;
    private final String signInMethod;
    final String identity; // e-mail (or id token) naming the account
    final String secret;   // password for e-mail credentials

    AuthCredential(String provider, String signInMethod, String identity, String secret) {
        this.provider = provider;
        this.signInMethod = signInMethod;
        this.identity = identity;
        this.secret = secret;
    }

    public String getProvider() { return provider; }

    public String getSignInMethod() { return signInMethod; }
}
