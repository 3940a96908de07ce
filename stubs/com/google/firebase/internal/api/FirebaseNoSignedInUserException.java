// Stand-in for com.google.firebase.internal.api.FirebaseNoSignedInUserException (firebase-common is not served here).
package com.google.firebase.internal.api;

import com.google.firebase.FirebaseException;

/** Stand-in for com.google.firebase.internal.api.FirebaseNoSignedInUserException. */
public class FirebaseNoSignedInUserException extends FirebaseException {
    public FirebaseNoSignedInUserException(String message) { super(message); }
}
