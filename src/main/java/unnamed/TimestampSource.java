/*
 * Adds a sample count and reading and adjusting a microsecond time to a position source.
 */
package unnamed;

public interface TimestampSource extends PositionSource
{
    int getSampleCount();
    
    long getTimeUs();
    
    long adjustTimeUs(final long p0);
}
