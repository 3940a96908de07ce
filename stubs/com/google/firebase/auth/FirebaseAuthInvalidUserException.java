// Stand-in for com.google.firebase.auth.FirebaseAuthInvalidUserException (firebase-auth is not served here).
package com.google.firebase.auth;

/** Stand-in for com.google.firebase.auth.FirebaseAuthInvalidUserException. */
public class FirebaseAuthInvalidUserException extends FirebaseAuthException {
    public FirebaseAuthInvalidUserException(String code, String detailMessage) { super(code, detailMessage); }
}
