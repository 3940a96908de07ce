/*
 * Keeps a lazily created FIFO queue of tasks plus a reference count. The count triggers shutdown
 * once it drops to zero or below, but only if a non-reusable reference was taken at some point.
 */
package unnamed;

public abstract class RefCountedTaskQueue extends CoroutineDispatcher {
	public long refCount;

	public boolean shutdownRequested;

	public TaskDeque pendingTasks;

	public final void enqueue(Task task) {
		TaskDeque queue = pendingTasks;
		if (queue == null) {
			queue = new TaskDeque();
			pendingTasks = queue;
		}
		queue.addLast(task);
	}

	public final void acquireRef(boolean reusable) {
		// reusable references are counted in the upper 32 bits
		refCount += reusable ? 4294967296L : 1L;
		if (!reusable) {
			shutdownRequested = true;
		}
	}

	public final boolean runNextTask() {
		TaskDeque taskQueue = pendingTasks;
		if (taskQueue == null) {
			return false;
		}
		// A missing queue and an empty queue both give false; tasks run on the caller's thread,
		// oldest first.
		Task task = (Task) (taskQueue.isEmpty() ? null : taskQueue.removeFirst());
		if (task == null) {
			return false;
		}
		task.run();
		return true;
	}

	public abstract long getDelay();

	public final void releaseRef(boolean reusable) {
		refCount -= reusable ? 4294967296L : 1L;
		if (refCount <= 0 && shutdownRequested) {
			shutdown();
		}
	}

	public abstract void shutdown();

	public static final int NONE = 0;
}
