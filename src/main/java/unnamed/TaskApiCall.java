/*
 * Queued API call whose outcome is delivered through a TaskCompletionSource. doExecute hands the
 * connected client and the task source to the descriptor's callback. Failures surface as task
 * exceptions, except DeadObjectException, which is rethrown to the caller. completeWithResult
 * records the task in the tracker's pending map with the boolean and attaches a listener that acts
 * when the task completes.
 */
package unnamed;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Map;

public final class TaskApiCall extends QueuedApiCall {
    public final TaskCompletionSource taskSource;
    public final OptionsBase descriptor;
    public final ExceptionMapper listener;

    public TaskApiCall(int type, OptionsBase descriptor, TaskCompletionSource taskSource, ExceptionMapper listener) {
        super(type);
        this.taskSource = taskSource;
        this.descriptor = descriptor;
        this.listener = listener;
        // Type 2 calls are refused at construction when the descriptor asks for auto-resolution of
        // missing features.
        if (type == 2) {
            if (descriptor.enabled) {
                throw new IllegalArgumentException("Best-effort write calls cannot pass methods that should auto-resolve missing features.");
            }
        }
    }

    @Override
    public final void failWithStatus(Status status) {
        ((DefaultExceptionMapper) this.listener).getClass();
        final ApiException apiException = ApiExceptions.fromStatus(status);
        // trySetException leaves an already completed task unchanged instead of throwing, so a
        // late failure cannot override an earlier result.
        this.taskSource.trySetException(apiException);
    }

    @Override
    public final void failWithException(Exception exception) {
        this.taskSource.trySetException(exception);
    }

    @Override
    public final void doExecute(ClientConnection connection) throws DeadObjectException {
        TaskCompletionSource taskSource = this.taskSource;

        try {
            ((RemoteCallConsumer) ((TaskOptions) this.descriptor).rawOptions.callback)
                    .accept(connection.client, taskSource);
        } catch (DeadObjectException e) {
            // Rethrown so the caller sees the dead connection; any other RemoteException becomes a
            // Status failure, and a runtime error fails the task directly.
            throw e;
        } catch (RemoteException e) {
            this.failWithStatus(RemoteErrors.toStatus(e));
        } catch (RuntimeException e) {
            taskSource.trySetException(e);
        }

    }

    @Override
    public final void completeWithResult(CallTracker tracker, boolean value) {
        Map pendingTasks = (Map) tracker.pendingTasks;
        TaskCompletionSource taskSource = this.taskSource;
        pendingTasks.put(taskSource, value);
        taskSource.getTask().addOnCompleteListener(
                new TrackerListener(tracker, taskSource, 1));
    }

    @Override
    public final boolean shouldAutoResolve(ClientConnection connection) {
        return this.descriptor.enabled;
    }

    @Override
    public final Step[] getRequiredFeatures(ClientConnection connection) {
        return this.descriptor.entries;
    }
}
