/*
 * Runs one deferred action, chosen by an integer code, after casting the stored target and
 * argument to the types that code expects. Each instance carries a fixed code, target and argument
 * and does all its work in run. A mismatch between code and object types surfaces only as a
 * ClassCastException when run executes. Codes cover camera folder bookkeeping, WebRTC signaling,
 * request result delivery with session refresh, task completion, log writing, target change
 * tracking, media metrics reporting and guarded instrumentation hooks.
 */
package unnamed;

import android.app.job.JobParameters;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.api.services.drive.model.File;

import cz.renrotix.securitycamera.webrtc.CameraCallSession;
import cz.renrotix.securitycamera.webrtc.MonRtcDemoActivity;
import cz.renrotix.securitycamera.webrtc.PeerConnectionListener;
import cz.renrotix.securitycamera.webrtc.SignalingListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public final class RunnableDispatcher2 implements Runnable {
    public final int id;
    public final Object target;
    public final Object argument;

    /**
     * Nothing here ties id to the types of target and argument; whoever builds the instance must
     * pair them correctly.
     */
    public RunnableDispatcher2(int id, Object target, Object argument) {
        this.id = id;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        int id = this.id;
        Object argument = this.argument;
        Object target = this.target;
        // Every case returns on its own; only codes 0 to 28 are named, and every other value,
        // negatives included, falls to default.
        switch (id) {
            case 0:
                // Code 0: the target is the folder task and the argument the created Drive File.
                CameraFolderCreateTask.storeCreatedCameraFolderId((CameraFolderCreateTask) target, (File) argument);
                return;
            case 1:
                // Codes 1 to 4 each pass an AppRtcClient and one signaling value (a candidate
                // array, a JSON message, a single candidate or error text) to the matching static
                // helper.
                AppRtcClient.removeRemoteIceCandidates((AppRtcClient) target, (IceCandidate[]) argument);
                return;
            case 2:
                AppRtcClient.handleJsonMessage((AppRtcClient) target, (JSONObject) argument);
                return;
            case 3:
                AppRtcClient.addRemoteIceCandidate((AppRtcClient) target, (IceCandidate) argument);
                return;
            case 4:
                AppRtcClient.handleErrorMessage((AppRtcClient) target, (String) argument);
                return;
            case 5:
                // Code 5: the target is a list of (callback, response) pairs, and the argument is
                // the queue whose entries are refreshed after all callbacks have run.
                ArrayList results = (ArrayList) target;
                RequestQueue requestQueue = (RequestQueue) argument;
                // Calling getClass on a null queue throws a NullPointerException here, before any
                // callback runs.
                requestQueue.getClass();
                int size = results.size();
                for (int index = 0; index < size; index++) {
                    // pair.first must be a ResultCallback2 and pair.second the Response it
                    // receives; callbacks fire in list order.
                    Pair pair = (Pair) results.get(index);
                    ((ResultCallback2) pair.first).onResult((Response) pair.second);
                }
                // Refresh the stored session from each pending entry; the entry's flag is always cleared.
                Iterator entryIterator = requestQueue.entries.iterator();
                while (entryIterator.hasNext()) {
                    RequestEntry requestEntry = (RequestEntry) entryIterator.next();
                    // A null tag, view or state, or a zero flags or offset, means the session's
                    // current value is kept.
                    String tag = (String) requestEntry.request.tag;
                    SessionState session = requestEntry.session;
                    AtomicBoolean cancelled = requestEntry.cancelled;
                    Set labels = requestEntry.labels;
                    Set extras = requestEntry.extras;
                    Set options = requestEntry.options;
                    AtomicBoolean pending = (AtomicBoolean) requestEntry.guard.flag;
                    int flags = requestEntry.request.flags;
                    Long state = (Long) requestEntry.request.state;
                    String view = (String) requestEntry.request.view;
                    try {
                        ClientHolder clientHolder = LocalBroadcaster.clientHolder;
                        Object storedSession = clientHolder.getSessionStore().session;
                        // Nothing is written when no session is stored or when the stored
                        // session's id differs from the one this entry was made for.
                        if (storedSession != null) {
                            SessionState current = (SessionState) clientHolder.getSessionStore().session;
                            if ((current != null ? current.id : null) == session.id) {
                                // A new session is built only if cancelled is set, or the request
                                // has a tag, or flags is nonzero; otherwise the stored session
                                // stays as it is.
                                if (cancelled.get() || tag != null || flags != 0) {
                                    if (tag == null) {
                                        tag = session.sessionKey;
                                    }
                                    // With cancelled set, the entry's own label, extra and option
                                    // sets replace the session's; otherwise the session's sets
                                    // carry over.
                                    Set<String> newLabels = cancelled.get() ? labels : session.labels;
                                    Set<String> newExtras = cancelled.get() ? extras : session.extras;
                                    Set<String> newOptions = cancelled.get() ? options : session.options;
                                    int priority = session.priority;
                                    Date date = session.startTime;
                                    // flags is read as absolute seconds since the epoch, so 1000
                                    // gives new Date(1000000). Failing that, a nonzero offset
                                    // counts seconds from now, so 60 gives now plus 60000 ms. With
                                    // both zero, the session start time is kept.
                                    if (requestEntry.request.flags != 0) {
                                        // Widening to long before multiplying by 1000 keeps large
                                        // second counts from overflowing int.
                                        date = new Date(((long) requestEntry.request.flags) * 1000);
                                    } else if (requestEntry.request.offset != 0) {
                                        date = new Date(new Date().getTime() + (((long) requestEntry.request.offset) * 1000));
                                    }
                                    Date now = new Date();
                                    // state, when present, is an expiry in seconds, converted the
                                    // same way; null keeps the session's expiry.
                                    Date expiresAt = state != null ? new Date(state.longValue() * 1000) : session.expiresAt;
                                    if (view == null) {
                                        view = session.token;
                                    }
                                    SessionState updatedSession = new SessionState(tag, session.kind, session.id, newLabels, newExtras, newOptions, priority, date, now, expiresAt, view);
                                    clientHolder.getSessionStore().updateSession(updatedSession, true);
                                }
                            }
                        }
                    } finally {
                        pending.set(false);
                    }
                }
                return;
            case 6:
                // Code 6 marks the service entry for the event's URI as active; the map result is
                // dereferenced directly, so the entry must already be registered.
                ServiceHolder serviceHolder = (ServiceHolder) target;
                ServiceEvent serviceEvent = (ServiceEvent) argument;
                ((ServiceEntry) ((ServiceRegistry) serviceHolder.ref.registry).entries.map.get(serviceEvent.uri)).setActive(true);
                return;
            case 7:
                // Code 7 completes the task source with the supplier's value, or with the
                // Exception the supplier throws; Errors are not caught and escape run.
                TaskSupplier taskSupplier = (TaskSupplier) target;
                TaskCompletionSource taskCompletionSource = (TaskCompletionSource) argument;
                try {
                    taskCompletionSource.setResult(taskSupplier.get());
                    return;
                } catch (Exception e) {
                    taskCompletionSource.setException(e);
                    return;
                }
            case 8:
                // Codes 8 and 9 write a single message or an array of messages through
                // BaseLogWriter's static helpers.
                BaseLogWriter.writeMessage((BaseLogWriter) target, (String) argument);
                return;
            case 9:
                BaseLogWriter.writeMessages((BaseLogWriter) target, (String[]) argument);
                return;
            case 10:
                ((JobInfoSchedulerService) target).jobFinished((JobParameters) argument, false);
                return;
            case 11:
                // Code 11 runs the argument, then in finally releases the guard's semaphore and
                // calls finish. The permit comes back even when the runnable throws, and the
                // exception still propagates.
                ExecutionGuard executionGuard = (ExecutionGuard) target;
                Runnable runnable = (Runnable) argument;
                Semaphore semaphore = (Semaphore) executionGuard.semaphore;
                try {
                    runnable.run();
                    return;
                } finally {
                    semaphore.release();
                    executionGuard.finish();
                }
            case 12:
                // Code 12 applies per-target key changes. Each added key gains a (key, target id)
                // marker in both marker sets. Each removed key is first queued as pending in the
                // query pipeline and then loses its markers.
                TargetChangeProcessor targetChangeProcessor = (TargetChangeProcessor) target;
                ArrayList changes = (ArrayList) argument;
                SparseArray targetStates = (SparseArray) targetChangeProcessor.targetStates;
                PairSource pairSource = (PairSource) targetChangeProcessor.pairSource;
                int changeCount = changes.size();
                for (int index = 0; index < changeCount; index++) {
                    TargetChange targetChange = (TargetChange) changes.get(index);
                    int targetId = targetChange.targetId;
                    ImmutableSet2 addedKeys = targetChange.addedKeys;
                    // Throws a NullPointerException early if pairSource is null; the check repeats
                    // for each change.
                    pairSource.getClass();
                    Iterator addedIterator = addedKeys.iterator();
                    while (addedIterator.hasNext()) {
                        Marker marker = new Marker((Descriptor) addedIterator.next(), targetId);
                        // insert returns a set, which is assigned back to the field each time, so
                        // every marker lands in both keyMarkers and limboMarkers.
                        pairSource.keyMarkers = ((ImmutableSet2) pairSource.keyMarkers).insert(marker);
                        pairSource.limboMarkers = ((ImmutableSet2) pairSource.limboMarkers).insert(marker);
                    }
                    ImmutableSet2 removedKeys = targetChange.removedKeys;
                    // removedKeys is walked twice: every key goes to the pending set before any
                    // marker is erased.
                    Iterator pendingIterator = removedKeys.iterator();
                    while (pendingIterator.hasNext()) {
                        ((QueryPipeline) targetChangeProcessor.queryPipeline).getPending().addKey((Descriptor) pendingIterator.next());
                    }
                    Iterator removedIterator = removedKeys.iterator();
                    while (removedIterator.hasNext()) {
                        Marker marker = new Marker((Descriptor) removedIterator.next(), targetId);
                        pairSource.keyMarkers = ((ImmutableSet2) pairSource.keyMarkers).erase(marker);
                        pairSource.limboMarkers = ((ImmutableSet2) pairSource.limboMarkers).erase(marker);
                    }
                    // Runs only for changes whose limboFree is false. The target must already be
                    // in targetStates, or checkArgument fails with a message naming its id.
                    if (!targetChange.limboFree) {
                        TargetState targetState = (TargetState) targetStates.get(targetId);
                        AnimatorEndListener.checkArgument(targetState != null, "Can't set limbo-free snapshot version for unknown target: %s", Integer.valueOf(targetId));
                        // Copies every field, except that snapshotVersion is also passed in the
                        // next position, replacing what the old state held there.
                        TargetState updatedState = new TargetState(targetState.targetState, targetState.purpose, targetState.sequence, targetState.resumeToken, targetState.snapshotVersion, targetState.snapshotVersion, targetState.lastLimboVersion, targetState.lastLimboToken);
                        targetStates.put(targetId, updatedState);
                        // The tracker is told only when shouldResolveLimbo accepts the old state
                        // and the rebuilt one, with null as its third argument.
                        if (TargetChangeProcessor.shouldResolveLimbo(targetState, updatedState, null)) {
                            ((LimboTracker) targetChangeProcessor.limboTracker).track(updatedState);
                        }
                    }
                }
                return;
            case 13:
                // Code 13 null-checks the handler and the listener, then installs the listener
                // before startListening is called.
                TargetChangeProcessor snapshotProcessor = (TargetChangeProcessor) target;
                EventListener eventListener = (EventListener) argument;
                ViewSnapshotHandler viewSnapshotHandler = (ViewSnapshotHandler) snapshotProcessor.snapshotHandler;
                viewSnapshotHandler.getClass();
                eventListener.getClass();
                viewSnapshotHandler.listener = eventListener;
                viewSnapshotHandler.startListening();
                return;
            case 14:
                LoginHeartbeatLogger loginHeartbeatLogger = (LoginHeartbeatLogger) target;
                Bundle bundle = (Bundle) argument;
                // Code 14 logs the bundle as a login heartbeat event unless LoginHeartbeatLogger
                // is in the disabled set. Any Throwable is handed to InstrumentationGuard.disable
                // rather than propagated.
                if (!InstrumentationGuard.disabled.contains(LoginHeartbeatLogger.class)) {
                    try {
                        loginHeartbeatLogger.eventLogger.logEvent(bundle, "fb_mobile_login_heartbeat");
                        return;
                    } catch (Throwable throwable) {
                        InstrumentationGuard.disable(LoginHeartbeatLogger.class, throwable);
                        return;
                    }
                } else {
                    return;
                }
            case 15:
                ((PlaybackReporter) target).session.reportTrackChangeEvent((TrackChangeEvent) argument);
                return;
            case 16:
                ((PlaybackReporter) target).session.reportNetworkEvent((NetworkEvent) argument);
                return;
            case 17:
                ((PlaybackReporter) target).session.reportPlaybackErrorEvent((PlaybackErrorEvent) argument);
                return;
            case 18:
                ((PlaybackReporter) target).session.reportPlaybackMetrics((PlaybackMetrics) argument);
                return;
            case 19:
                ((PlaybackReporter) target).session.reportPlaybackStateEvent((PlaybackStateEvent) argument);
                return;
            case 20:
                ((EventConsumer) target).accept((ConsumableEvent) argument);
                return;
            case 21:
                View view = (View) target;
                EditTextWatcher editTextWatcher = (EditTextWatcher) argument;
                // Code 21 attaches the watcher only to EditText views and ignores other views,
                // with the same disabled-class check and Throwable handling as code 14.
                if (!InstrumentationGuard.disabled.contains(EditTextWatcher.class)) {
                    try {
                        if (view instanceof EditText) {
                            editTextWatcher.attach(view);
                            return;
                        }
                        return;
                    } catch (Throwable throwable) {
                        InstrumentationGuard.disable(EditTextWatcher.class, throwable);
                        return;
                    }
                } else {
                    return;
                }
            case 22:
                // Codes 22 to 28 route WebRTC signaling, each to a static helper of the call
                // session, signaling listener or peer connection listener: an error report, ICE
                // candidates to add, send or remove, and answer or offer SDP.
                CameraCallSession.handleReportedError((CameraCallSession) target, (String) argument);
                return;
            case 23:
                SignalingListener.addRemoteIceCandidates((SignalingListener) target, (IceCandidate[]) argument);
                return;
            case 24:
                SignalingListener.sendLocalIceCandidate((SignalingListener) target, (IceCandidate) argument);
                return;
            case 25:
                SignalingListener.sendAnswerSdp((SignalingListener) target, (SessionDescription) argument);
                return;
            case 26:
                PeerConnectionListener.sendOfferSdp((PeerConnectionListener) target, (SessionDescription) argument);
                return;
            case 27:
                PeerConnectionListener.sendLocalIceCandidate((PeerConnectionListener) target, (IceCandidate) argument);
                return;
            case 28:
                PeerConnectionListener.removeRemoteIceCandidates((PeerConnectionListener) target, (IceCandidate[]) argument);
                return;
            default:
                // Any code not matched above lands here, so the target must be a CameraSimulator
                // and the argument a String command.
                MonRtcDemoActivity.CameraSimulator.sendCommandNow((MonRtcDemoActivity.CameraSimulator) target, (String) argument);
                return;
        }
    }
}
