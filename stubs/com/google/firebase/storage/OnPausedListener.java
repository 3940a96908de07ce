// Stand-in for com.google.firebase.storage.OnPausedListener (firebase-storage is not served here).
package com.google.firebase.storage;

/** Stand-in for com.google.firebase.storage.OnPausedListener. */
public interface OnPausedListener<ProgressT> {
    void onPaused(ProgressT snapshot);
}
