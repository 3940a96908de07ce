// Stand-in for com.google.firebase.firestore.Source (firebase-firestore is not served here).
package com.google.firebase.firestore;

/** Stand-in for com.google.firebase.firestore.Source (all sources read the one in-process store). */
public enum Source { DEFAULT, SERVER, CACHE }
