/*
 * Lock over SpinLockState.state, where 0 means free and -1 held; both methods change it under the
 * state's monitor.
 */
package unnamed;

public final class SpinLockStrategy extends SuspendFunctions {

    /**
     * Never waits, and returns false for any non-zero state.
     */
    @Override
    public final boolean tryAcquire(SpinLockState spinLockState) {
        synchronized (spinLockState) {
            if (spinLockState.state != 0) {
                return false;
            }
            spinLockState.state = -1;
            return true;
        }
    }

    /**
     * Sets the state to 0 without checking who holds the lock.
     */
    @Override
    public final void release(SpinLockState spinLockState) {
        synchronized (spinLockState) {
            spinLockState.state = 0;
        }
    }
}
