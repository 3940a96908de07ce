/*
 * Mutable holder pairing a sample's index, timestamp and size.
 */
package unnamed;

public final class SampleRecord {

    public int index;

    public long timestamp;

    public int size;

}
