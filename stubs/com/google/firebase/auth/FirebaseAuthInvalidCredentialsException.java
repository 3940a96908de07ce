// Stand-in for com.google.firebase.auth.FirebaseAuthInvalidCredentialsException (firebase-auth is not served here).
package com.google.firebase.auth;

/** Stand-in for com.google.firebase.auth.FirebaseAuthInvalidCredentialsException. */
public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {
    public FirebaseAuthInvalidCredentialsException(String code, String detailMessage) { super(code, detailMessage); }
}
