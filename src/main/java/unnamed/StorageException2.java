/*
 * Checked exception carrying a message and an optional cause, raised by storage operations.
 */
package unnamed;

public final class StorageException2 extends Exception {
    public StorageException2(String message) {
        super(message);
    }

    public StorageException2(String message, Throwable cause) {
        super(message, cause);
    }
}
