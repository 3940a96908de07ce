// Stand-in for com.google.firebase.FirebaseNetworkException (firebase-common is not served here).
package com.google.firebase;

/** Stand-in for com.google.firebase.FirebaseNetworkException. */
public class FirebaseNetworkException extends FirebaseException {
    public FirebaseNetworkException(String message) { super(message); }
}
