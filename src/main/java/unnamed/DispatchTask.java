/*
 * Packs one deferred unit of work as a type code plus two untyped arguments, so that any executor
 * or handler can run it as a Runnable. run switches on the code and casts first and second to the
 * types that case expects, mostly forwarding to a static helper on the owning class. A code paired
 * with the wrong argument types fails with ClassCastException when run. Codes 0 to 28 have their
 * own cases, and every other value falls to the default, which treats the pair as an app-folder
 * create result.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.api.services.drive.model.File;
import com.google.firebase.firestore.FirebaseFirestoreException;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglRenderer;
import org.webrtc.IceCandidate;
import org.webrtc.VideoFrame;

import cz.renrotix.securitycamera.webrtc.AacEncoder;
import cz.renrotix.securitycamera.webrtc.AvcEncoder;
import cz.renrotix.securitycamera.webrtc.AvcEncoder2;

public final class DispatchTask implements Runnable {
    /**
     * Selects the branch in run, and must match the runtime types of first and second.
     */
    public final int type;
    public final Object first;
    public final Object second;

    public DispatchTask(int type, Object first, Object second) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    /**
     * Under the set's lock: while values is still null, the Lazy is queued in providers to be
     * resolved later; once values exists, the Lazy is resolved at once and its result added.
     * Holding the set's monitor makes the null check and the add one step for other code that
     * locks the same set.
     */
    private final void addToPendingSet() {
        PendingSet pendingSet = (PendingSet) this.first;
        Lazy lazy = (Lazy) this.second;
        synchronized (pendingSet) {
            if (pendingSet.values == null) {
                pendingSet.providers.add(lazy);
            } else {
                pendingSet.values.add(lazy.get());
            }
        }
    }

    @Override
    public final void run() {
        int type = this.type;
        // Starts at 2, the value case 10 keeps when the stored type string is
        // UNKNOWN_APP_CHECK_TOKEN.
        int tokenType = 2;
        // Used only by case 21. It starts as true and is cleared when there is no discontinuity to
        // report.
        boolean positionDiscontinuity = true;
        switch (type) {
            case 0:
                CamRtcCall.runRemoteIceCandidatesRemoved((CamRtcCall) this.first, (IceCandidate[]) this.second);
                return;
            case 1:
                CamEventsHandler.runCameraOpened((CamEventsHandler) this.first, (CameraVideoCapturer.StartupValues) this.second);
                return;
            case 2:
                CameraBufferHelper.addCallbackBuffer((Camera) this.first, (byte[]) this.second);
                return;
            case 3: {
                Session session = (Session) this.first;
                String uuid = ((UUID) this.second).toString();
                SessionUtils.handleId(session, uuid);
                return;
            }
            case 4: {
                String eventName = (String) this.first;
                Bundle bundle = (Bundle) this.second;
                // Logging is skipped once the guard has recorded AnalyticsEvent as crashing. Any
                // throwable from building or logging the event goes to the guard instead of
                // propagating.
                if (!InstrumentationGuard.crashingObjects.contains(AnalyticsEvent.class)) {
                    try {
                        Context context = AppContextProvider.getApplicationContext();
                        new EventLogger(context, null).logEvent(bundle, eventName);
                    } catch (Throwable th) {
                        InstrumentationGuard.handleThrowable(AnalyticsEvent.class, th);
                    }
                }
                return;
            }
            case 5: {
                Provider provider = (Provider) this.first;
                Lazy lazy = (Lazy) this.second;
                // provide can succeed only once. The first call swaps EMPTY for the lazy and takes
                // the waiting handler under the lock, then calls the handler outside the lock; any
                // later call reports an illegal state.
                if (provider.delegate == Provider.EMPTY) {
                    Publisher handler;
                    synchronized (provider) {
                        handler = provider.handler;
                        provider.handler = null;
                        provider.delegate = lazy;
                    }
                    handler.handle(lazy);
                } else {
                    LogUtil.illegalState("provide() can be called only once.");
                }
                return;
            }
            case 6:
                addToPendingSet();
                return;
            case 7: {
                List list = (List) this.first;
                EventHolder eventHolder = (EventHolder) this.second;
                // Each pair gets one result per run: Present with the filter's value when the
                // filter matches the event, otherwise Absent.
                for (TypedPair typedPair : (List<TypedPair>) list) {
                    Object event = eventHolder.event;
                    Filter filter = typedPair.first;
                    OptionalValue result = filter.matches(event) ? new Present(filter.value()) : Absent.INSTANCE;
                    Sink sink = typedPair.second;
                    sink.send(result);
                }
                return;
            }
            case 8: {
                ThreadConfig threadConfig = (ThreadConfig) this.first;
                Runnable runnable = (Runnable) this.second;
                // The priority and the optional StrictMode policy are set on the current thread
                // before the wrapped runnable runs on it; without a policy, the existing one is
                // kept.
                android.os.Process.setThreadPriority(threadConfig.priority);
                StrictMode.ThreadPolicy threadPolicy = threadConfig.threadPolicy;
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                runnable.run();
                return;
            }
            case 9: {
                RendererListener rendererListener = (RendererListener) this.first;
                PendingEvent pendingEvent = (PendingEvent) this.second;
                MessageQueue localMessageQueue = ((Service) rendererListener.renderer).eventDispatcher;
                Handler handler = (Handler) localMessageQueue.handler;
                // With no handler on the dispatcher, the event is dropped.
                if (handler != null) {
                    handler.post(new MessageRunnable(localMessageQueue, pendingEvent, 9));
                }
                return;
            }
            case 10: {
                TokenRequest tokenRequest = (TokenRequest) this.first;
                TaskCompletionSource taskCompletionSource = (TaskCompletionSource) this.second;
                LoggerHolder loggerHolder = tokenRequest.loggerHolder;
                AppCheckProviderLogger appCheckProviderLogger = LoggerHolder.logger;
                String tag = appCheckProviderLogger.tag;
                SharedPrefsProvider sharedPrefsProvider = loggerHolder.delegate;
                // Both the stored type and the stored token must exist; if either is missing, the
                // result is null and nothing is cached.
                String string = ((SharedPreferences) sharedPrefsProvider.get()).getString("com.google.firebase.appcheck.TOKEN_TYPE", null);
                String string2 = ((SharedPreferences) sharedPrefsProvider.get()).getString("com.google.firebase.appcheck.APP_CHECK_TOKEN", null);
                AppCheckToken appCheckToken;
                // The labeled blocks route control: break parsed keeps the parsed token, while
                // break failed or falling through reaches the null assignment.
                parsed: {
                    failed: {
                        if (string != null && string2 != null) {
                            try {
                                // Type mapping: DEFAULT_APP_CHECK_TOKEN sets 1,
                                // UNKNOWN_APP_CHECK_TOKEN keeps 2, and any other name is logged
                                // and sets 0. toOrdinal then picks the parser: ordinal 0 reads the
                                // token as JSON, ordinal 1 reads it as a raw token, and any other
                                // ordinal logs the unreachable message and yields null.
                                if (string != null) {
                                    if (string.equals("DEFAULT_APP_CHECK_TOKEN")) {
                                        tokenType = 1;
                                    } else if (!string.equals("UNKNOWN_APP_CHECK_TOKEN")) {
                                        Log2.rootTree.e("No enum constant com.google.firebase.appcheck.internal.StorageHelper.TokenType.".concat(string));
                                        tokenType = 0;
                                    }
                                } else {
                                    Log2.rootTree.e("Name is null");
                                    tokenType = 0;
                                }
                                int ordinal = StringUtils2.toOrdinal(tokenType);
                                if (ordinal == 0) {
                                    appCheckToken = AppCheckToken.fromJson(string2);
                                    break parsed;
                                }
                                if (ordinal == 1) {
                                    appCheckToken = AppCheckToken.fromRawToken(string2);
                                    break parsed;
                                }
                            } catch (IllegalArgumentException e) {
                                Log.e(tag, StringUtils2.builder("Failed to parse TokenType of stored token  with type [", string,
                                        "] with exception: ").append(e.getMessage()).toString(), null);
                                ((SharedPreferences) sharedPrefsProvider.get()).edit().remove("com.google.firebase.appcheck.APP_CHECK_TOKEN").remove("com.google.firebase.appcheck.TOKEN_TYPE").apply();
                                break failed;
                            }
                            Log.e(tag, "Reached unreachable section in #retrieveAppCheckToken()", null);
                        }
                    }
                    appCheckToken = null;
                }
                // A null result leaves any earlier cached token in place. The task completes with
                // null whether or not a token was loaded, so callers only learn that loading
                // finished.
                if (appCheckToken != null) {
                    tokenRequest.cachedToken = appCheckToken;
                }
                taskCompletionSource.setResult(null);
                return;
            }
            case 11: {
                UriHandler uriHandler = (UriHandler) this.first;
                Uri uri = (Uri) this.second;
                // Clearing busy first means the flag is already false while handleUri runs.
                uriHandler.busy = false;
                uriHandler.handleUri(uri);
                return;
            }
            case 12: {
                InstanceIdRecord instanceIdRecord = (InstanceIdRecord) this.first;
                VideoSize videoSize = (VideoSize) this.second;
                ((VideoRenderer) instanceIdRecord.owner).videoListener.onVideoSizeChanged(videoSize);
                return;
            }
            case 13: {
                Callable callable = (Callable) this.first;
                // The callable's value, or any Exception it throws, settles the future. Errors are
                // not caught and propagate to the running thread.
                SettableResult result = (Completer) ((ChoreographerHolder) this.second).future;
                try {
                    result.set(callable.call());
                } catch (Exception e2) {
                    result.setException(e2);
                }
                return;
            }
            case 14:
                EglRenderer.g((EglRenderer) this.first, (Runnable) this.second);
                return;
            case 15:
                EglRenderer.c((EglRenderer) this.first, (CountDownLatch) this.second);
                return;
            case 16:
                AacEncoder.stopRecordingTask((AacEncoder) this.first, (Context) this.second);
                return;
            case 17:
                AvcEncoder2.prepareAsync((AvcEncoder2) this.first, (AvcEncoder.EncoderConfig) this.second);
                return;
            case 18:
                AvcEncoder2.onFrameInternal((AvcEncoder2) this.first, (VideoFrame) this.second);
                return;
            case 19:
                AvcEncoder2.finishRenderThread((AvcEncoder2) this.first, (CountDownLatch) this.second);
                return;
            case 20:
                EventLogUploader.runUploadJobWith((EventLogUploader) this.first, (String) this.second);
                return;
            case 21: {
                MediaPeriodState mediaPeriodState = (MediaPeriodState) this.first;
                PlayerUpdate playerUpdate = (PlayerUpdate) this.second;
                // Acks accumulate across updates. The playback info is applied only when this
                // update brings the pending count to exactly zero, and discontinuity reasons from
                // earlier updates are kept until then.
                int remainingAcks = mediaPeriodState.pendingOperationAcks -= playerUpdate.operationAcks;
                if (playerUpdate.positionDiscontinuity) {
                    mediaPeriodState.pendingDiscontinuityReason = playerUpdate.discontinuityReason;
                    mediaPeriodState.pendingDiscontinuity = true;
                }
                if (remainingAcks == 0) {
                    Timeline timeline = ((PeriodInfo) playerUpdate.playbackInfo).timeline;
                    // When a non-empty timeline turns empty, the masked window index and position
                    // reset to -1 and 0.
                    if (!mediaPeriodState.playbackInfo.timeline.isEmpty() && timeline.isEmpty()) {
                        mediaPeriodState.maskingWindowIndex = -1;
                        mediaPeriodState.maskingWindowPositionMs = 0L;
                    }
                    // Child timelines go to the source holders by index, and checkState requires
                    // both lists to have the same length.
                    if (!timeline.isEmpty()) {
                        List asList = Arrays.asList(((SinglePeriodTimeline) timeline).timelines);
                        ParcelWriter.checkState(asList.size() == mediaPeriodState.sourceHolders.size());
                        for (int i = 0; i < asList.size(); i++) {
                            ((PeriodHolder) mediaPeriodState.sourceHolders.get(i)).timeline = (Timeline) asList.get(i);
                        }
                    }
                    boolean pendingDiscontinuity = mediaPeriodState.pendingDiscontinuity;
                    // Long.MIN_VALUE + 1; the value stays unchanged when no discontinuity is
                    // reported.
                    long discontinuityPositionUs = -9223372036854775807L;
                    if (pendingDiscontinuity) {
                        // No discontinuity is reported when the update stays in the same period
                        // and starts exactly at the current position.
                        if (((PeriodInfo) playerUpdate.playbackInfo).periodId.equals(mediaPeriodState.playbackInfo.periodId)
                                && ((PeriodInfo) playerUpdate.playbackInfo).discontinuityStartPositionUs == mediaPeriodState.playbackInfo.positionUs) {
                            positionDiscontinuity = false;
                        }
                        if (positionDiscontinuity) {
                            // Outside ads, and with a non-empty timeline, getPeriodByUid fills the
                            // shared period and its positionInWindowUs is added to the start. For
                            // example, a start of 2,000,000 µs plus 500,000 gives 2,500,000.
                            // Otherwise the raw start is used.
                            if (!timeline.isEmpty() && !((PeriodInfo) playerUpdate.playbackInfo).periodId.isAd()) {
                                PeriodInfo periodInfo = (PeriodInfo) playerUpdate.playbackInfo;
                                Item item = periodInfo.periodId;
                                long startPositionUs = periodInfo.discontinuityStartPositionUs;
                                Object periodUid = item.periodUid;
                                Period period = mediaPeriodState.period;
                                timeline.getPeriodByUid(periodUid, period);
                                discontinuityPositionUs = startPositionUs + period.positionInWindowUs;
                            } else {
                                discontinuityPositionUs = ((PeriodInfo) playerUpdate.playbackInfo).discontinuityStartPositionUs;
                            }
                        }
                    } else {
                        positionDiscontinuity = false;
                    }
                    // The pending flag is cleared before applying, whether or not a discontinuity
                    // was reported.
                    mediaPeriodState.pendingDiscontinuity = false;
                    mediaPeriodState.updatePlaybackInfo((PeriodInfo) playerUpdate.playbackInfo, 1, positionDiscontinuity, mediaPeriodState.pendingDiscontinuityReason, discontinuityPositionUs, -1);
                }
                return;
            }
            case 22: {
                TimeTracker timeTracker = (TimeTracker) this.first;
                Action action = (Action) this.second;
                // The timestamp is taken before the action runs, so it marks the start of the run
                // even if the action throws.
                timeTracker.lastRunTime = new Date().getTime();
                action.run();
                return;
            }
            case 23:
                FileStorage.invokeCleanUpAlarmDirs((FileStorage) this.first, (TaskCompletionSource) this.second);
                return;
            case 24: {
                EngineHolder engineHolder = (EngineHolder) this.first;
                Credentials credentials = (Credentials) this.second;
                // Fails with an assertion if the sync engine has not been set yet.
                AnimatorEndListener.hardAssert((EngineState) engineHolder.syncEngine != null, "SyncEngine not yet initialized");
                FirestoreLogger.log(1, "FirestoreClient", "Credential changed. Current user: %s", credentials.uid);
                EngineState engineState = (EngineState) engineHolder.syncEngine;
                boolean equals = engineState.currentUser.equals(credentials);
                engineState.currentUser = credentials;
                // Only a different user triggers the reset; the same user still reaches the
                // network restart below.
                if (!equals) {
                    HashMap hashMap = engineState.pendingWritesCallbacks;
                    Iterator entries = hashMap.entrySet().iterator();
                    while (entries.hasNext()) {
                        // Every waiting waitForPendingWrites task is failed with CANCELLED, and
                        // the map is emptied, because the user changed.
                        for (TaskCompletionSource taskCompletionSource3 : (List<TaskCompletionSource>) ((Map.Entry) entries.next()).getValue()) {
                            taskCompletionSource3.setException(new FirebaseFirestoreException("'waitForPendingWrites' task is cancelled due to User change.", FirestoreErrorCode.CANCELLED));
                        }
                    }
                    hashMap.clear();
                    TargetChangeProcessor targetChangeProcessor = engineState.localStore;
                    QueryPipeline queryPipeline = (QueryPipeline) targetChangeProcessor.persistence;
                    // Batches are read before and after switchUser. The keys from both are merged,
                    // so documents touched by either user's pending mutations are recomputed and
                    // passed to handleChanges.
                    List oldBatches = ((MutationStore) targetChangeProcessor.mutationQueue).getAllBatches();
                    targetChangeProcessor.switchUser(credentials);
                    queryPipeline.runTransaction("Start IndexManager", new IndexTask(targetChangeProcessor, 0));
                    queryPipeline.runTransaction("Start MutationQueue", new IndexTask(targetChangeProcessor, 1));
                    List newBatches = ((MutationStore) targetChangeProcessor.mutationQueue).getAllBatches();
                    ImmutableSet2 immutableSet2 = Descriptor.emptyKeySet;
                    for (Iterator batchLists = Arrays.asList(new List[]{oldBatches, newBatches}).iterator(); batchLists.hasNext();) {
                        List batches = (List) batchLists.next();
                        Iterator batchIterator = batches.iterator();
                        while (batchIterator.hasNext()) {
                            for (Mutation mutation : (List<Mutation>) ((MutationBatch) batchIterator.next()).mutations) {
                                immutableSet2 = immutableSet2.insert(mutation.key);
                            }
                        }
                    }
                    engineState.handleChanges(((LoudnessHolder) targetChangeProcessor.localDocuments).getDocuments(immutableSet2), null);
                }
                RemoteStore remoteStore = engineState.remoteStore;
                // Streams restart on every credential change while the network may be used,
                // including when the user is unchanged.
                if (remoteStore.canUseNetwork) {
                    FirestoreLogger.log(1, "RemoteStore", "Restarting streams for new credential.");
                    remoteStore.restartNetwork();
                }
                return;
            }
            case 25:
                GDriveSender.completeTask((GDriveSender) this.first, (TaskCompletionSource) this.second);
                return;
            case 26:
                DiscSpaceTask.handleFiles((DiscSpaceTask) this.first, (List) this.second);
                return;
            case 27:
                DayListRefreshTask.handleFiles((DayListRefreshTask) this.first, (List) this.second);
                return;
            case 28:
                AppFolderLookupTask.handleFolderId((AppFolderLookupTask) this.first, (String) this.second);
                return;
            default:
                // Any type not matched above, including values outside 0–28, lands here.
                AppFolderCreateTask.handleFolder((AppFolderCreateTask) this.first, (File) this.second);
                return;
        }
    }
}
