/*
 * The cancellation flag is shared with whoever created the runnable and is read once, before the
 * supplier runs. Cancelling during the supplier's run therefore does not stop the callback.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A Runnable that, unless cancelled, runs a ThrowingSupplier and passes the result or error to the callback.
 */
public final class ResultTaskRunnable implements Runnable {

  public final int mode;
  public final AtomicBoolean cancelled;
  public final ThrowingSupplier supplier;
  public final ResultCallback callback;

  public ResultTaskRunnable(
      AtomicBoolean cancelled,
      ResultCallback callback,
      ThrowingSupplier supplier,
      int mode) {
    this.mode = mode;
    this.cancelled = cancelled;
    this.callback = callback;
    this.supplier = supplier;
  }

  @Override
  public final void run() {
    // Both branches are identical, so the mode value does not change behaviour.
    switch (mode) {
      case 0:
        if (!cancelled.get()) {
          try {
            callback.onSuccess(supplier.invoke());
          } catch (Throwable exception) {
            callback.onError(exception);
          }
        }
        break;
      default:
        if (!cancelled.get()) {
          try {
            callback.onSuccess(supplier.invoke());
          } catch (Throwable exception) {
            callback.onError(exception);
          }
        }
        break;
    }

  }
}
