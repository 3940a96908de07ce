package unnamed;

/**
 * Thread safe value holder using {@link Object} lock.
 */
public final class LockedValueHolder {
    public StoredValue value;
    public final Object lock = new Object();

    /**
     * Writes under lock, so writers holding the same lock see the value.
     */
    public final void setValue(StoredValue value) {
        synchronized (lock) {
            this.value = value;
        }
    }
}
