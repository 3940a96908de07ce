// Stand-in for com.google.firebase.database.ValueEventListener (firebase-database is not served here).
package com.google.firebase.database;

/** Stand-in for com.google.firebase.database.ValueEventListener. */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
