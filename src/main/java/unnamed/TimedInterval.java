/*
 * Holds a source together with a start and end time, all fixed at construction.
 */
package unnamed;

public final class TimedInterval {
    public final IntervalSource source;
    public final long startTime;
    public final long endTime;

    public TimedInterval(IntervalSource source, long startTime, long endTime) {
        this.source = source;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
