/*
 * Keeps one store per storage file name, which loads and saves a ConfigContainer on a given
 * executor. getOrLoadTask keeps a single load Task and starts a new one only if none exists or the
 * last one failed. readFromStorage returns a successful cached result directly, or blocks for up
 * to 5 seconds on the load task through awaitTask. persistConfig writes on the executor and then
 * chains a follow-up step with the same config.
 */
package unnamed;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class RemoteConfigStore {
    /**
     * Maps a file name to its store. Access goes through synchronized getInstance.
     */
    public static final HashMap instances = new HashMap();
    public static final ListenerExecutor workExecutor = new ListenerExecutor(2);
    public final Executor executor;
    /**
     * Guarded by this object's monitor. A failed task is replaced on the next getOrLoadTask, while
     * a running or successful one is reused.
     */
    public Task pendingLoad;
    public final ConfigStorage settings;

    public RemoteConfigStore(Executor executor, ConfigStorage settings) {
        this.executor = executor;
        this.settings = settings;
        pendingLoad = null;
    }

    /**
     * Registers one listener for success, failure and cancel on the shared work executor, then
     * waits on its latch. Waiting longer than 5 seconds throws TimeoutException. A failed or
     * cancelled task comes back as ExecutionException.
     */
    public static Object awaitTask(Task task) throws InterruptedException, ExecutionException, TimeoutException {
        AwaitListener listener = new AwaitListener();
        ListenerExecutor executor = workExecutor;
        task.addOnSuccessListener(executor, listener);
        task.addOnFailureListener(executor, listener);
        task.addOnCanceledListener(executor, listener);
        if (!listener.latch.await(5L, TimeUnit.SECONDS)) {
            throw new TimeoutException("Task await timed out.");
        }
        if (task.isSuccessful()) {
            return task.getResult();
        } else {
            throw new ExecutionException(task.getException());
        }
    }

    /**
     * The executor and settings of the first call for a file name are kept. Later calls with the
     * same name return that store and ignore their arguments.
     */
    public static synchronized RemoteConfigStore getInstance(Executor executor, ConfigStorage settings) {
        String fileName = settings.fileName;
        HashMap stores = instances;
        if (!stores.containsKey(fileName)) {
            stores.put(fileName, new RemoteConfigStore(executor, settings));
        }

        return (RemoteConfigStore) stores.get(fileName);
    }

    public final synchronized Task getOrLoadTask() {
        Task loadTask = pendingLoad;
        // Starts a new read only when no task exists or the last one finished without success.
        if (loadTask == null || loadTask.isComplete() && !pendingLoad.isSuccessful()) {
            Executor executor = this.executor;
            ConfigStorage settings = this.settings;
            pendingLoad = Tasks.call(executor, new StorageReader(settings, 1));
        }

        return pendingLoad;
    }

    public final ConfigContainer readFromStorage() {
        // Fast path under the lock: it returns a result already loaded without blocking.
        synchronized (this) {
            Task loadTask = pendingLoad;
            if (loadTask != null && loadTask.isSuccessful()) {
                return (ConfigContainer) pendingLoad.getResult();
            }
        }

        ConfigContainer config = null;

        try {
            // Blocks outside the lock, so other callers can still reach getOrLoadTask meanwhile.
            config = (ConfigContainer) awaitTask(getOrLoadTask());
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            Log.d("FirebaseRemoteConfig", "Reading from storage file failed.", e);
        }

        // Null when the read timed out, failed or was interrupted, since those cases are only
        // logged.
        return config;
    }

    public final Task persistConfig(ConfigContainer config) {
        StorageWriter writer = new StorageWriter(0, this, config);
        // The follow-up step runs only if the write task succeeds, and it runs on the same
        // executor.
        return Tasks.call(executor, writer).onSuccessTask(executor, new FocusChangeListener(10, this, config));
    }
}
