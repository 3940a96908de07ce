/*
 * Heap entry that passes its priority to HeapEntry, runs a QueuedTask when run, and appends that
 * task to the base string form.
 */
package unnamed;

public final class TimedRunnable extends HeapEntry {
	public final QueuedTask runnable;

	public TimedRunnable(long priority, QueuedTask runnable) {
		super(priority);
		this.runnable = runnable;
	}

	@Override
	public final void run() {
		this.runnable.run();
	}

	@Override
	public final String toString() {
		return super.toString() + this.runnable;
	}
}
