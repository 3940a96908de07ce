// Stand-in for com.google.firebase.storage.ControllableTask (firebase-storage is not served here).
package com.google.firebase.storage;

import android.app.Activity;

import java.util.concurrent.Executor;

/** Stand-in for com.google.firebase.storage.ControllableTask. */
public abstract class ControllableTask<StateT> extends CancellableTask<StateT> {
    public abstract boolean pause();

    public abstract boolean resume();

    public abstract boolean isPaused();

    public abstract ControllableTask<StateT> addOnPausedListener(OnPausedListener<? super StateT> listener);

    public abstract ControllableTask<StateT> addOnPausedListener(Executor executor, OnPausedListener<? super StateT> listener);

    public abstract ControllableTask<StateT> addOnPausedListener(Activity activity, OnPausedListener<? super StateT> listener);
}
