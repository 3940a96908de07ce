/*
 * Forwards a success or a failure to a delegate callback and then shuts down the given executor,
 * so the executor stops after one result.
 */
package unnamed;

import java.util.concurrent.ThreadPoolExecutor;

public final class ExecutorShutdownCallback extends ResultCallback {
   public final ResultCallback delegate;
   public final ThreadPoolExecutor executor;

   public ExecutorShutdownCallback(ResultCallback delegate, ThreadPoolExecutor executor) {
      this.delegate = delegate;
      this.executor = executor;
   }

   @Override
   public final void onSuccess(CallResult result) {
      ThreadPoolExecutor localExecutor = this.executor;

      try {
         this.delegate.onSuccess(result);
      } finally {
         // Because this is in finally, shutdown happens even when the delegate throws; the
         // exception still propagates.
         localExecutor.shutdown();
      }

   }

   @Override
   public final void onFailure(Throwable t) {
      ThreadPoolExecutor localExecutor = this.executor;

      try {
         this.delegate.onFailure(t);
      } finally {
         localExecutor.shutdown();
      }

   }
}
