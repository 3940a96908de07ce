// Stand-in for com.google.firebase.storage.StorageTask (firebase-storage is not served here).
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.StandIn;

import java.util.concurrent.Executor;

/**
 * Stand-in for com.google.firebase.storage.StorageTask. The in-process transfer is done when the
 * task is made; the task is then complete and its listeners run as those of a finished Task.
 */
public abstract class StorageTask<ResultT extends StorageTask.ProvideError> extends ControllableTask<ResultT> {
    public interface ProvideError {
        Exception getError();
    }

    public class SnapshotBase implements ProvideError {
        private final Exception error;

        public SnapshotBase(Exception error) { this.error = error; }

        @Override
        public Exception getError() { return error; }

        public StorageReference getStorage() { return StorageTask.this.getStorage(); }

        public StorageTask<ResultT> getTask() { return StorageTask.this; }
    }

    private final TaskCompletionSource<ResultT> source = new TaskCompletionSource<>();
    private ResultT snapshot;

    protected StorageTask() {}

    abstract StorageReference getStorage();

    /** Runs the transfer: returns the final snapshot; its error (if any) fails the task. */
    abstract ResultT run();

    final StorageTask<ResultT> start() {
        snapshot = run();
        if (snapshot.getError() == null) source.setResult(snapshot);
        else source.setException(snapshot.getError());
        return this;
    }

    private Task<ResultT> task() { return source.getTask(); }

    public ResultT getSnapshot() { return snapshot; }

    /**
     * Pause, resume and cancel always return false here, because the transfer has already finished
     * when the task is made; the real StorageTask can pause or cancel a transfer that is still
     * running and returns true when it does.
     */
    @Override
    public boolean pause() { return false; }

    @Override
    public boolean resume() { return false; }

    @Override
    public boolean cancel() { return false; }

    @Override
    public boolean isPaused() { return false; }

    /**
     * Always false in this stub, unlike the real task, which reports true while a transfer runs.
     */
    @Override
    public boolean isInProgress() { return false; }

    @Override
    public StorageTask<ResultT> addOnProgressListener(OnProgressListener<? super ResultT> listener) { return addOnProgressListener(StandIn.MAIN, listener); }

    @Override
    public StorageTask<ResultT> addOnProgressListener(Executor executor, OnProgressListener<? super ResultT> listener) {
        // The listener is called at most once, with the final snapshot, and never when the
        // transfer failed; the real task calls it repeatedly as bytes move.
        if (snapshot != null && snapshot.getError() == null) executor.execute(() -> listener.onProgress(snapshot));
        return this;
    }

    /**
     * The activity is ignored in this stub, whereas the real task removes the listener when that
     * activity stops.
     */
    @Override
    public StorageTask<ResultT> addOnProgressListener(Activity activity, OnProgressListener<? super ResultT> listener) { return addOnProgressListener(StandIn.MAIN, listener); }

    /**
     * Paused listeners are dropped, since this task never pauses.
     */
    @Override
    public StorageTask<ResultT> addOnPausedListener(OnPausedListener<? super ResultT> listener) { return this; }

    @Override
    public StorageTask<ResultT> addOnPausedListener(Executor executor, OnPausedListener<? super ResultT> listener) { return this; }

    @Override
    public StorageTask<ResultT> addOnPausedListener(Activity activity, OnPausedListener<? super ResultT> listener) { return this; }

    /**
     * All remove methods do nothing in this stub, unlike the real task, which unregisters the
     * given listener.
     */
    public StorageTask<ResultT> removeOnProgressListener(OnProgressListener<? super ResultT> listener) { return this; }

    public StorageTask<ResultT> removeOnPausedListener(OnPausedListener<? super ResultT> listener) { return this; }

    public StorageTask<ResultT> removeOnSuccessListener(OnSuccessListener<? super ResultT> listener) { return this; }

    public StorageTask<ResultT> removeOnFailureListener(OnFailureListener listener) { return this; }

    public StorageTask<ResultT> removeOnCompleteListener(OnCompleteListener<ResultT> listener) { return this; }

    public StorageTask<ResultT> removeOnCanceledListener(OnCanceledListener listener) { return this; }

    // ------------------------------------------------------------------ Task, delegated

    @Override
    public StorageTask<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> l) { task().addOnSuccessListener(l); return this; }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(Activity a, OnSuccessListener<? super ResultT> l) { task().addOnSuccessListener(a, l); return this; }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(Executor e, OnSuccessListener<? super ResultT> l) { task().addOnSuccessListener(e, l); return this; }

    @Override
    public StorageTask<ResultT> addOnFailureListener(OnFailureListener l) { task().addOnFailureListener(l); return this; }

    @Override
    public StorageTask<ResultT> addOnFailureListener(Activity a, OnFailureListener l) { task().addOnFailureListener(a, l); return this; }

    @Override
    public StorageTask<ResultT> addOnFailureListener(Executor e, OnFailureListener l) { task().addOnFailureListener(e, l); return this; }

    @Override
    public StorageTask<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> l) { task().addOnCompleteListener(l); return this; }

    @Override
    public StorageTask<ResultT> addOnCompleteListener(Activity a, OnCompleteListener<ResultT> l) { task().addOnCompleteListener(a, l); return this; }

    @Override
    public StorageTask<ResultT> addOnCompleteListener(Executor e, OnCompleteListener<ResultT> l) { task().addOnCompleteListener(e, l); return this; }

    @Override
    public StorageTask<ResultT> addOnCanceledListener(OnCanceledListener l) { task().addOnCanceledListener(l); return this; }

    @Override
    public StorageTask<ResultT> addOnCanceledListener(Activity a, OnCanceledListener l) { task().addOnCanceledListener(a, l); return this; }

    @Override
    public StorageTask<ResultT> addOnCanceledListener(Executor e, OnCanceledListener l) { task().addOnCanceledListener(e, l); return this; }

    @Override
    public <R> Task<R> continueWith(Continuation<ResultT, R> c) { return task().continueWith(c); }

    @Override
    public <R> Task<R> continueWith(Executor e, Continuation<ResultT, R> c) { return task().continueWith(e, c); }

    @Override
    public <R> Task<R> continueWithTask(Continuation<ResultT, Task<R>> c) { return task().continueWithTask(c); }

    @Override
    public <R> Task<R> continueWithTask(Executor e, Continuation<ResultT, Task<R>> c) { return task().continueWithTask(e, c); }

    @Override
    public <R> Task<R> onSuccessTask(SuccessContinuation<ResultT, R> c) { return task().onSuccessTask(c); }

    @Override
    public <R> Task<R> onSuccessTask(Executor e, SuccessContinuation<ResultT, R> c) { return task().onSuccessTask(e, c); }

    @Override
    public Exception getException() { return task().getException(); }

    @Override
    public ResultT getResult() { return task().getResult(); }

    @Override
    public <X extends Throwable> ResultT getResult(Class<X> c) throws X { return task().getResult(c); }

    @Override
    public boolean isCanceled() { return task().isCanceled(); }

    @Override
    public boolean isComplete() { return task().isComplete(); }

    @Override
    public boolean isSuccessful() { return task().isSuccessful(); }
}
