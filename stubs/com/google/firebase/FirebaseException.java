// Stand-in for com.google.firebase.FirebaseException (firebase-common is served, but it would have
// to run beside the in-process backend that stands in for the Firebase SDKs not served here: auth,
// firestore, database, storage, config, functions).
package com.google.firebase;

/** Stand-in for com.google.firebase.FirebaseException (see above). */
public class FirebaseException extends Exception {
    /**
     * No empty-message check here; Firebase throws on one.
     */
    public FirebaseException(String message) { super(message); }
    public FirebaseException(String message, Throwable cause) { super(message, cause); }
}
