// Stand-in for com.google.firebase.auth.FirebaseAuthEmailException (firebase-auth is not served here).
package com.google.firebase.auth;

/** Stand-in for com.google.firebase.auth.FirebaseAuthEmailException. */
public class FirebaseAuthEmailException extends FirebaseAuthException {
    public FirebaseAuthEmailException(String code, String detailMessage) { super(code, detailMessage); }
}
