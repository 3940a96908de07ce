/*
 * Packs a selector and three untyped arguments into one Runnable so that many unrelated deferred
 * calls can share a class. run switches on kind, casts first, second and third to the types that
 * branch needs, and either forwards them to a static helper or does the work inline. The
 * constructor takes the arguments in the order first, second, third, kind. Arguments of the wrong
 * type fail with ClassCastException at the cast. A kind outside 0 to 28 falls through to the
 * video-frame branch. The font-loading and job-completion branches live in private methods.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookServiceException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.api.services.drive.model.File;
import com.google.firebase.firestore.FirebaseFirestoreException;

import cz.renrotix.securitycamera.monitor.AlertsActivity;
import cz.renrotix.securitycamera.monitor.AlertsExportMedia;
import cz.renrotix.securitycamera.monitor.AlertsSync;
import cz.renrotix.securitycamera.monitor.CameraBoxViewHolder;
import cz.renrotix.securitycamera.monitor.FirestoreImagesObserver;
import cz.renrotix.securitycamera.monitor.MonitorActivity;
import cz.renrotix.securitycamera.monitor.MonitorViewModel;
import cz.renrotix.securitycamera.monitor.RtdbImagesObserver;
import cz.renrotix.securitycamera.monitor.RtdbMediaObserver;
import cz.renrotix.securitycamera.monitor.SnapshotChanges;
import cz.renrotix.securitycamera.webrtc.WebRtcClient;

import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.webrtc.EglRenderer;
import org.webrtc.SessionDescription;
import org.webrtc.VideoFileRenderer;
import org.webrtc.VideoFrame;

/**
 * Runnable that performs one of several deferred calls, selected by {@code kind},
 * on up to three stored arguments.
 */
@SuppressWarnings("all")
public final class DispatchRunnable2 implements Runnable {
    public final int kind;
    /**
     * Their meaning and required types depend entirely on kind.
     */
    public final Object first, second, third;

    public DispatchRunnable2(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Kind 10 finds a font provider for the config's context, gives the pool to the provider's
     * loader, and starts loading with a callback tied to the future. Any throwable, including a
     * missing provider, is set as the future's failure and the pool is shut down, so the caller
     * receives the error through the future.
     */
    private void loadEmojiFont() {
        final FontLoaderConfig config = (FontLoaderConfig) first;
        final ResultFuture resultFuture = (ResultFuture) second;
        final ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) third;
        try {
            final FontProviderResult requestFunction = FontProviderLookup.findFontProvider(config.context);
            if (requestFunction == null) {
                throw new RuntimeException("EmojiCompat font provider not available on this device.");
            }
            final FontMetadataLoader processor = (FontMetadataLoader) requestFunction.loader;
            // The pool is written while holding processor.lock, so this write is ordered with any
            // other access made under that lock.
            synchronized (processor.lock) {
                processor.executor = threadPoolExecutor;
            }
            ((MetadataLoader) requestFunction.loader).load(new LoaderCallback(resultFuture, threadPoolExecutor));
        } catch (Throwable t) {
            resultFuture.setFailure(t);
            threadPoolExecutor.shutdown();
        }
    }

    /**
     * Kind 26 waits for the reschedule flag, then works under the processor's lock. It removes the
     * work from the running set and tells every listener the outcome.
     */
    private void finishJob() {
        final WorkProcessor jobSchedulerService = (WorkProcessor) first;
        final WorkCompletion jobInfo = (WorkCompletion) this.second;
        final WorkRunner work = (WorkRunner) third;
        boolean needsReschedule = false;
        try {
            // Blocks until the future completes; an interrupt or a failed future counts as needing
            // a reschedule (true).
            needsReschedule = (Boolean) jobInfo.rescheduleFuture.get();
        } catch (InterruptedException | ExecutionException exception) {
            needsReschedule = true;
        }

        synchronized (jobSchedulerService.lock) {
            final WorkKey id = WorkKeys.keyOf(work.spec);
            final String workId = id.id;
            // This is an identity check, so a different runner registered under the same id is
            // left in place.
            if (jobSchedulerService.getRunningWork(workId) == work) {
                jobSchedulerService.removeRunningWork(workId);
            }
            Logger3.get().debug(WorkProcessor.TAG,
                    WorkProcessor.class.getSimpleName() + " " + workId + " executed; reschedule = " + needsReschedule);

            // Listeners are notified while the lock is still held, in the list's iteration order.
            for (final Object listener : jobSchedulerService.listeners) {
                ((ExecutionListener) listener).onExecuted(id, needsReschedule);
            }
        }
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AlertsActivity.collectPendingExportMedia((AlertsActivity) first,
                        (AlertsSync.MediaExportTracker) second, (AlertsExportMedia.ImageExportMode) third);
                break;
            case 1:
                ImageSaver.saveImage((ImageSaver) first, (Bitmap) second, (String) third);
                break;
            case 2:
                FirestoreImagesObserver.processFirestoreImages((FirestoreImagesObserver) first, (String) second,
                        (MonitorsSnapshot) third);
                break;
            case 3:
                RtdbImagesObserver.processRtdbImages((RtdbImagesObserver) first, (String) second,
                        (SnapshotChanges) third);
                break;
            case 4:
                RtdbMediaObserver.processRtdbMedia((RtdbMediaObserver) first, (SnapshotChanges) second,
                        (String) third);
                break;
            case 5:
                final MutableEventListener weakListen = (MutableEventListener) first;
                final Object snapshot = second;
                final FirebaseFirestoreException error = (FirebaseFirestoreException) third;
                // Kind 5 delivers the snapshot and error to the delegate only while the listener
                // is not muted; a muted listener drops the event without error.
                if (!weakListen.muted) weakListen.delegate.onEvent(snapshot, error);
                break;
            case 6:
                CameraPreviewHandler.processFrame((CameraPreviewHandler) first, (Camera) second, (byte[]) third);
                break;
            case 7:
                // Kind 7 logs a personalization assignment for one config key, and at most once
                // for each distinct choice id per key.
                final ChoiceLoggingAction action = (ChoiceLoggingAction) first;
                final String key = (String) second;
                final ConfigSnapshot data = (ConfigSnapshot) third;
                final TaskAction thiz = action.taskAction;
                final EventLogger analytics = (EventLogger) ((ValueProvider) thiz.analyticsProvider).get();
                // With no logger available, nothing is logged and the branch ends.
                if (analytics == null) {
                    break;
                }
                final JSONObject allChoiceMetadata = data.choiceMetadata;
                final JSONObject allChoices = data.values;
                // If either JSON object has no entries, no event is logged.
                if (allChoiceMetadata.length() < 1 || allChoices.length() < 1) {
                    break;
                }
                final JSONObject choiceMetadata = allChoiceMetadata.optJSONObject(key);
                if (choiceMetadata == null) {
                    break;
                }
                final String choiceId = choiceMetadata.optString("choiceId");
                // A key whose metadata has no choiceId is skipped.
                if (choiceId.isEmpty()) {
                    break;
                }

                // Log each choice only once per key
                synchronized ((Map) thiz.loggedChoices) {
                    // The check and the update share one lock, so concurrent runs for the same key
                    // and id log once. Example: key k logged with id A, then A again is skipped,
                    // then B is logged and replaces A.
                    final Object oldId = ((Map) thiz.loggedChoices).get(key);
                    if (choiceId.equals(oldId)) {
                        break;
                    }
                    ((Map) thiz.loggedChoices).put(key, choiceId);
                }

                final Bundle experimentPayload = BundleUtils.bundleOf("arm_key", key);
                experimentPayload.putString("arm_value", allChoices.optString(key));
                experimentPayload.putString("personalization_id", choiceMetadata.optString("personalizationId"));
                // armIndex becomes -1 when the metadata lacks it.
                experimentPayload.putInt("arm_index", choiceMetadata.optInt("armIndex", -1));
                experimentPayload.putString("group", choiceMetadata.optString("group"));
                final EventLoggerImpl analyticsConnector = (EventLoggerImpl) analytics;
                analyticsConnector.logEvent("fp", "personalization_assignment", experimentPayload);
                final Bundle logPayload = new Bundle();
                logPayload.putString("_fpid", choiceId);
                // A second event carries only the choice id.
                analyticsConnector.logEvent("fp", "_fpc", logPayload);
                break;
            case 8:
                // Kind 8 processes the response and then completes with the values. If processing
                // throws a FacebookException, complete is called with null values and the
                // exception instead.
                final NativeLoginHandler fragmentHelper = (NativeLoginHandler) first;
                final LoginRequest request = (LoginRequest) second;
                final Bundle values = (Bundle) third;
                try {
                    fragmentHelper.processResponse(request, values);
                    fragmentHelper.complete(request, values, null);
                } catch (FacebookException ex) {
                    fragmentHelper.complete(request, null, ex);
                }
                break;
            case 9:
                EglRenderer.e((EglRenderer) first, (CountDownLatch) second, (EglRenderer.FrameListener) third);
                break;
            case 10:
                loadEmojiFont();
                break;
            case 11:
                // Kind 11 sets a null result in finally, so the completion source finishes even if
                // handleIntent throws. The exception still propagates out of run.
                final MessageIntentHandler baseHelper = (MessageIntentHandler) first;
                final Intent intent = (Intent) second;
                final TaskCompletionSource completion = (TaskCompletionSource) third;
                try {
                    baseHelper.handleIntent(intent);
                } finally {
                    completion.setResult(null);
                }
                break;
            case 12:
                // Kind 12 writes a batch of mutations locally in one transaction and registers the
                // user's completion source under the current user and the returned batch id. It
                // then emits the resulting changes and refills the write pipeline.
                final ClientCore localStore = (ClientCore) first;
                //noinspection unchecked
                final List<Mutation> putMutations = (List<Mutation>) second;
                final TaskCompletionSource userTask = (TaskCompletionSource) third;
                final SyncCoordinator persistence = (SyncCoordinator) localStore.syncCoordinator;
                persistence.checkCallback("writeMutations");
                final TargetChangeProcessor mutationQueue = persistence.processor;
                // One timestamp is taken for the whole batch.
                final Options now = new Options(new Date());
                // The set of keys the batch touches, handed to the transaction task together with
                // the mutations.
                final HashSet affected = new HashSet();
                for (final Mutation putMutation : putMutations) {
                    affected.add(putMutation.key);
                }
                final WriteResult writeResult =
                        (WriteResult) ((QueryPipeline) mutationQueue.pipeline).runTransaction("Locally write mutations",
                                new DeferredTask(mutationQueue, affected, putMutations, now, 8));
                final int batchId = writeResult.batchId;
                final HashMap tasks = persistence.userCallbacks;
                Map reg = (Map) tasks.get(persistence.currentUser);
                // A user's callback map is created on that user's first write.
                if (reg == null) {
                    reg = new HashMap<>();
                    tasks.put(persistence.currentUser, reg);
                }
                // Callbacks are keyed by batch id, and putting the same id again replaces the
                // earlier entry.
                reg.put(batchId, userTask);

                // The callback is registered before the changes are emitted, so it is already in
                // place when they go out.
                persistence.emitChanges(writeResult.changes, null);
                persistence.writer.fillPipeline();
                break;
            case 13:
                GoogleDriveLoader.runLoadVideoFile((GoogleDriveLoader) this.first, (Context) this.second,
                        (GoogleDriveLoader.VideoTask.LoadRequest) this.third);
                break;
            case 14:
                GDriveSender.listAndDeleteDayFolder((GDriveSender) this.first, (File) this.second, (java.util.List) this.third);
                break;
            case 15:
                GDriveSender.setCurrentDayFolder((GDriveSender) this.first, (String) this.second, (File) this.third);
                break;
            case 16:
                GDriveSender.runUploadFile((GDriveSender) this.first, (java.io.File) this.second, (TaskCompletionSource) this.third);
                break;
            case 17:
                // Kind 17 does nothing once this query class is in the failed set. Otherwise it
                // builds a dynamic proxy of the listener interface backed by
                // HistoryResponseHandler, and invokes the query method reflectively with the
                // client type, product type and proxy.
                final PurchaseHistoryQuery historyQuery = (PurchaseHistoryQuery) first;
                final PurchaseRequest historyRequest = (PurchaseRequest) second;
                final Runnable historyCallback = (Runnable) third;
                if (InstrumentationGuard.failedClasses.contains(PurchaseHistoryQuery.class)) {
                    break;
                }
                try {
                    final Class<?> logger = historyQuery.listenerType;
                    final Object logHandler = Proxy.newProxyInstance(logger.getClassLoader(), new Class[]{logger},
                            new HistoryResponseHandler(historyQuery, historyRequest, historyCallback));
                    ReflectionUtils.invokeMethod(historyQuery.client, historyQuery.queryMethod,
                            historyQuery.getClientType(), historyRequest.productType, logHandler);
                } catch (Throwable historyError) {
                    // Any throwable is passed to recordFailure with the class instead of escaping
                    // run.
                    InstrumentationGuard.recordFailure(PurchaseHistoryQuery.class, historyError);
                }
                break;
            case 18:
                // Kind 18 follows the pattern of kind 17, but the proxy handler is a
                // ProxyCallHandler holding the request and callback with selector 1, and
                // buildParams turns the request into the query argument.
                final PurchaseDetailsQuery detailsQuery = (PurchaseDetailsQuery) first;
                final PurchaseRequest detailsRequest = (PurchaseRequest) second;
                final Runnable detailsCallback = (Runnable) third;
                if (InstrumentationGuard.failedClasses.contains(PurchaseDetailsQuery.class)) {
                    break;
                }
                try {
                    final Class<?> logger = detailsQuery.listenerType;
                    final Object logHandler = Proxy.newProxyInstance(logger.getClassLoader(), new Class[]{logger},
                            new ProxyCallHandler(detailsQuery, new Object[]{detailsRequest, detailsCallback}, 1));
                    ReflectionUtils.invokeMethod(detailsQuery.client, detailsQuery.queryMethod,
                            detailsQuery.getClientType(), detailsQuery.buildParams(detailsRequest), logHandler);
                } catch (Throwable detailsError) {
                    InstrumentationGuard.recordFailure(PurchaseDetailsQuery.class, detailsError);
                }
                break;
            case 19:
                // Kind 19 allocates a target id and builds a LISTEN target state with the current
                // sequence number. It stores that state in the registration and the cache, raises
                // the cache's high-water marks, counts the target and saves metadata.
                final TargetChangeProcessor ctor = (TargetChangeProcessor) first;
                final TargetRegistration aggregator = (TargetRegistration) second;
                final QueryTarget currentQuery = (QueryTarget) third;
                // Target ids are handed out in steps of two
                final Logger3 idSource = (Logger3) ctor.idSource;
                final int newTargetId = idSource.counter;
                // The counter moves by two: from 4 the target gets id 4 and the counter becomes 6,
                // so ids keep the parity of the starting value.
                idSource.counter = 2 + newTargetId;
                aggregator.targetId = newTargetId;
                final TargetState listenTargetState =
                        new TargetState(currentQuery, newTargetId,
                                ((QueryPipeline) ctor.pipeline).sequencer().currentSequence(), TargetPurpose.LISTEN);
                aggregator.targetState = listenTargetState;
                final LimboTracker view = (LimboTracker) ctor.targetCache;
                view.addTarget(listenTargetState);
                final int listenTargetId = listenTargetState.targetId;
                // The highest id and highest sequence number only grow; a smaller value leaves
                // them as they are.
                if (listenTargetId > view.highestTargetId) view.highestTargetId = listenTargetId;
                final long listenSnapshotVersion = listenTargetState.sequenceNumber;
                if (listenSnapshotVersion > view.highestSequenceNumber) view.highestSequenceNumber = listenSnapshotVersion;
                view.targetCount++;
                view.saveMetadata();
                break;
            case 20:
                // Kind 20 replaces the pending queue's items with a copy of the snapshot's items.
                // For a non-empty list it marks the first as playing and the given item as
                // reading. It then picks a current item if none is set and refreshes from the
                // scope's current state.
                final PlaybackQueueTracker man = (PlaybackQueueTracker) first;
                final QueueSnapshot desc = (QueueSnapshot) second;
                final Item list = (Item) third;
                final MessageBus conn = man.bus;
                final ItemList scripts = desc.getItems();
                final PendingQueue stash = conn.pendingQueue;
                final PlaybackScope scope = conn.scope;
                // These getClass calls throw NullPointerException right here if scope or stash is
                // null.
                scope.getClass();
                stash.getClass();
                stash.items = RegularSet.copyOf(scripts);
                if (!scripts.isEmpty()) {
                    final Item target = (Item) scripts.get(0);
                    stash.playingItem = target;
                    list.getClass();
                    stash.readingItem = list;
                }
                // An existing current item is kept, and only a null one is recomputed.
                if ((Item) stash.currentItem == null) {
                    final RegularSet set = (RegularSet) stash.items;
                    final Item selected = (Item) stash.playingItem;
                    final PeriodInfo dispatcher = (PeriodInfo) stash.period;
                    stash.currentItem = PendingQueue.findCurrentItem(scope, set, selected, dispatcher);
                }
                stash.refresh(((PlaybackScopeImpl) scope).currentState());
                break;
            case 21:
                CameraBoxViewHolder.applyLoadedHotImage((CameraBoxViewHolder) first, (Bitmap) second,
                        (MonitorActivity.HotImagePayload) third);
                break;
            case 22:
                MonitorViewModel.invokeDemoCameraDataDelayed((MonitorViewModel) first, (HashMap) second, (HashMap) third);
                break;
            case 23:
                // Kind 23 reports success after processing the response. A
                // FacebookServiceException reports the error type, message and code as a string
                // from its request error. Any other FacebookException reports only its message,
                // with null type and code.
                final WebLoginHandler task = (WebLoginHandler) first;
                final LoginRequest keyPiece = (LoginRequest) second;
                final Bundle responsePiece = (Bundle) third;
                try {
                    task.processResponse(keyPiece, responsePiece);
                    task.onSuccess(keyPiece, responsePiece);
                } catch (FacebookServiceException serviceEx) {
                    final RequestError requestError = serviceEx.a;
                    task.onFailure(keyPiece, requestError.errorType, requestError.getErrorMessage(),
                            String.valueOf(requestError.errorCode));
                } catch (FacebookException ex) {
                    task.onFailure(keyPiece, null, ex.getMessage(), null);
                }
                break;
            case 24:
                PeerConnectionClient.SdpHandler.handleDescriptions((PeerConnectionClient.SdpHandler) first,
                        (SessionDescription) second, (SessionDescription) third);
                break;
            case 25:
                WebRtcClient.SdpHandler.handleDescriptions((WebRtcClient.SdpHandler) first,
                        (SessionDescription) second, (SessionDescription) third);
                break;
            case 26:
                finishJob();
                break;
            case 27:
                StateLogWriter.uploadStates((StateLogWriter) first, (JSONObject) second, (String) third);
                break;
            case 28:
                // Kind 28 calls the factory for a task and forwards that task's outcome to the
                // completion source on the given executor. An exception from the factory itself
                // fails the source directly.
                final TaskFactory callable = (TaskFactory) first;
                final Executor executor = (Executor) second;
                final TaskCompletionSource future = (TaskCompletionSource) third;
                try {
                    Task resultTask = (Task) callable.call();
                    resultTask.continueWith(executor, new CompletionForwarder(2, future));
                } catch (Exception ex) {
                    future.setException(ex);
                }
                break;
            // Unknown kinds land here as well as 29.
            default:
            case 29:
                VideoFileRenderer.d((VideoFileRenderer) first, (VideoFrame.I420Buffer) second, (VideoFrame) third);
                break;
        }
    }
}
