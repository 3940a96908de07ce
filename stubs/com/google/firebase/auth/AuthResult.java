// Stand-in for com.google.firebase.auth.AuthResult (firebase-auth is not served here).
package com.google.firebase.auth;

/** Stand-in for com.google.firebase.auth.AuthResult. */
public interface AuthResult {
    FirebaseUser getUser();
    AdditionalUserInfo getAdditionalUserInfo();
    AuthCredential getCredential();
}
