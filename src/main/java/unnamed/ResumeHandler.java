/*
 * Completes a TaskContinuation in one of two ways, chosen by type. For type 0, it turns the stored
 * state into an exception, claims or clears the shared CompletableState through an atomic field
 * updater, and then completes the continuation exceptionally. Other types resume the continuation
 * with the unit value and ignore the throwable passed in.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

// Completion handler of a continuation: type 0 cancels it, other types resume it.
public final class ResumeHandler extends ResumeBase
{
	@Override
	public final boolean isSynchronous() {
		// Only type 0 reports itself as synchronous.
		switch (type) {
			case 0:
				return true;
			default:
				return false;
		}
	}

	@Override
	public final void handleFailure(Throwable throwable) {
		int type = this.type;
		TaskContinuation continuation = this.continuation;
		switch (type) {
			case 0:
				{
					Throwable exception = continuation.resolveException(takeState());
					if (continuation.isCompleted()) {
						CompletableState state = (CompletableState) continuation.state;
						AtomicReferenceFieldUpdater updater = CompletableState.STATE_UPDATER;
						// Lock-free loop: a CLAIMED marker is swapped for the exception and
						// handling ends there. An existing Throwable also ends it. Any other value
						// is cleared to null before completing below. Each inner loop retries its
						// compare-and-set while the field still holds the value it read, and
						// rereads otherwise.
						postpone: while (true) {
							Object current = updater.get(state);
							Symbol claimed = ContinuationMarkers.CLAIMED;
							if (EqualityUtils.areEqual(current, claimed)) {
								do {
									if (updater.compareAndSet(state, claimed, exception)) {
										return;
									}
								} while (updater.get(state) == claimed);
								continue;
							}
							if (current instanceof Throwable) {
								return;
							}
							do {
								if (updater.compareAndSet(state, current, null)) {
									break postpone;
								}
							} while (updater.get(state) == current);
						}
					}
					continuation.completeExceptionally(exception);
					// Dispatch happens only when completing exceptionally did not leave the
					// continuation completed.
					if (!continuation.isCompleted()) {
						continuation.dispatchResume();
					}
					return;
				}
			default:
				continuation.resumeWith(UnitValue.INSTANCE);
				return;
		}
	}

	public final int type;

	public final TaskContinuation continuation;

	public ResumeHandler(TaskContinuation continuation, int type) {
		this.type = type;
		this.continuation = continuation;
	}
}
