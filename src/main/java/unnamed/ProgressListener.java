/*
 * Callback for a running task: onProgress reports the current count and onFinished reports the
 * end.
 */
package unnamed;

public interface ProgressListener {
    void onFinished();

    void onProgress(int current);
}
