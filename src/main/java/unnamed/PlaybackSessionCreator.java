/*
 * Creates a media metrics playback session and wraps it in a reporter. The reporter is added as a
 * player listener only when tracking is enabled. The session's log id is then stored in the shared
 * session holder.
 */
package unnamed;

import android.content.Context;
import android.media.metrics.LogSessionId;
import android.media.metrics.MediaMetricsManager;
import android.media.metrics.PlaybackSession;

public final class PlaybackSessionCreator implements Runnable {
    public final Context context;
    public final boolean enableTracking;
    public final PlayerHolder player;
    public final SessionHolder sessionHolder;

    public PlaybackSessionCreator(Context context, boolean bl, PlayerHolder playerHolder, SessionHolder sessionHolder) {
        this.context = context;
        this.enableTracking = bl;
        this.player = playerHolder;
        this.sessionHolder = sessionHolder;
    }

    @Override
    public final void run() {
        Context context2 = this.context;
        boolean bl = this.enableTracking;
        PlayerHolder playerHolder = this.player;
        SessionHolder sessionHolder = this.sessionHolder;
        // Without the media metrics service the reporter is null, and run only logs a warning and
        // returns.
        MediaMetricsManager mediaMetricsManager = (MediaMetricsManager)context2.getSystemService("media_metrics");
        PlaybackReporter playbackReporter;
        if (mediaMetricsManager == null) {
            playbackReporter = null;
        } else {
            PlaybackSession playbackSession = mediaMetricsManager.createPlaybackSession();
            playbackReporter = new PlaybackReporter(context2, playbackSession);
        }
        if (playbackReporter == null) {
            AbstractBase.warn("ExoPlayerImpl", "MediaMetricsService unavailable.");
            return;
        }
        // Without tracking, no listener is added, but the session id is still stored below.
        if (bl) {
            MessageBus messageBus = playerHolder.messageBus;
            messageBus.getClass();
            messageBus.listeners.add(playbackReporter);
        }
        LogSessionId logSessionId = playbackReporter.session.getSessionId();
        // The id is written while holding the holder's lock. The stored id is checked against the
        // none id before it is replaced.
        synchronized (sessionHolder) {
            SchemaFactory schemaFactory = sessionHolder.sessionIdHolder;
            schemaFactory.getClass();
            LogSessionId logSessionId2 = (LogSessionId)schemaFactory.value;
            LogSessionId noneId = LogSessionId.LOG_SESSION_ID_NONE;
            ParcelWriter.check(LogSessionIds.isNone(logSessionId2));
            schemaFactory.value = logSessionId;
            return;
        }
    }
}
