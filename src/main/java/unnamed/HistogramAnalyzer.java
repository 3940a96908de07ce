package unnamed;

import android.os.Handler;
import android.os.HandlerThread;

import java.nio.ByteBuffer;

/**
 * Computes the luma histogram (256 bins) of one frame a second for night vision. When ready it
 * hands out a buffer to fill with a luma plane; countFrame() then computes the histogram on its
 * own thread and gives it to the listener.
 */
public class HistogramAnalyzer {
    private static final long INTERVAL_MS = 1000;

    private final HistogramListener listener;
    private final HandlerThread thread;
    private final Handler handler;
    private ByteBuffer inBuffer;
    private int width;
    private int height;
    private volatile boolean busy;
    private long lastFrameMs;
    private volatile boolean released;

    public HistogramAnalyzer(HistogramListener listener) {
        this.listener = listener;
        thread = new HandlerThread("HistogramAnalyzer");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public boolean isReady() {
        // Ready at most once per INTERVAL_MS, never while a count runs and never after release.
        // Example: a frame at 5000 ms allows the next at 6000 ms.
        return !released && !busy && System.currentTimeMillis() - lastFrameMs >= INTERVAL_MS;
    }

    /** A buffer for a width x height luma plane (reused while the size stays). */
    public synchronized ByteBuffer getInBuffer(int width, int height) {
        int size = width * height;
        // The buffer only grows. A smaller frame reuses it, and only width * height bytes are
        // counted.
        if (inBuffer == null || inBuffer.capacity() < size) {
            inBuffer = ByteBuffer.allocateDirect(size);
        }
        this.width = width;
        this.height = height;
        inBuffer.clear();
        return inBuffer;
    }

    /** The buffer is filled: its histogram is computed and reported. */
    public void countFrame() {
        // Set before posting so isReady stays false until the worker ends. The interval counts
        // from this hand-over.
        busy = true;
        lastFrameMs = System.currentTimeMillis();
        handler.post(() -> {
            int[] histogram = new int[256];
            // Same lock as getInBuffer, so the buffer and size cannot change mid-count. Absolute
            // get() leaves the position alone.
            synchronized (this) {
                int n = Math.min(width * height, inBuffer.capacity());
                for (int i = 0; i < n; i++) {
                    histogram[inBuffer.get(i) & 0xFF]++;
                }
            }
            // The listener is called on the analyzer thread after busy is cleared.
            busy = false;
            if (!released) {
                listener.onHistogramData(histogram);
            }
        });
    }

    public void release() {
        released = true;
        // quitSafely still runs a posted count, but released stops its report.
        thread.quitSafely();
    }
}
