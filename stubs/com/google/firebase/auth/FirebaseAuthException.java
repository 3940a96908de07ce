// Stand-in for com.google.firebase.auth.FirebaseAuthException (firebase-auth is not served here).
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/** Stand-in for com.google.firebase.auth.FirebaseAuthException. */
public class FirebaseAuthException extends FirebaseException {
    private final String errorCode;

    public FirebaseAuthException(String code, String detailMessage) {
        super(detailMessage);
        this.errorCode = code;
    }

    public String getErrorCode() { return errorCode; }
}
