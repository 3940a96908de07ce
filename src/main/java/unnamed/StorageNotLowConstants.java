/*
 * Holds one log tag string, produced by Logger3.tag from a fixed label.
 */
package unnamed;

public abstract class StorageNotLowConstants {

    public static final String TAG = Logger3.tag("StorageNotLowTracker");

}
