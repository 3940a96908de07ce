/*
 * Keeps a fixed-size ring of int samples with a running sum, so the average over the latest
 * samples costs no loop. Samples are either added directly or taken as the millisecond gaps
 * between timestamps.
 */
package unnamed;

import java.util.Arrays;

public class MovingAverage {
    private final int[] samples;
    private int pointer;
    private boolean isFull;
    private int sum;
    private long count;
    private long lastSampleMs;
    private long lastGetRequestMs;

    public MovingAverage(int sampleCount) {
        samples = new int[sampleCount];
        reset();
    }

    /**
     * Once the ring is full, the oldest value is subtracted before it is overwritten. With size 3,
     * adding 1, 2, 3 gives sum 6. Adding 4 then replaces the 1, which gives sum 9 and average 3.
     */
    public void add(int sample) {
        count++;
        if (isFull) {
            sum -= samples[pointer];
        }
        samples[pointer] = sample;
        sum += sample;
        pointer++;
        pointer = pointer % samples.length;
        if (pointer == 0) {
            isFull = true;
        }
    }

    public void addSample() {
        addSample(System.currentTimeMillis());
    }

    /**
     * On the first call after a reset, lastSampleMs is 0, so only the time is recorded. Each later
     * call adds the gap since the previous call, cast to int.
     */
    public void addSample(long sampleTimeMs) {
        if (lastSampleMs > 0) {
            add((int) (sampleTimeMs - lastSampleMs));
        }
        this.lastSampleMs = sampleTimeMs;
    }

    /**
     * Before the ring fills, the sum is divided by the number of samples written so far. With no
     * samples yet, the result is 0.
     */
    public float getAvarageFloat() {
        lastGetRequestMs = System.currentTimeMillis();
        if (isFull) {
            return sum / (float)samples.length;
        } else {
            if (pointer == 0) {
                return 0;
            } else {
                return sum / (float) pointer;
            }
        }
    }

    public int getAvarageInt() {
        lastGetRequestMs = System.currentTimeMillis();
        return Math.round(getAvarageFloat());
    }

    public long getCount() {
        return count;
    }

    public long getLastGetRequestTime() {
        return lastGetRequestMs;
    }

    public boolean isFull() {
        return isFull;
    }

    public void reset() {
        Arrays.fill(samples, 0);
        pointer = 0;
        isFull = false;
        sum = 0;
        count = 0;
        lastSampleMs = 0;
        lastGetRequestMs = System.currentTimeMillis();
    }
}
