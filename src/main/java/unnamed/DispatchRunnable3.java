/*
 * Runs one of many unrelated deferred actions, chosen by the integer kind set at construction,
 * against the object held in target, which each branch casts to the type it expects. Instances are
 * posted as plain Runnables. Kinds 22 and 28 end by scheduling a fresh instance of themselves with
 * the same target, so they form repeating jobs. Kind 16 delegates to the private font-metadata
 * loader, which reports success or failure to the loader's callback under the loader's lock and
 * then cleans up the loader.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Trace;

import androidx.media3.exoplayer.ExoPlaybackException;

import cz.renrotix.securitycamera.monitor.DelayActivity;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;

import org.webrtc.EglBase;
import org.webrtc.EglBase10Impl;
import org.webrtc.EglBase14Impl;
import org.webrtc.EglRenderer;
import org.webrtc.VideoFrame;

public final class DispatchRunnable3 implements Runnable {
    /**
     * Selects the branch in run(); values 0 to 28 have their own case, and any other value falls
     * to the default branch.
     */
    public final int kind;
    /**
     * Receiver of the action; its runtime type must match the cast in the branch chosen by kind,
     * or run() throws ClassCastException.
     */
    public final Object target;

    public DispatchRunnable3(Object callService, int i) {
        this.kind = i;
        this.target = callService;
    }

    /**
     * The middle argument is not stored, so this behaves exactly like the two-argument constructor
     * given the same kind and target.
     */
    public DispatchRunnable3(int kind, Object any, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Fetches a font, builds its Typeface, maps its file and parses emoji metadata from it, then
     * hands the result to the loader's callback. Any Throwable from these steps, including the
     * non-zero result-code error, goes to onFailed instead. The callback is re-read under
     * loader.lock at each use, and cleanUp runs after both outcomes.
     */
    private final void loadFontMetadata() {
        FontMetadataLoader loader = (FontMetadataLoader) this.target;
        // Returns early without fetching when no callback is registered, since nothing would
        // receive the result.
        synchronized (loader.lock) {
            if (loader.callback == null) {
                return;
            }
        }
        try {
            FontResult font = loader.fetchFont();
            int resultCode = font.resultCode;
            if (resultCode == 2) {
                // Font not available yet: pass through the loader's lock before failing.
                Object lock;
                lock = loader.lock;
                synchronized (lock) {}
            }
            // Any code other than 0 aborts; for example, code 2 yields the message "fetchFonts
            // result is not OK. (2)", which reaches onFailed.
            if (resultCode != 0) {
                throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
            }
            EmojiMetadata metadata;
            try {
                Method traceMethod = TraceHelper.traceMethod;
                // Sections nest: the outer one covers typeface creation and file mapping, the
                // inner one covers metadata parsing. Each catch ends its own section before
                // rethrowing, so begin and end calls stay paired when a step fails.
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                FontFetchHelper helper = loader.fontFetchHelper;
                Context context = loader.context;
                helper.getClass();
                FontResult[] fonts = {font};
                Typeface typeface = TypefaceFactory.instance.createFromFontResults(context, fonts, 0);
                MappedByteBuffer buffer = FileMapper.mapUri(loader.context, font.uri);
                // Both the mapped buffer and the typeface are required; a null in either becomes a
                // failure reported to the callback.
                if (buffer == null || typeface == null) {
                    throw new RuntimeException("Unable to open file.");
                }
                try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create");
                    metadata = new EmojiMetadata(typeface, MetadataReader.read(buffer));
                } catch (Throwable t) {
                    Method method = TraceHelper.traceMethod;
                    Trace.endSection();
                    throw t;
                }
                Trace.endSection();
            } catch (Throwable t) {
                Method traceMethod = TraceHelper.traceMethod;
                Trace.endSection();
                throw t;
            }
            // Closes the outer buildTypeface section on success; the inner section was already
            // closed just above.
            Trace.endSection();
            synchronized (loader.lock) {
                MetadataLoadCallback callback = loader.callback;
                if (callback != null) {
                    callback.onLoaded(metadata);
                }
            }
            loader.cleanUp();
            return;
        } catch (Throwable error) {
            synchronized (loader.lock) {
                MetadataLoadCallback callback = loader.callback;
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
            loader.cleanUp();
            return;
        }
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                IdleWatcher watcher = (IdleWatcher) this.target;
                // Acts only after at least 300000 ms (five minutes) of recorded idle time. It then
                // flags a restart on the owner's playback state and resets the counter, so another
                // restart needs another full interval.
                if (watcher.idleMillis >= 300000) {
                    PlaybackState playbackState = (PlaybackState) watcher.owner.state;
                    playbackState.restartRequested = true;
                    watcher.idleMillis = 0L;
                }
                return;
            case 1:
                ((PendingAction) this.target).listener.onTriggered();
                return;
            case 2:
                DelayActivity.refreshDummyText((DelayActivity) this.target);
                return;
            case 3:
                ((ListRefresher) this.target).refresh();
                return;
            case 4:
                DropdownIconDelegate iconDelegate = (DropdownIconDelegate) this.target;
                boolean isPopupShowing = iconDelegate.autoCompleteView.isPopupShowing();
                // Copies the popup's current visibility into the icon's checked state and also
                // records it in popupWasShowing.
                iconDelegate.setIconChecked(isPopupShowing);
                iconDelegate.popupWasShowing = isPopupShowing;
                return;
            case 5:
                // Cases 5 to 8 hand the target to EGL helpers from the WebRTC library; case 8
                // releases the connection.
                EglBase10Impl.EglConnection.b((EglBase10Impl.EglConnection) this.target);
                return;
            case 6:
                EglBase14Impl.EglConnection.a((EglBase14Impl.EglConnection) this.target);
                return;
            case 7:
                EglRenderer.f((EglRenderer) this.target);
                return;
            case 8:
                ((EglBase.EglConnection) this.target).release();
                return;
            case 9:
                ((PreviewFragment) ((BindingHolder) this.target).host).placeholderView.setVisibility(0);
                return;
            case 10:
                cz.renrotix.securitycamera.webrtc.AvcEncoder2.releaseEncoders((cz.renrotix.securitycamera.webrtc.AvcEncoder2) this.target);
                return;
            case 11:
                MediaPlayerHost playerHost = (MediaPlayerHost) this.target;
                ViewSnapshotHandler snapshotHandler = playerHost.snapshotHandler;
                Context context = playerHost.context;
                String device = PlatformInfo.DEVICE;
                // Generates a new audio session id from the audio manager for the context and
                // stores it on the snapshot handler. It then posts a task carrying that id to the
                // handler's looper. The post is skipped when that looper's thread is no longer
                // alive, so the id is stored but no task runs.
                Integer sessionId = (Integer) (snapshotHandler.audioSessionId = AudioManagers.get(context).generateAudioSessionId());
                TaskRunnable sessionTask = new TaskRunnable(snapshotHandler, sessionId, 0);
                LooperHandler looperHandler = (LooperHandler) snapshotHandler.handler;
                if (looperHandler.platformHandler.getLooper().getThread().isAlive()) {
                    looperHandler.post(sessionTask);
                }
                return;
            case 12:
                TargetMessage message = (TargetMessage) this.target;
                try {
                    synchronized (message) {}
                    try {
                        // The finally block marks the message processed even when handling throws.
                        // An ExoPlaybackException is logged and then passed to
                        // ExceptionUtil.propagate.
                        message.target.handle(message.type, message.payload);
                    } finally {
                        message.markProcessed(true);
                    }
                } catch (ExoPlaybackException exception) {
                    LogUtil.error("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", exception);
                    ExceptionUtil.propagate(exception);
                }
                return;
            case 13:
                StatusPoller.poll((StatusPoller) this.target);
                return;
            case 14:
                IntentDispatcher.dispatch((Intent) this.target);
                return;
            case 15:
                ResultDelivery delivery = (ResultDelivery) this.target;
                // The stored value passes through ResultMapper before the callback receives it.
                delivery.callback.deliver(ResultMapper.map(delivery.value));
                return;
            case 16:
                loadFontMetadata();
                return;
            case 17:
                GDriveSender.clearFolderState((GDriveSender) this.target);
                return;
            case 18:
                GDriveSender.CameraFolderCreateTask.clearAppFolderId((GDriveSender.CameraFolderCreateTask) this.target);
                return;
            case 19:
                cz.renrotix.securitycamera.common.CameraStorage.clearCameraStorageNow((cz.renrotix.securitycamera.common.CameraStorage) this.target);
                return;
            case 20:
                ((ServiceRef) this.target).execute();
                return;
            case 21:
                HlsServer.setFlashOn((HlsServer) this.target);
                return;
            case 22:
                BackfillScheduler backfillScheduler = (BackfillScheduler) this.target;
                IndexFiller filler = (IndexFiller) backfillScheduler.backfiller;
                // Runs the backfill inside a persistence transaction named "Backfill Indexes" and
                // logs the returned count of documents written. The getClass call throws if the
                // transaction returned null.
                Integer num = (Integer) ((QueryPipeline) filler.persistence).runTransaction("Backfill Indexes", new FilePickCallback(filler, 6));
                num.getClass();
                LogHelper.log(1, "IndexBackfiller", "Documents written: %s", num);
                ((FrameScheduler) backfillScheduler.queue).schedule(DelayedTaskId.INDEX_BACKFILL, 60000L, new DispatchRunnable3(backfillScheduler, 22));
                return;
            case 23:
                CommLogFile.uploadLogs((CommLogFile) this.target);
                return;
            case 24:
                BaseLogWriter.flush((BaseLogWriter) this.target);
                return;
            case 25:
                ProgressFragment progressFragment = (ProgressFragment) this.target;
                // Clears the shown timestamp and hides both views; 8 is View.GONE.
                progressFragment.shownAtMillis = 0L;
                progressFragment.progressBar.setVisibility(8);
                progressFragment.container.setVisibility(8);
                return;
            case 26:
                ((VideoFrame.I420Buffer) this.target).release();
                return;
            case 27:
                CompletionCallback completion = (CompletionCallback) this.target;
                // A null callback is tolerated; otherwise it is completed with a null value.
                if (completion != null) {
                    completion.complete(null);
                }
                return;
            case 28:
                ToStringBuilder gcTask = (ToStringBuilder) this.target;
                TargetChangeProcessor processor = (TargetChangeProcessor) gcTask.localStore;
                ServiceRef collector = (ServiceRef) gcTask.collector;
                // Runs collection in a transaction named "Collect garbage" and sets done. It then
                // schedules a new kind-28 instance 300000 ms (five minutes) later, so collection
                // repeats.
                GcResults gcResults = (GcResults) ((QueryPipeline) processor.persistence).runTransaction("Collect garbage", new FocusChangeListener(24, processor, collector));
                gcTask.done = true;
                ((FrameScheduler) gcTask.queue).schedule(DelayedTaskId.GARBAGE_COLLECTION, 300000L, new DispatchRunnable3(gcTask, 28));
                return;
            default:
                // Any kind outside 0 to 28 lands here, so target must then be a files queue.
                cz.renrotix.securitycamera.webrtc.CameraCallSession.FilesQueue.process((cz.renrotix.securitycamera.webrtc.CameraCallSession.FilesQueue) this.target);
                return;
        }
    }
}
