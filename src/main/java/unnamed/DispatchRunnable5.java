/*
 * A Runnable that carries a target, a payload and a long, and dispatches on type when run. Type 0
 * updates the shared SessionTracker session, starting it, restarting it or bumping its count
 * depending on the time gap. Types 1 to 3 pass the three values to static helpers of CamRtcCall,
 * AacEncoder and AvcEncoder2. Any other type posts an output event through the owning player's
 * analytics bus. The fields are fixed at construction, so each instance always performs the same
 * kind of dispatch.
 */
package unnamed;

import android.content.Context;

import cz.renrotix.securitycamera.webrtc.AacEncoder;
import cz.renrotix.securitycamera.webrtc.AvcEncoder2;

import org.webrtc.SessionDescription;

public final class DispatchRunnable5 implements Runnable {

    public final int type;
    public final long timestamp;
    public final Object target;
    public final Object payload;

    /**
     * Builds a type 0 task: the string becomes the target and the context becomes the payload.
     */
    public DispatchRunnable5(Context context, long l, String s) {
        this.type = 0;
        this.timestamp = l;
        this.target = s;
        this.payload = context;
    }

    @Override
    public final void run() {
        int currentType = this.type;
        switch (currentType) {
            case 0: {
                long l = this.timestamp;
                String target = (String) this.target;
                Context payload = (Context) this.payload;
                Long lastTs = null;
                if (SessionTracker.current != null) {
                    lastTs = (Long) SessionTracker.current.lastTimestamp;
                }
                // With no current session, a new one is created at this timestamp and started.
                // With a session but no recorded timestamp, neither branch runs and only the
                // timestamp update below applies.
                if (SessionTracker.current == null) {
                    SessionTracker.current = new ViewSnapshotHandler(l, null);
                    // Throws NullPointerException before the session starts if the context is
                    // null.
                    payload.getClass();
                    SessionLogger.startSession(payload, target, SessionTracker.sessionKey);
                } else if (lastTs != null) {
                    long up = l - lastTs;
                    String tag = SessionTracker.tag;
                    ConfigResponse cr = ConfigStore2.find(AppSession.current());
                    // Timeout in milliseconds, 60 seconds when no config is found. Example:
                    // timeoutSeconds 60 gives 60000; a gap of 90000 ms ends and restarts the
                    // session, 5000 ms increments count, and 500 ms changes only the stored
                    // timestamp.
                    long maxDuration = (cr == null ? 60 : cr.timeoutSeconds) * 1000;
                    if (up > maxDuration) {
                        SessionLogger.endSession(target, SessionTracker.current, SessionTracker.sessionKey);
                        payload.getClass();
                        SessionLogger.startSession(payload, target, SessionTracker.sessionKey);
                        SessionTracker.current = new ViewSnapshotHandler(l, null);
                    } else if (up > 1000L && SessionTracker.current != null) {
                        int mUserLeaveCount = SessionTracker.current.count;
                        mUserLeaveCount = mUserLeaveCount + 1;
                        SessionTracker.current.count = mUserLeaveCount;
                    }
                }

                ViewSnapshotHandler snapshot = SessionTracker.current;
                if (snapshot != null) {
                    snapshot.lastTimestamp = l;
                }

                snapshot = SessionTracker.current;
                if (snapshot != null) {
                    snapshot.persist();
                }

                return;
            }

            case 1:
                CamRtcCall.runRemoteDescription((CamRtcCall) this.target,
                        (SessionDescription) this.payload,
                        this.timestamp);
                return;

            case 2:
                AacEncoder.offerAudioTask((AacEncoder) this.target,
                        (byte[]) this.payload,
                        this.timestamp);
                return;

            case 3:
                AvcEncoder2.offerAudioDataAsync((AvcEncoder2) this.target,
                        (byte[]) this.payload,
                        this.timestamp);
                return;

            default:
                TaskAction container = (TaskAction) this.target;
                Object update = this.payload;
                long pos = this.timestamp;
                PlayerListener 当前平台 = (PlayerListener) container.owner;
                String label = MathUtil2.label;
                PlayerImpl session = 当前平台.player;
                MessageBus listeners = session.analytics;
                Request event = listeners.newRequest();
                listeners.post(event, 26,
                        new OutputEvent(event, update, pos));
                // Reference comparison: the extra listener event is sent only when the payload is
                // the very same object as the player's videoOutput.
                if (session.videoOutput == update) {
                    session.eventListeners.send(26, new ListenerEvent(25));
                }
        }
    }

    public DispatchRunnable5(Object target, Object payload, long timestamp, int type) {
        this.type = type;
        this.target = target;
        this.payload = payload;
        this.timestamp = timestamp;
    }
}
