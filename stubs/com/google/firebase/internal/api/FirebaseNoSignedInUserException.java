// Stand-in for com.google.firebase.internal.api.FirebaseNoSignedInUserException (firebase-common is
// served, but it would have to run beside the in-process backend that stands in for the Firebase
// SDKs not served here: auth, firestore, database, storage, config, functions).
package com.google.firebase.internal.api;

import com.google.firebase.FirebaseException;

/** Stand-in for com.google.firebase.internal.api.FirebaseNoSignedInUserException. */
public class FirebaseNoSignedInUserException extends FirebaseException {
    public FirebaseNoSignedInUserException(String message) { super(message); }
}
