/*
 * Runs once per display frame to step spring-driven animated values kept in a RequestQueue2
 * pending list. Each frame it skips entries whose start delay has not passed yet, gives a new
 * entry its start time, and otherwise advances its spring by the elapsed milliseconds. A value
 * close enough to its target snaps there and is marked finished. Finished entries are set to null
 * during the loop and only removed afterwards, as signalled by the queue's closed flag. The
 * callback posts itself again for the next frame while entries remain.
 */
package unnamed;

import android.os.SystemClock;
import android.view.Choreographer;

import java.util.ArrayList;

public final class FrameCallbackDispatcher implements Choreographer.FrameCallback {
    /**
     * Scheduler whose choreographerHolder leads to the RequestQueue2 whose pending list this
     * callback steps.
     */
    public final FrameScheduler holder;

    public FrameCallbackDispatcher(FrameScheduler scheduler) {
        this.holder = scheduler;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        FrameScheduler holder = this.holder;
        RequestQueue2 requestQueue = (RequestQueue2) ((ChoreographerHolder) holder.choreographerHolder).requestQueue;
        // Both timestamps come from uptimeMillis instead of frameTimeNanos: frameTimeMs measures
        // elapsed spring time, and now is compared with the start delays.
        long frameTimeMs = SystemClock.uptimeMillis();
        ArrayList animations = requestQueue.pending;
        long now = SystemClock.uptimeMillis();
        // The size is read live, and null slots are finished entries still waiting for the cleanup
        // after the loop.
        for (int i = 0; i < animations.size(); i++) {
            AnimatedValue animation = (AnimatedValue) animations.get(i);
            if (animation != null) {
                DelayMap lock = requestQueue.lock;
                Long time = (Long) lock.get(animation);
                // skip animations whose start delay has not passed yet
                if (time != null) {
                    // A delay equal to now is still skipped; for example, with a stored time of
                    // 1000, the entry waits at now 1000 and runs at 1001. Its entry is then
                    // deleted so later frames skip the lookup.
                    if (time >= now) {
                        continue;
                    }
                    lock.remove(animation);
                }
                // A lastUpdateTime of 0 marks the first frame, which only records the time and
                // applies the current value without stepping the spring.
                if (animation.lastUpdateTime == 0) {
                    animation.lastUpdateTime = frameTimeMs;
                    animation.setPropertyValue(animation.value);
                } else {
                    SpringModel spring = animation.spring;
                    long timeElapsed = frameTimeMs - animation.lastUpdateTime;
                    animation.lastUpdateTime = frameTimeMs;
                    boolean finished = false;
                    // A pending start jumps straight to the final position, after applying any
                    // pending target, and ends the animation in this frame.
                    if (animation.startPending) {
                        // Float.MAX_VALUE is the sentinel for "no pending target".
                        if (animation.pendingTarget != Float.MAX_VALUE) {
                            animation.spring.finalPosition = animation.pendingTarget;
                            animation.pendingTarget = Float.MAX_VALUE;
                        }
                        animation.value = (float) animation.spring.finalPosition;
                        animation.velocity = 0.0F;
                        animation.startPending = false;
                        finished = true;
                    } else {
                        // A target that changes mid-run splits the elapsed time: the first half
                        // runs toward the old target, then the second half toward the new one.
                        // Integer division means 17 ms becomes two 8 ms steps.
                        if (animation.pendingTarget != Float.MAX_VALUE) {
                            double lastPosition = spring.finalPosition;
                            double lastValue = animation.value;
                            float lastVelocity = animation.velocity;
                            long halfElapsed = timeElapsed / 2;
                            MotionState state = spring.update(lastValue, lastVelocity, halfElapsed);
                            animation.spring.finalPosition = animation.pendingTarget;
                            animation.pendingTarget = Float.MAX_VALUE;
                            state = animation.spring.update(state.position, state.velocity, halfElapsed);
                            animation.value = state.position;
                            animation.velocity = state.velocity;
                        } else {
                            MotionState state = spring.update(animation.value, animation.velocity, timeElapsed);
                            animation.value = state.position;
                            animation.velocity = state.velocity;
                        }
                        // Keeps the stepped value inside the finite float range.
                        animation.value = Math.max(animation.value, -Float.MAX_VALUE);
                        animation.value = Math.min(animation.value, Float.MAX_VALUE);
                        float currentDeltaPosition = animation.value;
                        float currentVelocity = animation.velocity;
                        spring.getClass();
                        float absCurVelocity = Math.abs(currentVelocity);
                        // The spring's initialVelocity and initialPosition fields serve as
                        // thresholds here: speed must be below the first, and distance to
                        // finalPosition below the second.
                        boolean isAtEquilibrium = absCurVelocity < spring.initialVelocity
                                && ((float) Math.abs(
                                        ((float) spring.finalPosition) - currentDeltaPosition)) < spring.initialPosition;
                        if (isAtEquilibrium) {
                            animation.value = (float) animation.spring.finalPosition;
                            animation.velocity = 0.0F;
                            finished = true;
                        }
                    }
                    // Clamped again because the start-pending path skips the clamp above.
                    animation.value = Math.min(animation.value, Float.MAX_VALUE);
                    animation.value = Math.max(animation.value, -Float.MAX_VALUE);
                    animation.setPropertyValue(animation.value);
                    if (finished) {
                        ArrayList listeners = animation.endListeners;
                        animation.started = false;
                        // Removal goes through this thread's RequestQueue2.CURRENT, which is
                        // created here if absent.
                        ThreadLocal<RequestQueue2> threadLocal = RequestQueue2.CURRENT;
                        if (threadLocal.get() == null) {
                            threadLocal.set(new RequestQueue2());
                        }
                        RequestQueue2 q = (RequestQueue2) threadLocal.get();
                        q.lock.remove(animation);
                        int removedAt = q.pending.indexOf(animation);
                        if (removedAt >= 0) {
                            // The slot is nulled rather than removed so the outer loop's indices
                            // stay valid; closed asks for compaction after the loop.
                            q.pending.set(removedAt, null);
                            q.closed = true;
                        }
                        // Resetting to 0 makes a restart begin with the first-frame path again.
                        animation.lastUpdateTime = 0;
                        animation.running = false;
                        for (int p = 0; p < listeners.size(); p++) {
                            if (listeners.get(p) != null) {
                                listeners.get(p).getClass();
                                Assertions.fail();
                                return;
                            }
                        }
                        // Walks backwards so removing a null entry does not shift the entries
                        // still to be checked.
                        int u = listeners.size() - 1;
                        while (u >= 0) {
                            if (listeners.get(u) == null) {
                                listeners.remove(u);
                            }
                            u--;
                        }
                    }
                }
            }
        }
        if (requestQueue.closed) {
            // Runs back to front for the same index-shift reason, then clears the flag until
            // another entry finishes.
            for (int h = animations.size() - 1; h >= 0; h--) {
                if (animations.get(h) == null) {
                    animations.remove(h);
                }
            }
            requestQueue.closed = false;
        }
        // The callback is reposted only while entries remain; the FrameScheduler is created lazily
        // on the queue's handler.
        if (animations.size() > 0) {
            if (requestQueue.listener == null) {
                requestQueue.listener = new FrameScheduler(requestQueue.handler);
            }
            FrameScheduler frameSchedulder = requestQueue.listener;
            ((Choreographer) frameSchedulder.choreographer)
                    .postFrameCallback((FrameCallbackDispatcher) frameSchedulder.callback);
        }
    }
}
