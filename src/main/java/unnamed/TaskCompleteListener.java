/*
 * Passes the completion of a Play Services Task to a target whose type is chosen by the kind code.
 * For codes 0 and 1 the target is a CountDownLatch that is counted down, so a waiting thread can
 * proceed. For any other code the target is a TaskContinuation that receives the outcome.
 */
package unnamed;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.concurrent.CountDownLatch;

public final class TaskCompleteListener implements OnCompleteListener {
	
	public final int kind;
	public final Object target;
	
	/**
	 * The target must match the type expected for its kind, or the cast in onComplete throws
	 * ClassCastException.
	 */
	public TaskCompleteListener(final Object target, final int kind) {
		this.kind = kind;
		this.target = target;
	}
	
	@Override
	public void onComplete(final Task task) {
		final int kind = this.kind;
		final Object target = this.target;
		switch (kind) {
			default: {
				// A failure resumes with a FailureResult wrapping the exception, a cancel without
				// an exception calls n with null, and otherwise the task's result is passed on.
				final TaskContinuation continuation = (TaskContinuation)target;
				final Exception exception = task.getException();
				if (exception == null) {
					if (task.isCanceled()) {
						continuation.n(null);
					}
					else {
						continuation.resumeWith(task.getResult());
					}
				}
				else {
					continuation.resumeWith(new FailureResult(exception));
				}
				return;
			}
			case 1: {
				((CountDownLatch)target).countDown();
				return;
			}
			case 0: {
				final CountDownLatch latch = (CountDownLatch)target;
				// Reads the static field; the value itself is not used.
				final Object cachedState = FirebaseInstanceId.i;
				latch.countDown();
				return;
			}
		}
	}
}
