// Stand-in for com.google.firebase.database.GenericTypeIndicator (firebase-database is not served here).
package com.google.firebase.database;

/** Stand-in for com.google.firebase.database.GenericTypeIndicator. */
public abstract class GenericTypeIndicator<T> {
}
