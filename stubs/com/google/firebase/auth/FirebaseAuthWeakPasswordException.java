// Stand-in for com.google.firebase.auth.FirebaseAuthWeakPasswordException (firebase-auth is not served here).
package com.google.firebase.auth;

/** Stand-in for com.google.firebase.auth.FirebaseAuthWeakPasswordException. */
public class FirebaseAuthWeakPasswordException extends FirebaseAuthInvalidCredentialsException {
    private final String reason;

    public FirebaseAuthWeakPasswordException(String code, String detailMessage, String reason) {
        super(code, detailMessage);
        this.reason = reason;
    }

    public String getReason() { return reason; }
}
