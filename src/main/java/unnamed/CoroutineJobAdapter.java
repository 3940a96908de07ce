package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import kotlinx.coroutines.JobCancellationException;

/**
 * Coroutine that delegates its channel operations to {@link #delegate}.
 */
public final class CoroutineJobAdapter extends CoroutineBase implements JobHandle, MessageChannel {

  public final JobDelegate delegate;

  public CoroutineJobAdapter(ExecutionContext parentContext, JobDelegate delegateJob) {
    super(parentContext, true);
    this.delegate = delegateJob;
  }

  @Override
  public final void onCancelled(boolean cancelled, Throwable cause) {
    // The cause goes to the context's exception handler only when the delegate did not accept it
    // and this was not a cancellation.
    if (!delegate.closeOrCancel(false, cause) && !cancelled) {
      MathUtils.handleCoroutineException(context, cause);
    }
  }

  @Override
  public final void onCompleted(Object unused) {
    // Normal completion closes the delegate without a cause.
    delegate.close(null);
  }


  @Override
  public final Object send(Continuation2 cont, Object value) {
    return delegate.send(cont, value);
  }


  /**
   * Registers a handler on {@link #delegate}. Only one handler may be registered.
   */
  public final void setCompletionHandler(ContinuationResumer handler) {
    JobDelegate delegate = this.delegate;
    AtomicReferenceFieldUpdater updater = JobDelegate.handlerUpdater;
    // Try to CAS single completion handler
    do {
      if (updater.compareAndSet(delegate, null, handler)) {
        return;
      }
    } while (updater.get(delegate) == null);

    // Check in-place registry states
    Object handlerRegistry;
    // NO_HANDLER means the handler must run at once with the close cause. The CAS to
    // HANDLER_INVOKED ensures only one caller runs it.
    while (true) {
      handlerRegistry = updater.get(delegate);
      if (handlerRegistry != HandlerStates.NO_HANDLER) {
        break;
      }
      do {
        if (updater.compareAndSet(delegate, HandlerStates.NO_HANDLER, HandlerStates.HANDLER_INVOKED)) {
          // CAS has succeeded -- invoke handler
          handler.invoke(delegate.getCloseCause());
          return;
        }
      } while (updater.get(delegate) == HandlerStates.NO_HANDLER);
    }
    // A handler has already run, so this one is dropped and only logged.
    if (handlerRegistry == HandlerStates.HANDLER_INVOKED) {
      LogUtil.error("Another handler was already registered and successfully invoked");
      return;
    }
    // Any other value is a handler that is still registered, and that is reported as an error.
    ErrorReporter2.error(handlerRegistry, "Another handler is already registered: ");
  }

  /**
   * Cancels this coroutine unless it is already cancelled; a {@code null} cause is replaced by a
   * default cancellation exception.
   */
  @Override
  public final void cancel(CancellationException cause) {

    // Repeated cancels are no-ops.
    if (isCancelled()) {
      return;
    }
    if (cause == null) {
      // default cancellation exception
      cause = new JobCancellationException(cancellationExceptionMessage(), null, this);
    }
    cancelInternal(cause);
  }





  /**
   * Cancels the delegate with the given cause, then cancels this coroutine.
   */
  @Override
  public final void cancelInternal(CancellationException cause) {
    // First cancel the delegate
    delegate.closeOrCancel(true, cause);
    // Then cancel this job as usual
    cancelCoroutine(cause);
  }

  @Override
  public final Object tryReceive() {
    return delegate.tryReceive();
  }

  @Override
  public final Object trySend(Object value) {
    return delegate.trySend(value);
  }

  @Override
  public final Object receiveCatching(SuspendContinuation block) {
    return JobDelegate.receiveCatchingImpl(delegate, block);
  }

  @Override
  public final ChannelIteratorImpl iterator() {
    return new ChannelIteratorImpl(delegate);
  }
}
