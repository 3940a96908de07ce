// Stand-in for com.google.firebase.FirebaseException (firebase-common is not served here).
package com.google.firebase;

/** Stand-in for com.google.firebase.FirebaseException (firebase-common is not served). */
public class FirebaseException extends Exception {
    public FirebaseException(String message) { super(message); }
    public FirebaseException(String message, Throwable cause) { super(message, cause); }
}
