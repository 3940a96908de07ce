// Stand-in for WebRTC (org.webrtc): its native engine cannot load on this JVM. Only the members the app calls; see PeerConnection for how peers of one run connect.
package org.webrtc;

import android.os.Handler;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public class ThreadUtils {
    public static void checkIsOnMainThread() {
        if (Thread.currentThread() != android.os.Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("Not on main thread!");
        }
    }

    public static long currentThreadId() {
        return Thread.currentThread().getId();
    }

    public static String getThreadName() {
        return Thread.currentThread().getName();
    }

    public static void awaitUninterruptibly(CountDownLatch latch) {
        boolean wasInterrupted = false;
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException e) {
                wasInterrupted = true;
            }
        }
        if (wasInterrupted) Thread.currentThread().interrupt();
    }

    public static <V> V invokeAtFrontUninterruptibly(Handler handler, Callable<V> callable) {
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            try {
                return callable.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        final Object[] result = new Object[1];
        final RuntimeException[] error = new RuntimeException[1];
        final CountDownLatch latch = new CountDownLatch(1);
        // The task is queued at the back here, so tasks posted earlier run first. WebRTC posts it
        // to the front of the handler's queue.
        handler.post(() -> {
            try {
                result[0] = callable.call();
            } catch (Exception e) {
                error[0] = new RuntimeException(e);
            }
            latch.countDown();
        });
        awaitUninterruptibly(latch);
        if (error[0] != null) throw error[0];
        @SuppressWarnings("unchecked") V v = (V) result[0];
        return v;
    }

    public static void invokeAtFrontUninterruptibly(Handler handler, Runnable runner) {
        invokeAtFrontUninterruptibly(handler, () -> { runner.run(); return null; });
    }
}
