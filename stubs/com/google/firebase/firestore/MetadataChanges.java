// Stand-in for com.google.firebase.firestore.MetadataChanges (firebase-firestore is not served here).
package com.google.firebase.firestore;

/** Stand-in for com.google.firebase.firestore.MetadataChanges. */
public enum MetadataChanges { EXCLUDE, INCLUDE }
