// Stand-in for com.google.firebase.FirebaseNetworkException (firebase-common is served, but it
// would have to run beside the in-process backend that stands in for the Firebase SDKs not served
// here: auth, firestore, database, storage, config, functions).
package com.google.firebase;

/** Stand-in for com.google.firebase.FirebaseNetworkException. */
public class FirebaseNetworkException extends FirebaseException {
    public FirebaseNetworkException(String message) { super(message); }
}
