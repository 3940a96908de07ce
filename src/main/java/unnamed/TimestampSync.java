/*
 * Maps media presentation times onto one shared timeline by adding an offset that the first sample
 * after reset fixes. A timestamp of Long.MAX_VALUE forces a zero offset. Long.MAX_VALUE - 1 means
 * the base comes from a value that one thread supplies through waitForOffset, while threads that
 * cannot supply it wait until the offset exists. All state is guarded by the object's monitor.
 */
package unnamed;

import java.math.RoundingMode;

public final class TimestampSync {
    public final ThreadLocal pendingTimestamp = new ThreadLocal();
    public long offset;
    public long lastPts;
    public long timestamp;

    public TimestampSync(long initialTimestamp) {
        reset(initialTimestamp);
    }

    public final synchronized long applyOffset(long presentationTimeUs) {
        // Long.MIN_VALUE + 1 serves as the unset marker throughout and passes through unchanged.
        if (presentationTimeUs == -9223372036854775807L) {
            return -9223372036854775807L;
        }
        if (!hasOffset()) {
            long base = this.timestamp;
            if (base == 9223372036854775806L) {
                Long l = (Long) this.pendingTimestamp.get();
                base = l.longValue();
            }
            // Only the first sample fixes the offset: base 1,000,000 and first time 40,000 give an
            // offset of 960,000, so a later 50,000 maps to 1,010,000. notifyAll wakes threads
            // blocked in waitForOffset.
            this.offset = base - presentationTimeUs;
            notifyAll();
        }
        this.lastPts = presentationTimeUs;
        return presentationTimeUs + this.offset;
    }

    public final synchronized long toAdjustedPts(long presentationTime) {
        if (presentationTime == -9223372036854775807L) {
            return -9223372036854775807L;
        }
        long last = this.lastPts;
        if (last != -9223372036854775807L) {
            // Pick the 33-bit wraparound closest to the last timestamp
            long scaledLast = MathUtil2.scaleLong(last, 90000L, 1000000L, RoundingMode.DOWN);
            // Times are 33-bit values in 90 kHz units. With last at 8,589,934,000 and an input of
            // 100, previousWrap is 0; 100 + 2^33 lies 692 away while 100 lies about 2^33 away, so
            // the wrapped value is kept.
            long previousWrap = (((scaledLast + 4294967296L) / 8589934592L) - 1) * 8589934592L;
            long candidate = presentationTime + previousWrap;
            presentationTime += previousWrap + 8589934592L;
            if (Math.abs(candidate - scaledLast) < Math.abs(presentationTime - scaledLast)) {
                presentationTime = candidate;
            }
        }
        // The unwrapped 90 kHz value is turned into microseconds before the offset is applied.
        presentationTime = MathUtil2.scaleLong(presentationTime, 1000000L, 90000L, RoundingMode.DOWN);
        return applyOffset(presentationTime);
    }

    public final synchronized long getCurrentTimestamp() {
        long current;
        current = this.timestamp;
        if (current == Long.MAX_VALUE || current == 9223372036854775806L) {
            return -9223372036854775807L;
        }
        return current;
    }

    public final synchronized long getOffset() {
        return this.offset;
    }

    public final synchronized boolean hasOffset() {
        return this.offset != -9223372036854775807L;
    }

    public final synchronized void reset(long newTimestampUs) {
        this.timestamp = newTimestampUs;
        // Long.MAX_VALUE means no offset is wanted, so it is set to 0 at once; any other value
        // leaves the offset unset until the first applyOffset.
        this.offset = newTimestampUs == Long.MAX_VALUE ? 0L : -9223372036854775807L;
        this.lastPts = -9223372036854775807L;
    }

    public final synchronized void waitForOffset(long timestampUs, boolean canInitialize) throws InterruptedException {
        // Requires the shared-base mode. The pending base is thread-local, so applyOffset sees it
        // only when called on the same thread that set it here.
        ParcelWriter.checkState(this.timestamp == 9223372036854775806L);
        if (hasOffset()) {
            return;
        }
        if (canInitialize) {
            this.pendingTimestamp.set(timestampUs);
        } else {
            while (!hasOffset()) {
                wait();
            }
        }
    }
}
