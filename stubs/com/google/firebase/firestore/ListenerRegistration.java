// Stand-in for com.google.firebase.firestore.ListenerRegistration (firebase-firestore is not served here).
package com.google.firebase.firestore;

/** Stand-in for com.google.firebase.firestore.ListenerRegistration. */
public interface ListenerRegistration {
    void remove();
}
