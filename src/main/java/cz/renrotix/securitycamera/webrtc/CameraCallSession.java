/*
 * Runs one WebRTC data-channel session to one camera and uses it to download alarm media files:
 * scaled images, original images and videos. The constructor builds a signaling client and a peer
 * connection right away. If the cached ICE servers are valid, the local offer is sent inside the
 * startRtcDataCall callable. Otherwise that callable first fetches ICE servers, and the offer
 * later goes over the signaling client. Signaling and peer events are moved onto one shared
 * single-thread executor, so they run in order. FilesQueue keeps at most two requests in flight,
 * holds jobs until the data channel opens, and streams each incoming file into a temp file that is
 * then copied out by type, with results reported to the CallListener. A timer handler sends
 * heartbeats while connected and tears the session down when the activity goes idle, once the
 * queue has drained.
 */
package cz.renrotix.securitycamera.webrtc;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.NetWheel;
import cz.renrotix.securitycamera.common.SCException;
import cz.renrotix.securitycamera.monitor.AlertsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.audio.JavaAudioDeviceModule;

import unnamed.AppConfig;
import unnamed.AppRtcClient;
import unnamed.CallListener;
import unnamed.CameraUtils;
import unnamed.FilesQueueEvents;
import unnamed.IceServerDecoder;
import unnamed.Log2;
import unnamed.PeerConnectionEvents2;
import unnamed.RoomSessionInfo;
import unnamed.RtcOffer;
import unnamed.SignalingEvents;

/**
 * Each call to createConnection replaces appRtcClient and peerConnectionClient. The listener
 * objects therefore always act on the most recent pair, while the filesQueue and the timers live
 * for the whole session.
 */
public class CameraCallSession {

    /**
     * Set only through setRtcState under the object lock. Only CONNECTED makes isConnected return
     * true, and wakeUp reconnects only from DISCONNECTED.
     */
    public enum RtcState {
        CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED
    }

    /**
     * Chosen in createConnection. WITH_SDP_OFFER is used when cached ICE servers are valid, and
     * the offer SDP then travels in the startRtcDataCall callable. CALL_ICE_SERVERS is used when
     * that callable is first needed just to fetch ICE servers; the offer then goes through the
     * signaling client.
     */
    public enum StartMethod {
        CALL_ICE_SERVERS, WITH_SDP_OFFER
    }

    /**
     * This executor is static, so every session instance shares the same single worker thread.
     * Queued signaling and peer-connection work therefore runs one task at a time, in submission
     * order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final long startTs;
    private final int cameraAppCode;
    private final Context appContext;
    private final String cameraId;
    /**
     * Replaced by the iceServers array from the callable response when it was null or no longer
     * valid. A later reconnect can then take the WITH_SDP_OFFER path.
     */
    @Nullable private IceServerDecoder iceServersCache;
    private final FilesQueue filesQueue;
    @Nullable private DataChannel.State dataChannelState;
    private final CallListener parentListener;
    /**
     * Supplies the monitor id, user id, user name and app version code that go into the
     * startRtcDataCall JSON.
     */
    private final AppSettings gNotifier;

    /**
     * Set in connectToRoom. Every delay value in the logs is measured from this moment.
     */
    private long callStartedTimeMs;
    private PeerConnectionClient peerConnectionClient;
    private AppRtcClient appRtcClient;
    private RoomSessionInfo roomConnectionParameters;
    private RtcOffer signalingParameters;
    private StartMethod startMethod;
    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
    /**
     * Latches the first reported error so that onReportedErrorInternal disconnects only once.
     * disconnect clears it again, so the next connection can report its own error.
     */
    private boolean isError;
    /**
     * Set by the activity-idle timer and cleared by wakeUp. While it is true, a closed peer
     * connection is not recreated, and an idle files queue triggers disconnect.
     */
    private boolean activityStoppedAndIdle;
    /**
     * Set only by finish. Once true, most callbacks return early and no reconnect happens.
     */
    private boolean isClearing;
    private RtcState rtcState;
    /**
     * Built in the constructor on the calling thread's looper, so the session must be constructed
     * on a thread that has a Looper. It carries both the heartbeat message and the activity-idle
     * message.
     */
    private final Handler timerHandler;

    private static final int WHAT_TIMER_HANDLER_HEARTBEAT = 1;
    private static final int WHAT_TIMER_HANDLER_ACTIVITY_IDLE = 2;
    /**
     * Limit on jobs requested from the camera at the same time. Any further jobs wait in
     * FilesQueue.waitingQueue.
     */
    private static final int MAX_FILES_PROCESSING = 2;

    // ----------------------- timerCallback ------------------------------------------------
    private final Handler.Callback timerCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // After finish, a pending message is dropped here, so the heartbeat does not
            // reschedule itself.
            if (isClearing) return true;
            // Clears any other pending copy of the same message, so each tick leaves at most the
            // one copy it schedules itself.
            timerHandler.removeMessages(msg.what);

            switch (msg.what) {
                // The heartbeat reschedules itself before it sends. It keeps ticking every
                // interval until disconnect removes all timer messages.
                case WHAT_TIMER_HANDLER_HEARTBEAT:
                    // schedule the next heartbeat
                    timerHandler.sendEmptyMessageDelayed(
                            WHAT_TIMER_HANDLER_HEARTBEAT,
                            AppConfig.getInstance().WEBRTC_HEARTBEAT_INTERVAL_75());
                    // send heartBeat
                    peerConnectionClient.sendOverDataChannel("{heartBeat:\"true\"}");
                    break;
                // Fires five seconds after goIdle unless wakeUp cancels it first. If no job is
                // waiting or in flight, it disconnects now. Otherwise filesQueueEvent.onIdle
                // disconnects once the queue drains, because this flag is now set.
                case WHAT_TIMER_HANDLER_ACTIVITY_IDLE:
                    Log2.rootTree.d("AlertsActivity is stopped and idle");
                    activityStoppedAndIdle = true;
                    if (filesQueue.isIdle()) {
                        disconnect();
                    }
                    else {
                        Log2.rootTree.d("Waiting for processing jobs before disconnecting");
                    }
                    break;
            }

            return true;
        }
    };

    /**
     * Both listeners are created once per session and passed to every new AppRtcClient and
     * PeerConnectionClient that createConnection builds.
     */
    private final SignalingEvents signalingEvents = new SignalingListener();
    private final PeerConnectionEvents2 peerConnectionEvents = new PeerConnectionListener();

    // ----- SignalingListener ----------------------------------------
    // Handler for events coming from the signaling channel
    public class SignalingListener implements SignalingEvents {

        @Override
        public void onConnectedToRoom() {
            executor.execute(this::onConnectedToRoomInternal);
        }

        @Override
        public void onRemoteDescription(SessionDescription sdp) {
            // Time from connectToRoom until the remote description arrived; logged only.
            final long delta = System.currentTimeMillis() - callStartedTimeMs;
            Log2.rootTree.d("Received remote %1$s, delay=%2$dms", sdp.type.toString(), delta);
            executor.execute(() -> onRemoteDescriptionInternal(sdp));
        }

        @Override
        public void onRemoteIceCandidate(final IceCandidate candidate) {
            executor.execute(() -> onRemoteIceCandidateInternal(candidate));
        }

        @Override
        public void onRemoteIceCandidatesRemoved(final IceCandidate[] candidates) {
            executor.execute(() -> onRemoteIceCandidatesRemovedInternal(candidates));
        }

        @Override
        public void onChannelClose() {
            executor.execute(this::onChannelCloseInternal);
        }

        @Override
        public void onChannelError(final String description) {
            // reportError logs the error at once and queues onReportedErrorInternal. Only the
            // first error since the last disconnect tears the session down.
            reportError(description);
        }

        @Override
        public void onRtcHeartBeat() {
            // ignored
        }

        /**
         * INTERNAL METHODS BELOW
         */

        private void onChannelCloseInternal() {
            Log2.rootTree.d("Remote end hung up; dropping PeerConnection");
            CameraCallSession.this.disconnect();
        }

        private void onConnectedToRoomInternal() {
            CameraCallSession.this.onConnectedToRoomInternal();
        }

        private void onRemoteDescriptionInternal(SessionDescription sessionDescription) {
            // Progress steps in order are: 1 when the room is joined, 2 when the local offer is
            // handed off, 3 when the remote description arrives, and 4 when ICE connects.
            CameraCallSession.this.setStartProgress(3);
            peerConnectionClient.setRemoteDescription(sessionDescription);
        }

        private void onRemoteIceCandidateInternal(IceCandidate iceCandidate) {
            peerConnectionClient.addRemoteIceCandidate(iceCandidate);
        }

        private void onRemoteIceCandidatesRemovedInternal(final IceCandidate[] candidates) {
            peerConnectionClient.removeRemoteIceCandidates(candidates);
        }
    }

    // ----------------------- PeerConnectionListener -------------------
    public class PeerConnectionListener implements PeerConnectionEvents2 {

        @Override
        public void onLocalDescription(final SessionDescription sdp) {
            if (isClearing) return;
            final long delta = System.currentTimeMillis() - callStartedTimeMs;
            Log2.rootTree.d("Sending %1$s, delay=%2$dms", sdp.type.toString(), delta);
            executor.execute(() -> onLocalDescriptionInternal(sdp));
        }

        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            if (isClearing) return;
            Log2.rootTree.d("New local ice candidate: %s", candidate);
            executor.execute(() -> onLocalIceCandidateInternal(candidate));
        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
            if (isClearing) return;
            executor.execute(() -> onIceCandidatesRemovedInternal(candidates));
        }

        @Override
        public void onPeerConnectionClosed() {
            Log2.rootTree.d("+++ onPeerConnectionClosed");
            // The state reaches DISCONNECTED only here. The connection is rebuilt at once unless
            // the session is finishing or idle; in those cases it stays down until wakeUp.
            setRtcState(RtcState.DISCONNECTED);
            if (!isClearing && !activityStoppedAndIdle) {
                Log2.rootTree.d("Recreating the connection");
                createConnection();
            }
        }

        @Override
        public void onPeerConnectionStatsReady(StatsReport[] reports) {
            // ignored
        }

        @Override
        public void onPeerConnectionError(final String description) {
            reportError(description);
        }

        @Override
        public void onPeerConnectionCreated() {
            if (isClearing) return;
            // The signaling client's receiver is started only after the peer connection has been
            // created, and this too runs on the executor.
            executor.execute(appRtcClient::startReceiver);
        }

        @Override
        public void onIceDisconnected() {
            // Losing ICE goes through disconnect. That marks the data channel unstable and puts
            // in-flight jobs back into the waiting queue.
            executor.execute(this::onIceDisconnectedInternal);
        }

        @Override
        public void onIceConnected() {
            if (isClearing) return;
            final long delta = System.currentTimeMillis() - callStartedTimeMs;
            Log2.rootTree.d("ICE connected, delay=%dms", delta);
            executor.execute(this::onIceConnectedInternal);
        }

        @Override
        public void onRemoteAudioSampleReady(JavaAudioDeviceModule.AudioSamples audioSamples) {
            // we have no sound - ignored
        }

        @Override
        public boolean onGetAudioMuteStatus() {
            return false; // never muted
        }

        /**
         * Data channel state changes
         */
        @Override
        public void onDataChannelStateChange(DataChannel.State state) {
            // The state is stored before the isClearing check, so the field keeps tracking the
            // channel even after finish.
            dataChannelState = state;
            if (isClearing) return;
            if (state == DataChannel.State.OPEN) {
                final long delta = System.currentTimeMillis() - callStartedTimeMs;
                Log2.rootTree.d("Data channel stable, delay=%dms", delta);
                // Opening the channel releases the queued jobs through setDataChannelStable. Other
                // states are only logged; the channel is marked unstable again only by disconnect.
                executor.execute(filesQueue::setDataChannelStable);
            }
            else {
                Log2.rootTree.d("New data channel state: %s", state.toString());
            }
        }

        @Override
        public void onDataChannelString(String message) {
            if (isClearing) return;
            try {
                // Only JSON objects that carry fileName are acted on; parse errors are just
                // logged. For example, {fileName:"a.jpg",type:1,size:5000} starts a 5000-byte
                // transfer, while {fileName:"error",type:1,alarmId:"X"} fails the in-flight type-1
                // job whose id is X.
                JSONObject parsedData = new JSONObject(message);
                if (parsedData.has("fileName")) {
                    String fileName = parsedData.getString("fileName");
                    // optInt returns 0 when type is missing. In that case the error branch looks
                    // for an in-flight job of type 0.
                    int fileType = parsedData.optInt("type");
                    // A name starting with error, a missing type or size, or a name that is not a
                    // single plain path component is treated as a camera-side failure rather than
                    // a transfer.
                    if (fileName.startsWith("error") || !parsedData.has("type") || !parsedData.has("size")
                            || !isPlainFileName(fileName)) {
                        String alarmId = parsedData.optString("alarmId");
                        filesQueue.finishFileOnCameraError(fileType, alarmId);
                    }
                    else {
                        filesQueue.startNewFileInProgress(appContext, fileType, fileName, parsedData.optInt("size"));
                    }
                }
            }
            catch (JSONException e) {
                Log2.rootTree.d("Error parsing string channel data");
            }
        }

        @Override
        public void onDataChannelBinary(ByteBuffer buffer) {
            if (isClearing) return;
            // Binary frames that arrive before any header, or after the current file has been
            // finished, are dropped.
            if (filesQueue.getFileInProgress() == null) {
                Log2.rootTree.e("Skipping binary data, no file in progress");
                return;
            }
            // addData returns true once the written byte count reaches the announced size. The
            // temp file is then copied by its type, and the job succeeds only if the copy throws
            // nothing.
            if (filesQueue.getFileInProgress().addData(buffer)) {
                Log2.rootTree.d("File finished %s", filesQueue.getFileInProgress().fileName);
                try {
                    // Scaled images are written to a public image file through its URI. Before
                    // Android Q the file is also added to the gallery explicitly. The alarm's
                    // waiting-for-image mark is then cleared.
                    if (filesQueue.getFileInProgress().type == CameraCallSession.this.fileTypeImageScaled) {
                        CameraUtils.OutputUriPaths destinationFile = CameraUtils.createPublicImageFile(
                                appContext,
                                filesQueue.getFileInProgress().fileName,
                                CameraUtils.timeStampToDate(filesQueue.getFileInProgress().timeStamp).getTime());
                        CameraUtils.copyFileToUri(appContext, filesQueue.getFileInProgress().tmpFile, destinationFile.uri);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            CameraUtils.addMediaToGallery(appContext, destinationFile.file);
                        }
                        AppSettings.getInstance(appContext).unsetAlarmImageWaitingSince(filesQueue.getFileInProgress().timeStamp);
                    }
                    else if (filesQueue.getFileInProgress().type == fileTypeImageOriginal) {
                        File destinationDir = CameraUtils.getMonAlarmImagesCacheDir(appContext, cameraId, filesQueue.getFileInProgress().timeStamp);
                        CameraUtils.createDir(destinationDir);
                        File destinationFile = new File(destinationDir, filesQueue.getFileInProgress().fileName);
                        CameraUtils.copyFile(filesQueue.getFileInProgress().tmpFile, destinationFile);
                    }
                    else if (filesQueue.getFileInProgress().type == fileTypeVideo) {
                        File destinationDir = CameraUtils.getMonAlarmVideosCacheDir(appContext, cameraId, filesQueue.getFileInProgress().timeStamp);
                        CameraUtils.createDir(destinationDir);
                        File destinationFile = new File(destinationDir, filesQueue.getFileInProgress().fileName);
                        CameraUtils.copyFile(filesQueue.getFileInProgress().tmpFile, destinationFile);
                    }
                    else {
                        // An unknown type throws, so the catch block below fails the job and
                        // discards the temp file.
                        throw new SCException("Unsupported fileType incoming");
                    }
                    filesQueue.finishFileInProgress(true);
                } catch (Exception e) {
                    // fileInProgress is still set at this point. finishFileInProgress runs next;
                    // it deletes the temp file and releases the next queued job.
                    Log2.rootTree.e(e, "Cannot copy incoming file of type %1$d to destination: %2$s", filesQueue.getFileInProgress().type, e.getMessage());
                    filesQueue.finishFileInProgress(false);
                }
            }
        }

        /* Internal methods below */

        private void onLocalDescriptionInternal(final SessionDescription sdp) {
            // In WITH_SDP_OFFER mode the offer is packed into the startRtcDataCall callable
            // together with the session number, so the camera receives call setup and offer in one
            // request. A failed callable disconnects the session.
            if (startMethod == StartMethod.WITH_SDP_OFFER) {
                // Call with OFFER
                JSONObject json = CameraUtils.jsonOf("objType", "startRtcDataCall");
                CameraUtils.jsonPut(json, "cameraId", roomConnectionParameters.remoteId);
                CameraUtils.jsonPut(json, "monitorId", gNotifier.getMonitorId());
                CameraUtils.jsonPut(json, "userId", gNotifier.getUserId());
                CameraUtils.jsonPut(json, "userName", gNotifier.getUserName());
                CameraUtils.jsonPut(json, "sessionNo", roomConnectionParameters.roomId);
                CameraUtils.jsonPut(json, "monitorAppCode", gNotifier.getAppVersionCode());
                CameraUtils.jsonPut(json, "country", CameraUtils.getLocaleCountry(appContext));
                CameraUtils.jsonPut(json, "offerSdp", sdp.description);
                NetWheel.getInstance(appContext).sendToCallable("jsonForCameraC", json)
                        .addOnFailureListener(e -> disconnectWithErrorMessage(e.getMessage()));
            }
            else {
                appRtcClient.sendOfferSdp(sdp);
            }
            // Step 2 is reported once the offer has been handed off. In the callable path this
            // happens without waiting for the call's result.
            setStartProgress(2);
        }

        private void onLocalIceCandidateInternal(final IceCandidate candidate) {
            appRtcClient.sendLocalIceCandidate(candidate);
        }

        private void onIceCandidatesRemovedInternal(final IceCandidate[] candidates) {
            appRtcClient.sendLocalIceCandidateRemovals(candidates);
        }

        private void onIceConnectedInternal() {
            CameraCallSession.this.callConnected();
        }

        private void onIceDisconnectedInternal() {
            Log2.rootTree.d("ICE disconnected");
            CameraCallSession.this.disconnect();
        }

    }

    // -------------------- FileInProgress ------------------------------------------------------
    public static class FileInProgress {

        private final String fileName;
        private final int type;
        private final int size;
        private final String timeStamp;

        private FileOutputStream fos;
        private final File tmpFile;
        private int totalBytesWritten;
        private byte[] byteArr;


        private FileInProgress(Context context, int type, String fileName, int size) {
            this.fileName = fileName;
            this.type = type;
            this.size = size;
            this.timeStamp = CameraUtils.getTimeStampFromString(fileName);
            totalBytesWritten = 0;
            tmpFile = CameraUtils.getMonitorTempAlarmFile(context, fileName);
            // If the stream cannot be opened, fos stays null and every addData call returns false.
            // The job then ends only through the five-second timeout, a new header or a queue
            // reset.
            try {
                fos = new FileOutputStream(tmpFile);
            }
            catch (Exception ex) {
                Log2.rootTree.e("Cannot create tmpFile %s", tmpFile.getPath());
            }
        }

        private boolean addData(@NonNull ByteBuffer buffer) {
            if (fos == null) return false;
            int dataLen = buffer.remaining();
            // The scratch array grows only when a chunk is larger than any seen before. For
            // example, chunks of 16384 and then 8000 bytes reuse one 16384-byte array.
            if (byteArr == null || byteArr.length < dataLen) {
                byteArr = new byte[dataLen];
            }
            buffer.get(byteArr, 0, dataLen);
            try {
                fos.write(byteArr, 0, dataLen);
                totalBytesWritten += dataLen;
            } catch (Exception e) {
                Log2.rootTree.e("Error writing data to tmp file");
            }
            // Completion is decided by byte count. With size 10000 and chunks of 4096, 4096 and
            // 1808 bytes, the third call reaches 10000 and returns true. Any bytes beyond the size
            // in the last chunk are still written.
            if (totalBytesWritten >= size) {
                // file ready
                try {
                    fos.close();
                } catch (IOException e) { /* ignored */ }
                finally {
                    fos = null;
                }
                return true;
            }
            else {
                return false;
            }
        }

        /**
         * Closes the stream if it is still open and then deletes the temp file. A finished file
         * must therefore be copied out before it is closed here.
         */
        private void close() {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    /* ignored */
                } finally {
                    fos = null;
                }
            }
            try { tmpFile.delete(); } catch (Exception ex) {/*ignored*/}
        }
    }

    /**
     * Entry in the waiting queue. It pairs a job with the index into initialConnectionTimeouts
     * that limits how long the job may wait for the data channel. Equality and hashing use both
     * fields.
     */
    public static final class QueuedJob {

        private final AlertsActivity.MediaFileJob job;
        private final int initialTimeoutIndex;

        private QueuedJob(AlertsActivity.MediaFileJob job, int index) {
            this.job = job;
            this.initialTimeoutIndex = index;
        }

        public AlertsActivity.MediaFileJob job() {
            return job;
        }

        public int initialTimeoutIndex() {
            return initialTimeoutIndex;
        }

        @Override
        public final boolean equals(Object o) {
            if (o instanceof QueuedJob) {
                QueuedJob other = (QueuedJob) o;
                return initialTimeoutIndex == other.initialTimeoutIndex && Objects.equals(job, other.job);
            }
            return false;
        }

        @Override
        public final int hashCode() {
            return Objects.hashCode(job) + initialTimeoutIndex * 31;
        }

        @Override
        public final String toString() {
            return QueuedJob.class.getSimpleName() + "[job=" + job + ", initialTimeoutIndex=" + initialTimeoutIndex + "]";
        }

    }

    /**
     * Holds three things: jobs waiting for the channel or for a free slot, at most
     * MAX_FILES_PROCESSING jobs already requested from the camera, and the single file being
     * received. Its timers run on a main-looper handler. Two initial timers fail waiting jobs
     * tagged with their index, and a third fails a file not finished within five seconds of its
     * header.
     */
    public static class FilesQueue {

        /**
         * Each message code is also an array index. The two initial codes index
         * initialConnectionTimeouts, so that array needs at least three entries. Index 0 marks
         * jobs that fail at once if the channel is not yet open.
         */
        private static final int HANDLER_INIT_TIMEOUT_1 = 1;
        private static final int HANDLER_INIT_TIMEOUT_2 = 2;
        private static final int HANDLER_FILE_IN_PROGRESS_TIMEOUT = 3;

        private final LinkedList<QueuedJob> waitingQueue;
        @NonNull private final List<AlertsActivity.MediaFileJob> processingQueue;
        @Nullable private FileInProgress fileInProgress;
        @NonNull private final FilesQueueEvents events;
        private final int[] initialConnectionTimeouts;
        private final Handler handler;
        /**
         * Set by setDataChannelStable and cleared by onDisconnecting. While it is false, new jobs
         * are either failed or parked in the waiting queue.
         */
        private boolean dataChannelStable;
        /**
         * Start of the initial waiting window. addToQueue compares the time elapsed since then
         * with the job's own timeout.
         */
        private final long startTs;

        private FilesQueue(int[] initialConnectionTimeouts, @NonNull FilesQueueEvents events) {
            this.initialConnectionTimeouts = initialConnectionTimeouts;
            this.events = events;
            waitingQueue = new LinkedList<>();
            processingQueue = new ArrayList<>();
            fileInProgress = null;
            handler = new Handler(Looper.getMainLooper(), handlerCallback);
            dataChannelStable = false;
            startTs = System.currentTimeMillis();
            // Both initial timers start when the queue is built, not when the room is joined. They
            // are cancelled once the data channel opens.
            handler.sendEmptyMessageDelayed(HANDLER_INIT_TIMEOUT_1, initialConnectionTimeouts[HANDLER_INIT_TIMEOUT_1]);
            handler.sendEmptyMessageDelayed(HANDLER_INIT_TIMEOUT_2, initialConnectionTimeouts[HANDLER_INIT_TIMEOUT_2]);
        }

        /*package*/ @Nullable FileInProgress getFileInProgress() {
            return fileInProgress;
        }

        /**
         * Example with timeouts {0, 10000, 30000}, before the channel opens: a job with index 0
         * fails at once; a job with index 1 that arrives 12000 ms after start also fails; a job
         * with index 2 waits. Once the channel is stable, a job goes straight to the camera if
         * fewer than two are in flight.
         */
        private synchronized void addToQueue(AlertsActivity.MediaFileJob job, int initialTimeoutIndex) {
            if (!dataChannelStable) {
                if (initialTimeoutIndex == 0 || System.currentTimeMillis() - startTs > initialConnectionTimeouts[initialTimeoutIndex]) {
                    events.onResolveJob(job, false);
                    return;
                }
            }
            if (dataChannelStable && processingQueue.size() < MAX_FILES_PROCESSING) {
                processingQueue.add(job);
                events.onSendMediaFileRequest(job);
            } else {
                Log2.rootTree.d("+++ adding to input queue %1$s, type %2$d", job.alarmMediaData().getId(), job.fileType());
                waitingQueue.add(new QueuedJob(job, initialTimeoutIndex));
            }
        }

        /**
         * Jobs are dropped without resolving them, so the listener gets no result for anything
         * cleared here. The current temp file is deleted.
         */
        private synchronized void cancelAll() {
            waitingQueue.clear();
            processingQueue.clear();
            if (fileInProgress != null) {
                fileInProgress.close();
                fileInProgress = null;
            }
        }

        /**
         * Not synchronized itself; every caller shown holds the lock. Free slots are filled from
         * the head of the waiting queue first. The processing queue can therefore be empty
         * afterwards only if the waiting queue is empty too, so onIdle means fully drained.
         */
        private void continueProcessingFiles() {
            while (processingQueue.size() < MAX_FILES_PROCESSING) {
                QueuedJob q = waitingQueue.pollFirst();
                if (q != null) {
                    processingQueue.add(q.job);
                    events.onSendMediaFileRequest(q.job);
                }
                else {
                    break;
                }
            }
            if (processingQueue.isEmpty()) {
                events.onIdle();
            }
        }

        /**
         * Cancels the per-file timeout, deletes the temp file, resolves the job that matches the
         * file's type and timestamp, and then refills the free slots. It does nothing when no file
         * is in progress, for example when the timeout fires after the file was already finished.
         */
        private synchronized void finishFileInProgress(boolean resolution) {
            Log2.rootTree.d("+++ finishFileInProgress");
            handler.removeMessages(HANDLER_FILE_IN_PROGRESS_TIMEOUT);
            if (fileInProgress != null) {
                AlertsActivity.MediaFileJob q = findInProcessingQueue(fileInProgress.type, fileInProgress.timeStamp);
                Log2.rootTree.d("Finishing file in progress: type=%1$d, alarmId=%2$s, success=%3$s, job found %4$s",
                        fileInProgress.type,
                        fileInProgress.timeStamp,
                        resolution,
                        q != null);
                fileInProgress.close();
                fileInProgress = null;
                if (q != null) {
                    this.events.onResolveJob(q, resolution);
                    processingQueue.remove(q);
                }
                this.continueProcessingFiles();
            }
        }

        /**
         * The camera reported that it cannot send this file. The matching in-flight job fails,
         * found by type and alarm id. Free slots are refilled even when no job matches.
         */
        private synchronized void finishFileOnCameraError(int type, String alarmId) {
            Log2.rootTree.d("+++ finishFileOnError");
            AlertsActivity.MediaFileJob q = findInProcessingQueue(type, alarmId);
            Log2.rootTree.d("Finishing file on camera error: type=%1$d, alarmId=%2$s, job found %3$s",
                    type,
                    alarmId,
                    q != null);
            if (q != null) {
                events.onResolveJob(q, false);
                processingQueue.remove(q);
            }
            continueProcessingFiles();
        }

        /**
         * True only when nothing is waiting and nothing is in flight. A file still being received
         * always has its job in the processing queue.
         */
        private synchronized boolean isIdle() {
            return waitingQueue.isEmpty() && processingQueue.isEmpty();
        }

        /**
         * Only waiting jobs tagged with this timeout index fail. In-flight jobs and jobs tagged
         * with the other index stay queued.
         */
        private synchronized void onInitialTimeout(int type) {
            Log2.rootTree.d("Clearing waiting queue after initial timeout %d seconds", initialConnectionTimeouts[type]);
            Iterator<QueuedJob> it = waitingQueue.iterator();
            while (it.hasNext()) {
                QueuedJob q = it.next();
                if (q.initialTimeoutIndex == type) {
                    it.remove();
                    Log2.rootTree.d("Removed waiting queue job: fileType=%1$d, id=%2$s", q.job.fileType(), q.job.alarmMediaData().getId());
                    events.onResolveJob(q.job, false);
                }
            }
        }

        /**
         * Opening the channel cancels both initial timers. From then on, waiting jobs are limited
         * only by the number of free slots.
         */
        private synchronized void setDataChannelStable() {
            this.dataChannelStable = true;
            handler.removeMessages(HANDLER_INIT_TIMEOUT_1);
            handler.removeMessages(HANDLER_INIT_TIMEOUT_2);
            continueProcessingFiles();
        }

        /**
         * A new header replaces any unfinished file and deletes its temp file without resolving
         * its job. The five-second timeout is then armed for the new file.
         */
        private synchronized void startNewFileInProgress(Context context, int fileType, String fileName, int size) {
            if (fileInProgress != null) {
                Log2.rootTree.e("Terminating unfinished fileInProgress: fileType%1$d, id=%3$s, fileName=%2$s",
                        fileInProgress.type,
                        fileInProgress.timeStamp,
                        fileInProgress.fileName);
                fileInProgress.close();
            }
            fileInProgress = new FileInProgress(context, fileType, fileName, size);
            handler.sendEmptyMessageDelayed(HANDLER_FILE_IN_PROGRESS_TIMEOUT, 5000L);
        }


        /**
         * The channel is marked unstable, so new jobs are queued instead of sent. In-flight jobs
         * go back to the front of the waiting queue with index 0 so that a reconnect requests them
         * again. Because each job is inserted at position 0, their order ends up reversed: A, B
         * becomes B, A.
         */
        private synchronized void onDisconnecting() {
            dataChannelStable = false;
            if (fileInProgress != null) {
                fileInProgress.close();
                fileInProgress = null;
            }

            for (AlertsActivity.MediaFileJob q : processingQueue) {
                waitingQueue.add(0, new QueuedJob(q, 0));
            }
            processingQueue.clear();
        }

        /**
         * Cancels every pending timer, including the initial ones, and then drops all jobs without
         * reporting any result.
         */
        private synchronized void finish() {
            handler.removeCallbacksAndMessages(null);
            cancelAll();
        }

        private synchronized AlertsActivity.MediaFileJob findInProcessingQueue(int fileType, String alarmId) {
            int i = findInQueue(processingQueue, fileType, alarmId);
            return i >= 0 ? processingQueue.get(i) : null;
        }

        /**
         * The first job whose type and id both match wins, or -1 is returned. The id is compared
         * with String.equals, so the job's id must be non-null.
         */
        private static int findInQueue(List<AlertsActivity.MediaFileJob> list, int fileType, String timeStamp) {
            for (int i=0; i<list.size(); i++) {
                if (list.get(i).fileType() == fileType && list.get(i).alarmMediaData().getId().equals(timeStamp)) {
                    return i;
                }
            }
            return -1;
        }

        private final Handler.Callback handlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Removes any other pending copy of the same code before handling it.
                handler.removeMessages(msg.what);
                switch (msg.what) {
                    case HANDLER_INIT_TIMEOUT_1:
                    case HANDLER_INIT_TIMEOUT_2:
                        // clear waiting queue
                        onInitialTimeout(msg.what);
                        break;
                    case HANDLER_FILE_IN_PROGRESS_TIMEOUT:
                        Log2.rootTree.e("File in progress timeout");
                        finishFileInProgress(false);
                        break;
                }
                return true;
            }
        };

    }


    // ------------------- incoming file types -------------------------------------
    private final int fileTypeImageScaled = 1;
    /**
     * Together with fileTypeImageScaled above and fileTypeVideo below, these are the type codes in
     * camera file headers. onDataChannelBinary routes a completed file by its code, and any other
     * code fails the job.
     */
    private final int fileTypeImageOriginal = 3;
    private final int fileTypeVideo = 2;

    /**
     * Constructor
     */
    public CameraCallSession(
            Context appContext,
            String cameraId,
            int cameraAppCode,
            @Nullable IceServerDecoder iceServersCache,
            int[] connectionTimeouts,
            @NonNull CallListener listener) {
        // Only the application context is kept, so the session does not hold a reference to a
        // caller's activity.
        this.appContext = appContext.getApplicationContext();
        this.cameraId = cameraId;
        this.cameraAppCode = cameraAppCode;
        this.iceServersCache = iceServersCache;
        this.parentListener = listener;
        this.startTs = System.currentTimeMillis();
        this.isClearing = false;
        this.timerHandler = new Handler(timerCallback);
        this.activityStoppedAndIdle = false;
        this.gNotifier = AppSettings.getInstance(this.appContext);
        // The queue's initial timeouts start now, so connectionTimeouts are measured from the
        // moment the session is created.
        this.filesQueue = new FilesQueue(connectionTimeouts, filesQueueEvent);
        this.dataChannelState = DataChannel.State.CLOSED;

        // Connecting starts inside the constructor. Reconnects from onPeerConnectionClosed and
        // wakeUp use the same method.
        createConnection();

    }

    /**
     * Builds a new signaling client and peer connection every time it runs, using a random session
     * number from 0 to 999999 as the room id. It then either joins the room at once with the
     * cached ICE servers or first fetches ICE servers through the callable.
     */
    private void createConnection() {

        setRtcState(RtcState.CONNECTING);

        // Cleared so that this attempt builds its own ICE parameters in createSignalingParams
        // before the room is joined.
        signalingParameters = null;

        String sessionNo = Integer.toString((int)(Math.random() * 1000. * 1000.));
        roomConnectionParameters = new RoomSessionInfo(cameraId, sessionNo, null, cameraAppCode, false);

        appRtcClient = new AppRtcClient(appContext, roomConnectionParameters, signalingEvents);

        // Create peer connection
        PeerConnectionClient.DataChannelParameters extraParameters = new PeerConnectionClient.DataChannelParameters(
                true,
                -1,
                -1,
                "",
                false,
                -1);

        peerConnectionParameters = new PeerConnectionClient.PeerConnectionParameters(
                false,
                false,
                false,
                false,
                0,
                0,
                0,
                0,
                "VP8",
                true,
                false,
                0,
                "opus",
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                extraParameters,
                false,
                cameraAppCode);
        peerConnectionClient = new PeerConnectionClient(
                appContext, null, peerConnectionParameters, peerConnectionEvents);
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        peerConnectionClient.createPeerConnectionFactory(options);

        // IceServers
        if (iceServersCache != null && iceServersCache.isCacheValid()) {
            startMethod = StartMethod.WITH_SDP_OFFER;
            Log2.rootTree.d("IceServers: %s", iceServersCache.getIces().toString());
            createSignalingParams();

        }
        else {
            startMethod = StartMethod.CALL_ICE_SERVERS;
            Log2.rootTree.d("IceServers: not valid, calling ice servers");
            JSONObject json = new JSONObject();
            CameraUtils.jsonPut(json, "objType", "startRtcDataCall");
            CameraUtils.jsonPut(json, "cameraId", cameraId);
            CameraUtils.jsonPut(json, "monitorId", gNotifier.getMonitorId());
            CameraUtils.jsonPut(json, "userId", gNotifier.getUserId());
            CameraUtils.jsonPut(json, "userName", gNotifier.getUserName());
            CameraUtils.jsonPut(json, "sessionNo", sessionNo);
            CameraUtils.jsonPut(json, "monitorAppCode", gNotifier.getAppVersionCode());
            CameraUtils.jsonPut(json, "country", CameraUtils.getLocaleCountry(appContext));

            // On success, the response's iceServers array becomes the new cache and the room is
            // joined. Any failure, or a missing array, disconnects the session with the error
            // message.
            NetWheel.getInstance(appContext).sendToCallable("jsonForCameraC", json)
                    .addOnSuccessListener(result -> onIceServersResponseInternal(result))
                    .addOnFailureListener(ex -> onConnectionErrorInternal(ex));
        }

    }

    /**
     * PUBLIC METHODS
     */

    public boolean isConnected() {
        return getRtcState() == RtcState.CONNECTED;
    }

    /**
     * initialTimeoutIdx selects an entry in the timeouts passed to the constructor. A value of 0
     * fails the job at once if the channel is not open yet.
     */
    public void requestMediaFile(AlertsActivity.MediaFileJob job, int initialTimeoutIdx) {
        filesQueue.addToQueue(job, initialTimeoutIdx);
    }

    /**
     * Jobs are removed without any result callback, and the temp file of the current transfer is
     * deleted.
     */
    public void clearAllMediaRequests() {
        filesQueue.cancelAll();
    }

    /**
     * isClearing is set first, so callbacks that arrive during teardown, including
     * onPeerConnectionClosed, neither reconnect nor start new work.
     */
    public void finish() {
        Log2.rootTree.d("+++ onCleared");
        this.isClearing = true;
        filesQueue.finish();
        this.disconnect();
    }

    /**
     * Restarts the five-second idle countdown. Calling it again pushes the deadline further out.
     */
    public void goIdle() {
        timerHandler.removeMessages(WHAT_TIMER_HANDLER_ACTIVITY_IDLE);
        timerHandler.sendEmptyMessageDelayed(WHAT_TIMER_HANDLER_ACTIVITY_IDLE, 5000);
    }

    /**
     * Reconnects only from DISCONNECTED. A session that is still DISCONNECTING is left alone, and
     * onPeerConnectionClosed reconnects it later because the idle flag has now been cleared.
     */
    public void wakeUp() {
        timerHandler.removeMessages(WHAT_TIMER_HANDLER_ACTIVITY_IDLE);
        activityStoppedAndIdle = false;
        if (getRtcState() == RtcState.DISCONNECTED) {
            Log2.rootTree.d("Recreating the connection after activity started");
            createConnection();
        }
    }

    /**
     * INTERNAL METHODS BELOW
     */

    private void onReportedErrorInternal(String description) {
        if (!isError) {
            isError = true;
            disconnectWithErrorMessage(description);
        }
    }

    private void onIceServersResponseInternal(JSONObject result) {
        try {
            // getJSONArray throws when iceServers is missing, which is handled the same way as a
            // malformed list.
            iceServersCache = new IceServerDecoder(result.getJSONArray("iceServers"));
            Log2.rootTree.d("We have fresh ices: %s", iceServersCache.getIces().toString());
            createSignalingParams();
        }
        catch (JSONException ex) {
            Log2.rootTree.e(ex, "Error parsing ice servers from startRtcDataCall command's response");
            disconnectWithErrorMessage(ex.getMessage());
        }
    }

    private void onConnectionErrorInternal(Exception ex) {
        disconnectWithErrorMessage(ex.getMessage());
    }

    /**
     * Turns the cached ICE servers into signaling parameters and joins the room. The offer itself
     * is created later, in onConnectedToRoomInternal.
     */
    private void createSignalingParams() {
        try {
            signalingParameters = new RtcOffer(iceServersCache.getDecodedIces(), null);
            connectToRoom();
        }
        catch (JSONException ex) {
            Log2.rootTree.e(ex, "Error parsing ice servers from startRtcDataCall command's response");
            disconnectWithErrorMessage(ex.getMessage());
        }
    }

    private void callConnected() {
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        Log2.rootTree.d("Call connected: delay=%dms", delta);
        // ICE can report connected after an error has been latched. In that case the state and the
        // heartbeat are left as they are.
        if (peerConnectionClient == null || isError) {
            Log2.rootTree.d("Call is connected in closed or error state");
        } else {
            setStartProgress(4);
            setRtcState(RtcState.CONNECTED);
            // Audio is switched off because the session is used only for data-channel file
            // transfer.
            peerConnectionClient.setAudioEnabled(false);

            // The first heartbeat is scheduled here. From then on the timer callback keeps
            // rescheduling it.
            timerHandler.sendEmptyMessageDelayed(
                    WHAT_TIMER_HANDLER_HEARTBEAT,
                    AppConfig.getInstance().WEBRTC_HEARTBEAT_INTERVAL_75()
            );
        }
    }


    /**
     * Runs on the executor once the room is joined. It creates the peer connection with the
     * signaling parameters and then creates the offer, whose local description arrives back
     * through onLocalDescription.
     */
    private void onConnectedToRoomInternal() {
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        Log2.rootTree.d("Creating peer connection, delay=%dms", delta);
        setStartProgress(1);
        peerConnectionClient.createPeerConnection(
                null, new ArrayList<>(), null, signalingParameters);
        Log2.rootTree.d("Creating OFFER...");
        peerConnectionClient.createOffer();
    }

    /**
     * Synchronized because the state is read and written from the executor, the main looper and
     * WebRTC callback threads.
     */
    private synchronized RtcState getRtcState() {
        return rtcState;
    }

    private synchronized void setRtcState(RtcState rtcState) {
        this.rtcState = rtcState;
        Log2.rootTree.d("+++ new RtcState = %s", rtcState.name());
    }

    // Reports the connection progress step to the parent listener
    private void setStartProgress(int progress) {
        Log2.rootTree.d("+++ start progress: %d", progress);
        this.parentListener.onRtcConnectionProgress(progress);
    }

    /**
     * Logs the error at once but defers the teardown to the executor, so it is ordered after any
     * signaling work already queued.
     */
    private void reportError(String msg) {
        Log2.rootTree.e("Error occurred: %s", msg);
        executor.execute(() -> onReportedErrorInternal(msg));
    }

    /**
     * callStartedTimeMs is reset here, so delays after a reconnect are measured from the new
     * attempt.
     */
    private void connectToRoom() {
        if (appRtcClient != null) {
            Log2.rootTree.d("Starting call");
            callStartedTimeMs = System.currentTimeMillis();
            appRtcClient.connectToRoom();
        }
        else {
            Log2.rootTree.e("AppRTC client is not allocated for a call.");
        }
    }

    /**
     * Puts the session into DISCONNECTING, requeues in-flight jobs and closes the signaling client
     * and the peer connection. The state becomes DISCONNECTED only in onPeerConnectionClosed.
     * isError is reset so that a later connection can report its own first error.
     */
    private void disconnect() {
        Log2.rootTree.d("Disconnecting");
        setRtcState(RtcState.DISCONNECTING);
        this.filesQueue.onDisconnecting();
        if (timerHandler != null) {
            // Removes every timer message, so a pending idle countdown is dropped along with the
            // heartbeat.
            timerHandler.removeCallbacksAndMessages(null);
        }
        if (appRtcClient != null) {
            appRtcClient.disconnectFromRoom();
        }
        if (peerConnectionClient != null) {
            peerConnectionClient.close();
        }
        isError = false;
    }

    private void disconnectWithErrorMessage(final String errorMessage) {

        Log2.rootTree.e("Critical error: %s", errorMessage);
        disconnect();

    }

    /**
     * Connects FilesQueue to the session. Requests go out over the data channel and results go to
     * the parent listener. An idle queue disconnects only if the activity is already stopped and
     * idle.
     */
    private final FilesQueueEvents filesQueueEvent = new FilesQueueEvents() {
        @Override
        public void onSendMediaFileRequest(AlertsActivity.MediaFileJob job) {
            sendMediaFileRequest(job);
        }

        @Override
        public void onResolveJob(AlertsActivity.MediaFileJob job, boolean success) {
            parentListener.onMediaDownloadResult(new AlertsActivity.MediaFileResult(job, success));
        }

        @Override
        public void onIdle() {
            if (activityStoppedAndIdle) {
                disconnect();
            }
        }
    };

    /**
     * Accepts a header name only if it is non-empty, is not a dot entry, and contains no slash,
     * backslash or NUL, so it stays a single path component under the temp and cache directories.
     * For example, img.jpg passes and ../x.jpg fails.
     */
    private static boolean isPlainFileName(String name) {
        return !name.isEmpty()
                && !name.equals(".")
                && !name.equals("..")
                && name.indexOf('/') < 0
                && name.indexOf('\\') < 0
                && name.indexOf('\0') < 0;
    }

    private void sendMediaFileRequest(AlertsActivity.MediaFileJob job) {
        Log2.rootTree.d("+++ requesting media file type=%1$d, timeStamp=%2$s", job.fileType(), job.alarmMediaData().getId());
        // The request is JSON-like text with unquoted keys. For example, type 2 and id abc give
        // {sendFileType:2,timeStamp:"abc"}, and the camera's reply header is matched back to the
        // job by that type and id.
        String request = String.format(Locale.US,"{sendFileType:%1$d,timeStamp:\"%2$s\"}", job.fileType(), job.alarmMediaData().getId());
        peerConnectionClient.sendOverDataChannel(request);
    }

}
