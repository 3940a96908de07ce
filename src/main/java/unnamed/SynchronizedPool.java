/*
 * SimplePool built with 12 whose acquire and release each run under one private lock, so calls
 * from different threads do not interleave.
 */
package unnamed;

public final class SynchronizedPool extends SimplePool {
	public final Object lock = new Object();

	public SynchronizedPool() {
		super(12);
	}

	@Override
	public final Object acquire() {
		synchronized(this.lock) {
			return super.acquire();
		}
	}

	@Override
	public final boolean release(Object obj) {
		synchronized(this.lock) {
			return super.release(obj);
		}
	}
}
