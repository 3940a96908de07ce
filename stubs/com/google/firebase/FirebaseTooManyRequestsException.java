// Stand-in for com.google.firebase.FirebaseTooManyRequestsException (firebase-common is not served here).
package com.google.firebase;

/** Stand-in for com.google.firebase.FirebaseTooManyRequestsException. */
public class FirebaseTooManyRequestsException extends FirebaseException {
    public FirebaseTooManyRequestsException(String message) { super(message); }
}
