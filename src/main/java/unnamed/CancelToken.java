/*
 * Keeps a cancel listener and a canceled flag under the object's own monitor. Setting a listener
 * first waits while a notification is in progress, and fires the new listener at once if
 * cancellation already happened.
 */
package unnamed;

public final class CancelToken {
    public CancelListener cancelListener;
    public boolean canceled;
    public boolean notifying;

    public final void setCancelListener(CancelListener listener) {
        synchronized (this) {
            while (this.notifying) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
            // Setting the same listener again returns early, so it is not fired a second time.
            if (this.cancelListener == listener) {
                return;
            }
            this.cancelListener = listener;
            if (!this.canceled || listener == null) {
                return;
            }
        }
        // notified outside the lock
        listener.onCancel();
    }
}
