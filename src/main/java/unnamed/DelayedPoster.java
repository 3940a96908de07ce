/*
 * Posts one delayed run of a PostedRunnable on a handler bound to the main looper. schedule first
 * cancels any pending post, then records the post time and posts again. cancel clears that time
 * and removes the runnable. Subclasses supply execute(). The handler is created lazily, only once,
 * and shared by every instance through a static field.
 */
package unnamed;

import android.os.Handler;

import com.google.android.gms.internal.measurement.zzcz;

public abstract class DelayedPoster {
    public final AnalyticsHost host;
    public final PostedRunnable poster;
    /**
     * Wall-clock time of the last successful schedule call; cancel sets it to 0.
     */
    public volatile long lastPostTime;
    public static volatile zzcz mainHandler;

    public DelayedPoster(AnalyticsHost host) {
        Preconditions2.checkNotNull(host);
        this.host = host;
        this.poster = new PostedRunnable(3, this, host, false);
    }

    public abstract void execute();

    public final void cancel() {
        this.lastPostTime = 0L;
        getHandler().removeCallbacks(this.poster);
    }

    public final void schedule(long delayMillis) {
        cancel();
        // A negative delay leaves the poster cancelled and posts nothing.
        if (delayMillis >= 0) {
            ((Clock) this.host.getClock()).getClass();
            this.lastPostTime = System.currentTimeMillis();
            // Handler.postDelayed returns false when the looper is quitting. The failure is only
            // logged, and lastPostTime stays set.
            if (!getHandler().postDelayed(this.poster, delayMillis)) {
                this.host.getLogger().errorLog.log("Failed to schedule delayed post. time", Long.valueOf(delayMillis));
            }
        }
    }

    public final Handler getHandler() {
        zzcz handler;
        // Double-checked locking: the volatile field lets the unlocked fast path see a fully built
        // handler, and the lock makes sure only one gets created.
        if (mainHandler != null) {
            return mainHandler;
        }
        synchronized (DelayedPoster.class) {
            if (mainHandler == null) {
                mainHandler = new zzcz(this.host.getContext().getMainLooper());
            }
            handler = mainHandler;
        }
        return handler;
    }
}
