package com.google.firebase.storage;

/** Stand-in for com.google.firebase.storage.OnProgressListener. */
public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
