// Stand-in for com.google.firebase.auth.FirebaseUserMetadata (firebase-auth is not served here).
package com.google.firebase.auth;

/** Stand-in for com.google.firebase.auth.FirebaseUserMetadata. */
public interface FirebaseUserMetadata {
    long getLastSignInTimestamp();
    long getCreationTimestamp();
}
