/*
 * Runs a RequestQueue through RequestExecutor on AsyncTask's background thread. Each lifecycle
 * method first skips work if CrashGuard lists this task as disabled, and hands any Throwable to
 * CrashGuard.handleThrowable. onPreExecute makes sure the queue has a callback handler before the
 * background step runs. doInBackground stores executor exceptions in error instead of throwing
 * them, so onPostExecute can see them.
 */
package unnamed;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

public final class RequestAsyncTask extends AsyncTask<Void, Void, List<?>> {

    public final RequestQueue requests;
    /**
     * This is written by doInBackground and read by onPostExecute. It stays null when the executor
     * returns normally.
     */
    public Exception error;

    public RequestAsyncTask(RequestQueue requests) {
        this.requests = requests;
    }

    @Override
    public String toString() {
        // The connection slot always prints as null.
        return new StringBuilder()
                .append("{RequestAsyncTask: ")
                .append(" connection: ")
                .append((Object)null)
                .append(", requests: ")
                .append(this.requests)
                .append("}")
                .toString();
    }

    @Override
    public void onPreExecute() {
        if (CrashGuard.disabledObjects.contains(this)) {
            return;
        }
        try {
            super.onPreExecute();
            UnitValue unitValue = UnitValue.INSTANCE;

            // A handler that the caller already assigned is kept. Only a missing one is created
            // here.
            if (requests.callbackHandler == null) {
                if (Thread.currentThread() instanceof HandlerThread) {
                    // A HandlerThread has its own looper, so callbacks are raised on it.
                    requests.callbackHandler = new Handler();
                } else {
                    // Otherwise callbacks are raised on the main thread.
                    requests.callbackHandler = new Handler(Looper.getMainLooper());
                }
            }
        } catch (Throwable t) {
            CrashGuard.handleThrowable(this, t);
        }
    }

    @Override
    public void onPostExecute(List<?> result) {
        if (CrashGuard.disabledObjects.contains(this)) {
            return;
        }
        try {
            super.onPostExecute(result);

            // A null error means either a normal result or a null return caused by the disabled
            // check or CrashGuard.
            if (this.error != null) {
                String format = "onPostExecute: exception encountered during request: %s";
                Object[] formatArgs = new Object[]{this.error.getMessage()};
                // An error whose message is "timeout" produces "onPostExecute: exception
                // encountered during request: timeout". A null message prints as "null".
                String message = String.format(format, Arrays.copyOf(formatArgs, formatArgs.length));
                UnitValue unitValue = UnitValue.INSTANCE;
            }
        } catch (Throwable t) {
            CrashGuard.handleThrowable(this, t);
        }
    }

    @Override
    public List<?> doInBackground(Void[] p) {
        if (CrashGuard.disabledObjects.contains(this)) {
            return null;
        }
        try {
            // A null params array throws NullPointerException here. That happens outside the inner
            // try, so it reaches CrashGuard and the task returns null.
            p.getClass();
            try {
                return RequestExecutor.execute(this.requests);
            } catch (Exception e) {
                this.error = e;
                return null;
            }
        } catch (Throwable t) {
            CrashGuard.handleThrowable(this, t);
            return null;
        }
    }
}
