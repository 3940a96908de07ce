// Stand-in for com.google.firebase.storage.CancellableTask (firebase-storage is not served here).
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/** Stand-in for com.google.firebase.storage.CancellableTask. */
public abstract class CancellableTask<StateT> extends Task<StateT> {
    public abstract boolean cancel();

    public abstract boolean isInProgress();

    public abstract CancellableTask<StateT> addOnProgressListener(OnProgressListener<? super StateT> listener);

    public abstract CancellableTask<StateT> addOnProgressListener(Executor executor, OnProgressListener<? super StateT> listener);

    public abstract CancellableTask<StateT> addOnProgressListener(Activity activity, OnProgressListener<? super StateT> listener);
}
