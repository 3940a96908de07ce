/*
 * Contract for a sample source: a readiness check, reading into a buffer, skipping and reset.
 */
package unnamed;

public interface SampleStream {

    boolean isReady();

    int readData(InstanceIdRecord record, ReadBuffer buffer, int flags);

    void reset();

    int skipData(long target);
}
