/*
 * Loads a camera's alarm days, per-day alarm lists and alarm media files for the monitor screens
 * and exposes each through LiveData. Day summaries come from a Firestore listener, a Realtime
 * Database listener or both, all feeding daysLiveData; per-day alarm queries are kept by day id,
 * and their observers turn snapshots into DayMediaList batches for alarmsLiveData.
 * requestMediaFile drops duplicate jobs through AlarmJobTracker, then walks a chain of sources
 * (WebRTC session, Google Drive or FCM request, Firebase Storage), where each failure hands the
 * job to the next source until a result reaches downloadedFilesLiveData. Demo mode uses fixed data
 * and a shared demo video.
 */
package cz.renrotix.securitycamera.monitor;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;

import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.NetWheel;
import cz.renrotix.securitycamera.common.SCException;
import cz.renrotix.securitycamera.monitor.AlertsActivity.AlarmsEvent;
import cz.renrotix.securitycamera.monitor.AlertsActivity.MediaFileJob;
import cz.renrotix.securitycamera.monitor.AlertsActivity.MediaFileResult;
import cz.renrotix.securitycamera.webrtc.CameraCallSession;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

import com.google.firebase.Timestamp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageReference;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import unnamed.AlarmDataCodec;
import unnamed.AppConfig;
import unnamed.CallListener;
import unnamed.CameraUtils;
import unnamed.CloudStorage;
import unnamed.FirestoreQueryLiveData;
import unnamed.GoogleDriveLoader;
import unnamed.IceServerDecoder;
import unnamed.Log2;
import unnamed.NamedItem;
import unnamed.StringHolder;

public class AlarmMediaViewModel extends AndroidViewModel {

    /**
     * Keeps the media jobs that are currently being fetched, so a file is not requested twice and
     * a late completion for a cleared job is ignored.
     */
    public static class AlarmJobTracker {

        /**
         * Guarded by the tracker's own monitor; every access goes through a synchronized method or
         * block.
         */
        private final List<MediaFileJob> jobs = new ArrayList<>();

        /**
         * Returns true only when the job was not already tracked; the caller starts the download
         * only in that case.
         */
        public static boolean startJob(AlarmJobTracker self, MediaFileJob mediaJob) {
            return self.add(mediaJob);
        }

        private boolean add(MediaFileJob mediaJob) {
            // The check and the insert share one lock, so two threads offering the same job cannot
            // both get true; the nested call to contains re-enters the same monitor.
            synchronized (this) {
                if (!contains(mediaJob)) {
                    jobs.add(mediaJob);
                    return true;
                }
                return false;
            }
        }

        public static void clearJobs(AlarmJobTracker self) {
            self.clear();
        }

        private synchronized void clear() {
            jobs.clear();
        }

        /**
         * Two jobs count as the same when both the file type and the alarm id match, so a video
         * and an image of one alarm can be in flight together.
         */
        private synchronized boolean contains(MediaFileJob mediaJob) {
            return findJob(mediaJob) >= 0;
        }

        /**
         * Returns false when the job is no longer tracked, for example after clearJobs;
         * postMediaJobResult relies on this to drop results of cancelled jobs.
         */
        public static boolean finishJob(AlarmJobTracker self, MediaFileJob mediaJob) {
            return self.remove(mediaJob);
        }

        /**
         * Returns the index of the first matching job or -1; it takes no lock itself, so it must
         * only be called from contains or remove, which hold the monitor.
         */
        private int findJob(MediaFileJob mediaJob) {
            int foundIndex = -1;
            for (int i=0;i<jobs.size();i++) {
                if ((jobs.get(i).fileType() == mediaJob.fileType()) && jobs.get(i).alarmMediaData().id.equals(mediaJob.alarmMediaData().getId())) {
                    foundIndex = i;
                    break;
                }
            }

            return foundIndex;
        }

        /**
         * Finding and removing happen under one lock, so when two completions race for the same
         * job only one of them gets true.
         */
        private synchronized boolean remove(MediaFileJob mediaJob) {
            int foundIndex = findJob(mediaJob);

            if (foundIndex >= 0) {
                jobs.remove(foundIndex);
            }

            return foundIndex >= 0;
        }
    }

    private final Context appContext;
    private final String cameraId;
    private final String ownerId;
    private final int cameraAppCode;
    private final boolean isShared;
    private final boolean isDemo;

    /**
     * Receives day summaries from the Firestore and the RTDB day listeners, and from demo data;
     * each DaysResult carries its source so observers can tell them apart.
     */
    private final MediatorLiveData<DaysResult> daysLiveData = new MediatorLiveData<>();
    /**
     * Receives DayMediaList batches from every registered per-day query observer and from demo
     * data.
     */
    private final MediatorLiveData<DayMediaList> alarmsLiveData = new MediatorLiveData<>();
    private final FirebaseFirestore firestore;
    /**
     * Null until the Firestore days listener is created; startListeningDays uses this to create it
     * at most once.
     */
    private FirestoreQueryLiveData daysQueryFirestore;
    private AlertsQueryLiveData daysQueryRtdb;
    /**
     * Set once demo day data has been emitted, so a later startListeningDays call in demo mode
     * falls through to the live listeners.
     */
    private boolean daysQueryDemo = false;

    /**
     * Set while demo alarms are shown; stopListeningAlarms clears it so the next
     * startListeningAlarms emits the demo list again.
     */
    private boolean alarmsQueryDemo = false;

    MediaExportTracker exportMediaHelper;

    private final StorageReference storageRef;
    /**
     * Null when the constructor was told not to use WebRTC data; every use checks for null first.
     */
    private final CameraCallSession monRtcData;
    private final boolean isPaidAccount;

    /**
     * Active per-day alarm queries, which may be more than one per day; guarded by synchronizing
     * on the list itself.
     */
    private final List<LiveData> alarmsQueries;

    /**
     * Always posted with the same mediaJobResults list, which collects the result of every
     * finished job, so an observer sees all results so far and not just the newest.
     */
    private final MutableLiveData<List<MediaFileResult>> downloadedFilesLiveData;
    private final MutableLiveData<Integer> rtcConnectionProgressLiveData;

    /**
     * Lets the snapshot observers, which build their batches on background threads, hand the
     * finished batch to the main thread for setValue.
     */
    private final Handler mainLooperHandler;

    private final AlarmJobTracker runningAlarmFileJobs;
    /**
     * Shared by completion callbacks from several threads; adds are synchronized on the list.
     */
    private final List<MediaFileResult> mediaJobResults;

    /**
     * Callbacks from the WebRTC session: a failed download moves the job to source 1, the next one
     * in the chain after WebRTC.
     */
    private final CallListener monRtcDataEvents = new CallListener() {

        @Override
        public void onMediaDownloadResult(MediaFileResult result) {
            MediaFileJob mediaJob = result.job();

            if (result.success()) {
                postMediaJobResult(mediaJob, true);
            } else {
                Log2.rootTree.e( "Error loading media file from WebRTC %s", mediaJob.alarmMediaData().getId());
                requestMediaFileNextSource(1, mediaJob);
            }
        }

        @Override
        public void onRtcConnectionProgress(int percentProgress) {
            rtcConnectionProgressLiveData.postValue(percentProgress);
        }
    };
    /**
     * All arguments are copied into final fields; the WebRTC session is built only when
     * canUseRtcData is true.
     */
    public AlarmMediaViewModel(Application application, String cameraId, String ownerId, int cameraAppCode, boolean isShared, boolean isDemo, boolean canUseRtcData, final IceServerDecoder iceServersCache) {
        super(application);
        appContext = getApplication().getApplicationContext();
        this.cameraId = cameraId;
        this.ownerId = ownerId;
        this.cameraAppCode = cameraAppCode;
        this.isShared = isShared;
        this.isDemo = isDemo;

        firestore = FirebaseFirestore.getInstance();
        storageRef = CloudStorage.getInstance().getReference();
        // Three timeouts picked by index in getMonRtcDataInitTimeoutIndex: index 0 is zero, index
        // 1 the configured alarms timeout and index 2 is 30000.
        int[] iceServersTimeouts = { 0, AppConfig.getInstance().WEBRTC_DATA_ALARMS_TIMEOUT(), 30000 };
        isPaidAccount = AppSettings.getInstance(appContext).isPaidAccount();

        alarmsQueries = new ArrayList<>();

        downloadedFilesLiveData = new MutableLiveData<List<MediaFileResult>>();
        rtcConnectionProgressLiveData = new MutableLiveData<Integer>();
        mainLooperHandler = new Handler(Looper.getMainLooper());

        runningAlarmFileJobs = new AlarmJobTracker();
        mediaJobResults = new ArrayList<>();

        if (canUseRtcData) {
            monRtcData = new CameraCallSession(appContext, cameraId, cameraAppCode, iceServersCache, iceServersTimeouts, monRtcDataEvents);
        } else {
            monRtcData = null;
        }
    }

    /**
     * Asks the camera through a callable function to send the full-size image of one alarm; only a
     * failed send is handled here, and it moves the job to source 2, which for full images ends
     * the chain with a failed result.
     */
    private void askFullAlarmImageFcm(MediaFileJob mediaJob) {
        String alarmId = mediaJob.alarmMediaData().getId();
        final JSONObject json = new JSONObject();
        CameraUtils.jsonPut(json, "objType", "sendFullAlarmImage");
        CameraUtils.jsonPut(json, "cameraId", cameraId);
        CameraUtils.jsonPut(json, "monitorId", AppSettings.getInstance(appContext).getMonitorId());
        CameraUtils.jsonPut(json, "timeStamp", alarmId);

        // A Drive link is offered only when the monitor owns the camera and has a signed-in Google
        // account.
        if (!isShared) {
            if (GoogleSignIn.getLastSignedInAccount(appContext) != null) {
                CameraUtils.jsonPut(json, "acceptGDriveLink", true);
            }
        }

        Task fcmTask = NetWheel.getInstance(appContext).sendToCallable("jsonForCameraC", json);
        fcmTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log2.rootTree.e("Error asking full alarm image via FCM: %s", e.getMessage());
                requestMediaFileNextSource(2, mediaJob);
            }
        });
        Log2.rootTree.d("Asking for full alarm image %s via FCM", alarmId);
    }

    /**
     * Puts the demo video into the cache folder of the given alarm under its unencrypted video
     * file name, which is where the Firebase and Drive video loaders also write.
     */
    private void copyAlarmFromDemoDir(File sourceFile, String targetAlarmId) throws IOException {
        File cacheDir = CameraUtils.getMonAlarmVideosCacheDir(appContext, cameraId, targetAlarmId);
        CameraUtils.createDir(cacheDir);

        String fileName = CameraUtils.getAlarmVideoFileName(targetAlarmId, false);
        CameraUtils.copyFile(sourceFile, new File(cacheDir, fileName));
        Log2.rootTree.d("Demo media file %s copied to alarmId %s", sourceFile.getName(), targetAlarmId);
    }

    /**
     * Builds a one-entry VIDEOS list for the day, holding the demo alarm encoded as an RTDB string
     * so it goes through the same decoding path as live media entries.
     */
    private List<DayMediaList> getDemoAlarmsData(String dayId) {
        List<DayMediaList> mediaLists = new ArrayList<>(1);

        DayMediaList demoVideos = new DayMediaList(dayId, DayMediaList.MediaKind.VIDEOS);
        List<AlarmDataCodec.VideoBlockData> demoVideoBlocks = new ArrayList<>();
        // Pairs the i-th entry of the time offsets with the i-th row of block values; both arrays
        // hold six entries and each row holds 4 x 3 = 12 values, one per grid block.
        for (int i=0;i<DemoAlarmVideoData.getBlockTimeDiffs().length;i++) {
            demoVideoBlocks.add(new AlarmDataCodec.VideoBlockData(new Point(DemoAlarmVideoData.blockCountX, DemoAlarmVideoData.blockCountY), 1448, DemoAlarmVideoData.getBlockTimeDiffs()[i], 0, DemoAlarmVideoData.getBlockValues()[i]));
        }
        AlarmDataCodec.VideoAlarmData demoVideo = new AlarmDataCodec.VideoAlarmData(DemoAlarmVideoData.resolution, DemoAlarmVideoData.duration, DemoAlarmVideoData.timeDiff, false, false, demoVideoBlocks, false);
        StringHolder videoHolder = new StringHolder(demoVideo.getRtdbString());
        // The alarm id is the day id, an underscore and the fixed demo time part, which
        // getDemoAlarmVideoFb later checks before serving the demo file.
        String timeStamp = dayId + "_" + DemoAlarmVideoData.tsTimePart;
        demoVideos.add(timeStamp, videoHolder, ChangeType.ADDED);
        mediaLists.add(demoVideos);

        return mediaLists;
    }

    /**
     * Reports today's day id with one alarm whose last time stamp matches the demo alarm; the
     * result is set on daysLiveData here and returned as well.
     */
    private DaysResult getDemoDayData() {
        List<TypedMediaSummary> days = new ArrayList<>(1);
        String dayId = CameraUtils.getTimeStampDayPart(System.currentTimeMillis());
        String lastAlarm = dayId + "_" + DemoAlarmVideoData.tsTimePart;
        TypedMediaSummary demoDay = new TypedMediaSummary(dayId, 1, lastAlarm, AlarmQuerySource.RTDB_MEDIA, MediaDaySource.RTDB_MEDIA, ChangeType.ADDED);
        days.add(demoDay);

        daysLiveData.setValue(new DaysResult(days, DaysQuerySource.RTDB));
        return new DaysResult(days, DaysQuerySource.RTDB);
    }

    /**
     * Returns the day id a query was created for, empty for unknown query types.
     */
    private String getIdFromQuery(LiveData query) {
        String id = "";
        if (query instanceof FirestoreQueryLiveData) {
            id = ((FirestoreQueryLiveData)query).getId();
        }
        else if (query instanceof AlertsQueryLiveData) {
            id = ((AlertsQueryLiveData)query).getId();
        }
        return id;
    }

    /**
     * Static accessors that let the observer classes reach private state of the view model.
     */
    public static MediatorLiveData<DayMediaList> alarmsLiveDataOf(AlarmMediaViewModel self) {
        return self.alarmsLiveData;
    }

    public static MediatorLiveData<DaysResult> daysLiveDataOf(AlarmMediaViewModel self) {
        return self.daysLiveData;
    }

    public static Handler mainLooperHandlerOf(AlarmMediaViewModel self) {
        return self.mainLooperHandler;
    }

    /**
     * Returns a new list, so callers may loop over it while stopListeningAlarms removes the same
     * queries from alarmsQueries.
     */
    private List<LiveData> findAlarmsQueries(String dayId) {
        List<LiveData> existingQueries = new ArrayList<>();
        synchronized (alarmsQueries) {
            for (LiveData existingQuery : alarmsQueries) {
                if (getIdFromQuery(existingQuery).equals(dayId)) {
                    existingQueries.add(existingQuery);
                }
            }
        }
        return existingQueries;
    }

    /**
     * Picks which of the three constructor timeouts the WebRTC request uses; for example, a video
     * that has a Firebase copy requested from an unpaid account gets index 1, the configured
     * alarms timeout.
     */
    private int getMonRtcDataInitTimeoutIndex(final MediaFileJob mediaJob) {
        int iceServerTimeoutIndex = 1;

        //small images and videos without a cloud copy get the longest timeout
        if (mediaJob.fileType() == 3 && !mediaJob.alarmMediaData().isStoredFb()) {
            iceServerTimeoutIndex = 2;
        }
        else if (mediaJob.fileType() == 2 && !mediaJob.alarmMediaData().isStoredFb()) {
            iceServerTimeoutIndex = 2;
        }
        else if (isPaidAccount) {
            iceServerTimeoutIndex = 0;
        }

        return iceServerTimeoutIndex;
    }

    /**
     * Downloads the video from Firebase Storage under owner id, camera id and file name into the
     * alarm's cache folder; both a failed task and an exception while setting up move the job to
     * source 3, which ends the chain.
     */
    private void getAlarmVideoFb(final MediaFileJob mediaJob) {

        try {
            String alarmId = mediaJob.alarmMediaData().getId();

            File alarmVideosDir = CameraUtils.getMonAlarmVideosCacheDir(appContext, cameraId, alarmId);
            CameraUtils.createDir(alarmVideosDir);

            // The stored name depends on whether the alarm is encrypted, so the local file keeps
            // that name too.
            String fileName = CameraUtils.getAlarmVideoFileName(alarmId, mediaJob.alarmMediaData().isEncrypted());
            final File alarmVideoFile = new File(alarmVideosDir, fileName);

            Log2.rootTree.d("+++ Loading alarm video from Fb Storage: %s", alarmId);

            //reference to cloud file

            storageRef
                .child(ownerId)
                .child(cameraId)
                .child(fileName)
                .getFile(alarmVideoFile)
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        Log2.rootTree.d("+++ Alarm video file completed %s", mediaJob.alarmMediaData().getId());
                        if (task.isSuccessful()) {
                            postMediaJobResult(mediaJob, true);
                        } else {
                            Log2.rootTree.e("Error loading video file from Fb: %s", CameraUtils.getErrorMessage(task));
                            requestMediaFileNextSource(3, mediaJob);
                        }
                    }
                });
        } catch (Exception e) {
            Log2.rootTree.e("Error getting alarm video from Fb: %s", e.getMessage());
            requestMediaFileNextSource(3, mediaJob);
        }

    }

    /**
     * Fetches the video from Google Drive into the alarm's cache folder; a failure moves the job
     * to source 2, so Firebase Storage is tried next when the alarm has a copy there.
     */
    private void getAlarmVideoGDrive(final MediaFileJob mediaJob) {

        try {
            String alarmId = mediaJob.alarmMediaData().getId();

            File alarmVideosDir = CameraUtils.getMonAlarmVideosCacheDir(appContext, cameraId, alarmId);
            CameraUtils.createDir(alarmVideosDir);

            // Always the unencrypted name, unlike the Firebase path.
            String fileName = CameraUtils.getAlarmVideoFileName(alarmId, false);
            final File alarmVideoFile = new File(alarmVideosDir, fileName);

            Log2.rootTree.d("+++ Loading alarm video from Fb Storage: %s", alarmId);

            GoogleDriveLoader.getInstance()
                .getVideoFile(appContext, cameraId, alarmId, alarmVideoFile)
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        if (task.isSuccessful()) {
                            postMediaJobResult(mediaJob, true);
                        } else {
                            Log2.rootTree.e("Error loading video file from GDrive: %s", CameraUtils.getErrorMessage(task));
                            requestMediaFileNextSource(2, mediaJob);
                        }
                    }
                });

        } catch (Exception e) {
            Log2.rootTree.e("Error getting alarm video from Fb: %s", e.getMessage());
            requestMediaFileNextSource(2, mediaJob);
        }

    }

    /**
     * Serves the shared demo video for a demo alarm: a local copy of the demo file is reused if
     * present, otherwise it is downloaded once from the demo storage folder and then copied into
     * the alarm's cache folder.
     */
    private void getDemoAlarmVideoFb(final MediaFileJob mediaJob) {

        //demo alarm
        try {
            String alarmId = mediaJob.alarmMediaData().getId();

            String tsTimePart = CameraUtils.getTimeStampTimePart(alarmId);
            // Only the demo alarm's time part maps to the demo video; any other alarm id fails
            // with source 3, which ends the chain.
            if (!DemoAlarmVideoData.tsTimePart.equals(tsTimePart)) {
                Log2.rootTree.e("+++ Cannot get demo alarm video file for unknown time part in timeStamp: %s", alarmId);
                requestMediaFileNextSource(3, mediaJob);
                return;
            }

            File demoFilesDir = CameraUtils.getDemoMediaDir(appContext);
            File demoAlarmVideoFile = new File(demoFilesDir, DemoAlarmVideoData.videoFileName);
            // With the base file already downloaded, the copy and the result happen at once,
            // without a network call.
            if (demoAlarmVideoFile.exists()) {
                copyAlarmFromDemoDir(demoAlarmVideoFile, alarmId);
                postMediaJobResult(mediaJob, true);
                return;
            }

            Log2.rootTree.d("+++ Loading demo alarm video from Fb Storage: %s", DemoAlarmVideoData.videoFileName);
            // The download target is the base demo file, not the alarm's own file, so later demo
            // requests can reuse it.
            storageRef
                    .child("000000demo")
                    .child(DemoAlarmVideoData.videoFileName)
                    .getFile(demoAlarmVideoFile)
                    .addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(Task task) {
                            Log2.rootTree.d("+++ Alarm demo video completed %s", DemoAlarmVideoData.videoFileName);
                            if (task.isSuccessful()) {
                                try {
                                    copyAlarmFromDemoDir(demoAlarmVideoFile, alarmId);
                                    postMediaJobResult(mediaJob, true);
                                } catch (Exception e) {
                                    Log2.rootTree.e("Error copying base demo alarm: %s", e.getMessage());
                                    requestMediaFileNextSource(3, mediaJob);
                                }
                            } else {
                                Log2.rootTree.e("Error loading video file from Fb: %s", CameraUtils.getErrorMessage(task));
                                requestMediaFileNextSource(3, mediaJob);
                            }
                        }
                    });
        } catch (Exception e) {
            Log2.rootTree.e("Error getting alarm video from Fb: %s", e.getMessage());
            requestMediaFileNextSource(3, mediaJob);
        }

    }

    /**
     * Downloads the small alarm image from Firebase Storage into the alarm's image cache folder;
     * every failure moves the job to source 3, which ends the chain with a failed result.
     */
    private void getSmallAlarmImageFb(final MediaFileJob mediaJob) {

        try {
            String alarmId = mediaJob.alarmMediaData().getId();

            File alarmImagesDir = CameraUtils.getMonAlarmImagesCacheDir(appContext, cameraId, alarmId);
            CameraUtils.createDir(alarmImagesDir);

            String fileName = CameraUtils.getAlarmImageSFileName(alarmId);
            final File alarmImageFile = new File(alarmImagesDir, fileName);

            Log2.rootTree.d("+++ Loading small alarm image from Fb Storage: %s", alarmId);

            //reference to cloud file

            storageRef
                .child(ownerId)
                .child(cameraId)
                .child(fileName)
                .getFile(alarmImageFile)
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        Log2.rootTree.d("+++ Alarm image file completed %1$s, threadId=%2$d", mediaJob.alarmMediaData().getId(), Thread.currentThread().getId());
                        if (task.isSuccessful()) {
                            postMediaJobResult(mediaJob, true);
                        } else {
                            Log2.rootTree.e("Error loading image file: %s", CameraUtils.getErrorMessage(task));
                            requestMediaFileNextSource(3, mediaJob);
                        }
                    }
                });
        } catch (Exception e) {
            Log2.rootTree.e("Error getting small alarm image from Fb: %s", e.getMessage());
            requestMediaFileNextSource(3, mediaJob);
        }

    }

    /**
     * Ends a job: the result is recorded and posted only if the tracker still held the job, so
     * duplicates and jobs dropped by clearAllMediaRequests post nothing.
     */
    private void postMediaJobResult(MediaFileJob mediaJob, boolean success) {
        Log2.rootTree.d("Posting success=%1$s for alarmId=%2$s", success, mediaJob.alarmMediaData().getId());
        if (AlarmJobTracker.finishJob(runningAlarmFileJobs, mediaJob)) {
            synchronized (mediaJobResults) {
                mediaJobResults.add(new MediaFileResult(mediaJob, success));
            }
            // postValue may be called from any thread; the observer receives the whole shared
            // result list.
            downloadedFilesLiveData.postValue(mediaJobResults);
        }
    }

    /**
     * Starts the first source at or after sourceIndex that fits the file type and the alarm's
     * storage flags. Trace for a video kept locally, on Drive and in Firebase, not shared and not
     * demo: index 0 uses WebRTC; its failure passes 1 and Drive is tried; Drive failure passes 2
     * and Firebase is tried; Firebase failure passes 3 and the job ends with a failed result.
     */
    private void requestMediaFileNextSource(int sourceIndex, final MediaFileJob mediaJob) {
        //sourceIndex is the first source still allowed: 0 = WebRTC, 1 = Google Drive or FCM, 2 = Firebase Storage

        if (mediaJob.fileType() == 3) {
            //small alarm image
            if (sourceIndex < 1 && (monRtcData != null) && mediaJob.alarmMediaData().isStoredLocally()) {
                // WebRTC is used for small images only when the camera still holds the file
                // locally.
                monRtcData.requestMediaFile(mediaJob, getMonRtcDataInitTimeoutIndex(mediaJob));
            }
            else if (sourceIndex < 3 && mediaJob.alarmMediaData().isStoredFb()) {
                getSmallAlarmImageFb(mediaJob);
            }
            else {
                Log2.rootTree.e("Cannot request small alarm image from any valid source");
                postMediaJobResult(mediaJob,false);
            }
        }
        else if (mediaJob.fileType() == 2) {
            //alarm video
            if (sourceIndex < 1 && (monRtcData != null) && mediaJob.alarmMediaData().isStoredLocally() && !isDemo) {
                // Demo videos never use WebRTC, Drive or the camera's own Firebase folder; they go
                // to the demo branch below.
                monRtcData.requestMediaFile(mediaJob, getMonRtcDataInitTimeoutIndex(mediaJob));
            }
            else if (sourceIndex < 2 && !isShared && mediaJob.alarmMediaData().isStoredGDrive() && !isDemo) {
                // Drive is skipped for shared cameras.
                getAlarmVideoGDrive(mediaJob);
            }
            else if (sourceIndex < 3 && mediaJob.alarmMediaData().isStoredFb() && !isDemo) {
                getAlarmVideoFb(mediaJob);
            }
            else if (sourceIndex < 3 && isDemo) {
                // Any demo video request below 3 lands here, whatever the alarm's storage flags.
                getDemoAlarmVideoFb(mediaJob);
            }
            else {
                Log2.rootTree.e("Cannot request video alarm from any valid source");
                postMediaJobResult(mediaJob,false);
            }
        }
        else if (mediaJob.fileType() == 1) {
            //full alarm image
            if (sourceIndex < 1 && (monRtcData != null)) {
                monRtcData.requestMediaFile(mediaJob, getMonRtcDataInitTimeoutIndex(mediaJob));
            }
            else if (sourceIndex < 2) {
                // Full images have no cloud copy to fall back to; after WebRTC the only option is
                // asking the camera via FCM.
                askFullAlarmImageFcm(mediaJob);
            }
            else {
                Log2.logThrowable(new SCException("Cannot request full alarm image from any valid source"));
                // Clears the stored waiting marker for this alarm, since no further source can
                // deliver the image.
                AppSettings.getInstance(appContext).unsetAlarmImageWaitingSince(mediaJob.alarmMediaData().getId());
                postMediaJobResult(mediaJob,false);
            }
        }
        else {
            Log2.rootTree.e("Unsupported file requested: %d", mediaJob.fileType());
            postMediaJobResult(mediaJob,false);
        }
    }

    /**
     * Lets the WebRTC session resume when the screen becomes visible; activityStopped is its
     * counterpart.
     */
    public void activityStarted() {
        if (monRtcData != null) {
            monRtcData.wakeUp();
        }
    }

    public void activityStopped() {
        if (monRtcData != null) {
            monRtcData.goIdle();
        }
    }

    /**
     * Clears the tracker first, so downloads that still complete after this point are dropped by
     * postMediaJobResult instead of posting results.
     */
    public void clearAllMediaRequests() {

        Log2.rootTree.d("+++ Clearing pending media requests");

        AlarmJobTracker.clearJobs(runningAlarmFileJobs);

        //cancel all running downloads under this storage reference
        List<FileDownloadTask> activeDownloads = storageRef.getActiveDownloadTasks();
        // Cancels every active download under the root storage reference, which includes the demo
        // folder.
        for (FileDownloadTask download : activeDownloads) {
            download.cancel();
        }

        if (monRtcData != null) {
            monRtcData.clearAllMediaRequests();
        }

        // Pending Drive tasks are cancelled through the shared loader, not per job.
        GoogleDriveLoader.getInstance().cancelPendingTasks();
    }

    public MediatorLiveData<DayMediaList> getAlarmsLiveData() {
        return alarmsLiveData;
    }

    /**
     * Held only for the UI; nothing in this class reads it.
     */
    private List<NamedItem> appData;

    public List<NamedItem> getAppData() {
        return appData;
    }

    public void setAppData(List<NamedItem> appData) {
        this.appData = appData;
    }

    public MediatorLiveData<DaysResult> getDaysLiveData() {
        return daysLiveData;
    }

    public MutableLiveData<List<MediaFileResult>> getDownloadedFilesLiveData() {
        return downloadedFilesLiveData;
    }

    public MutableLiveData<Integer> getRtcConnectionProgress() {
        return rtcConnectionProgressLiveData;
    }

    /**
     * False whenever WebRTC data is disabled.
     */
    public boolean isRtcConnected() {
        return ((monRtcData != null) && monRtcData.isConnected());
    }

    /**
     * Ends the WebRTC session when the view model is destroyed; Firebase listeners are left to the
     * LiveData sources.
     */
    @Override
    public void onCleared() {
        Log2.rootTree.d("+++ onCleared");
        if (monRtcData != null) {
            monRtcData.finish();
        }
    }

    /**
     * Entry point for media downloads: a job already in flight is ignored, otherwise the source
     * chain starts at index 0.
     */
    public void requestMediaFile(MediaFileJob mediaJob) {
        if (AlarmJobTracker.startJob(runningAlarmFileJobs, mediaJob)) {
            requestMediaFileNextSource(0, mediaJob);
        } else {
            Log2.rootTree.d("Getting of alarmId %s is already in progress", mediaJob.alarmMediaData().getId());
        }
    }

    /**
     * Registers the live queries for one day, or in demo mode emits demo alarms once. A day that
     * already has any query is skipped, so calling this again for the same day adds no listeners.
     */
    public void startListeningAlarms(String dayId, AlarmQuerySource preferred, MediaDaySource dayListQuerySource) {

        List<LiveData> existingQueries = findAlarmsQueries(dayId);
        if (!existingQueries.isEmpty()) {
            return;
        }
        else if (isDemo && !alarmsQueryDemo) {
            // Demo lists are set at once on the calling thread, without any query.
            List<DayMediaList> demoData = getDemoAlarmsData(dayId);
            for (DayMediaList demoLiveData : demoData) {
                alarmsLiveData.setValue(demoLiveData);
            }
            alarmsQueryDemo = true;
            return;
        }

        if (preferred == AlarmQuerySource.FIRESTORE) {
            // The ids bound every six-digit time part of the day from 000000 to 235959, so for day
            // id D the query covers D_000000 to D_235959 inclusive.
            String from = dayId + "_000000";
            String to = dayId + "_235959";

            Log2.rootTree.d("+++ creating firebase alarms listener for day %s", dayId);
            //query it
            Query alarmsQuery = firestore
                .collection("alarms")
                .document(ownerId)
                .collection("cameras")
                .document(cameraId)
                .collection("images")
                .whereGreaterThanOrEqualTo(FieldPath.documentId(), from)
                .whereLessThanOrEqualTo(FieldPath.documentId(), to);

            // The day id given here is what getIdFromQuery later matches to find and stop this
            // query.
            final FirestoreQueryLiveData imagesQuery = new FirestoreQueryLiveData(alarmsQuery, dayId);

            synchronized (alarmsQueries) {
                alarmsQueries.add(imagesQuery);
            }
            // The observer converts each snapshot off the main thread and then sets
            // alarmsLiveData.
            alarmsLiveData.addSource(imagesQuery, new FirestoreImagesObserver(this, dayId));
        }
        else {
            FirebaseDatabase rtdb = FirebaseDatabase.getInstance();

            //query it (main)
            Log2.rootTree.d("+++ creating rtdb alarms listener for day %s", dayId);
            // The images node is queried only when images are the preferred source.
            if (preferred == AlarmQuerySource.RTDB_IMAGES) {
                DatabaseReference mainRef = rtdb.getReference().child("alarms")
                    .child(ownerId)
                    .child(cameraId)
                    .child("images")
                    .child(dayId);

                final AlertsQueryLiveData mainLiveData = new AlertsQueryLiveData(mainRef, dayId);

                synchronized (alarmsQueries) {
                    alarmsQueries.add(mainLiveData);
                }
                alarmsLiveData.addSource(mainLiveData, new RtdbImagesObserver(this, dayId));
            }

            // The media node is queried only for camera app codes of 158 and up; with RTDB_MEDIA
            // preferred and a lower code, no query is registered for the day.
            if (cameraAppCode >= 158) {
                // MediaDaySource has only the RTDB_MEDIA value, so for a non-null day source this
                // holds and a day with RTDB_IMAGES preferred ends up with both an images and a
                // media query.
                if ((preferred == AlarmQuerySource.RTDB_MEDIA) || (dayListQuerySource == MediaDaySource.RTDB_MEDIA)) {
                    DatabaseReference newRef = rtdb.getReference().child("alarms")
                        .child(ownerId)
                        .child(cameraId)
                        .child("media")
                        .child(dayId);

                    final AlertsQueryLiveData newLiveData = new AlertsQueryLiveData(newRef, dayId);

                    synchronized (alarmsQueries) {
                        alarmsQueries.add(newLiveData);
                    }
                    alarmsLiveData.addSource(newLiveData, new RtdbMediaObserver(this, dayId));
                }
            }
        }

    }

    /**
     * Starts the day listeners: demo mode emits demo days on its first call; otherwise each
     * listener is created at most once, guarded by its field being null.
     */
    public void startListeningDays(Timestamp options) {

        if (isDemo && !daysQueryDemo) {
            Log2.rootTree.d("+++ creating demo day data");
            daysQueryDemo = true;
            daysLiveData.setValue(getDemoDayData());
            return;
        }

        Calendar calStartRtdb = Calendar.getInstance();
        // Only year, month and day are set, so the cutoff keeps the current time of day.
        calStartRtdb.set(2020, Calendar.NOVEMBER, 1);
        // Firestore is read for newer camera apps only when the requested time is before the fixed
        // cutoff date.
        boolean shouldQueryFirestore = ((cameraAppCode > 102) && (options.toDate().getTime() < calStartRtdb.getTimeInMillis()));

        // Apps with code 102 or lower always get the Firestore days listener.
        if ((daysQueryFirestore == null) && (cameraAppCode <= 102 || shouldQueryFirestore)) {

            //Firestore days are only read for old camera apps or a date before November 2020
            Log2.rootTree.d("+++ creating firestore days listener");
            CollectionReference alarmDaysQuery = firestore
                    .collection("alarms")
                    .document(ownerId)
                    .collection("cameras")
                    .document(cameraId)
                    .collection("days");

            // The listener is tagged with the id "days" and an extra flag passed to
            // FirestoreQueryLiveData.
            daysQueryFirestore = new FirestoreQueryLiveData(alarmDaysQuery, "days", true);

            daysLiveData.addSource(daysQueryFirestore, new Observer<QuerySnapshot>() {
                @Override
                public void onChanged(QuerySnapshot snapshot) {
                    Log2.rootTree.d("+++ Firestore days live data onChange");
                    // Each document change becomes one summary whose query source is Firestore;
                    // ADDED and REMOVED keep their type and any other change becomes MODIFIED.
                    List<TypedMediaSummary> types = new ArrayList<>(snapshot.getDocumentChanges().size());

                    for (DocumentChange documentChange : snapshot.getDocumentChanges()) {
                        DocumentSnapshot documentSnapshot = documentChange.getDocument();
                        String day = documentSnapshot.getId();
                        Number number = documentSnapshot.get("count", Number.class);

                        Long val = null;
                        if (number != null) {
                            val = number.longValue();
                        }
                        // A missing or non-numeric count becomes 0.
                        int notNullVal = (val == null) ? 0 : val.intValue();

                        String lastTimeStamp = documentSnapshot.getString("lastTimeStamp");
                        TypedMediaSummary single = new TypedMediaSummary(
                                day,
                                notNullVal,
                                lastTimeStamp,
                                AlarmQuerySource.FIRESTORE,
                                MediaDaySource.RTDB_MEDIA,
                                documentChange.getType() == DocumentChange.Type.ADDED ? ChangeType.ADDED : documentChange.getType() == DocumentChange.Type.REMOVED ? ChangeType.REMOVED : ChangeType.MODIFIED);
                        types.add(single);
                    }

                    daysLiveData.setValue(new DaysResult(types, DaysQuerySource.FIRESTORE));
                }
            });
        }

        // The RTDB days listener is created on the first non-demo call, whatever the camera app
        // code.
        if (daysQueryRtdb == null) {
            FirebaseDatabase rtdb = FirebaseDatabase.getInstance();

            Log2.rootTree.d("+++ creating rtdb days listener");
            DatabaseReference daysRef = rtdb.getReference().child("alarms")
                .child(ownerId)
                .child(cameraId)
                .child("days");

            //query it
            daysQueryRtdb = new AlertsQueryLiveData(daysRef, "days");
            // Each day node change becomes one summary; a missing count becomes 0.
            daysLiveData.addSource(daysQueryRtdb, new Observer<SnapshotChanges>() {
                @Override
                public void onChanged(SnapshotChanges sc) {
                    Log2.rootTree.d("+++ Rtdb day live data onChange");

                    int cSize = sc.size();
                    List<TypedMediaSummary> types = new ArrayList<>(cSize);
                    for (SnapshotChanges.Change change : sc.getChanges()) {

                        DataSnapshot dayData = change.getSnapshot();
                        //parse count
                        String dayId = dayData.getKey();
                        Integer count = dayData.child("count").getValue(Integer.class);
                        int notNullCount = (count == null) ? 0 : count;

                        String lastTimeStamp = (String)dayData.child("lastTimeStamp").getValue();
                        // Days whose "i" child is the string "media" are read from the media node;
                        // any other value or a missing child selects the images node.
                        AlarmQuerySource first = "media".equals((String)dayData.child("i").getValue()) ? AlarmQuerySource.RTDB_MEDIA : AlarmQuerySource.RTDB_IMAGES;
                        MediaDaySource second = MediaDaySource.RTDB_MEDIA;
                        TypedMediaSummary single = new TypedMediaSummary(dayId, notNullCount, lastTimeStamp, first, second, change.getType());
                        types.add(single);
                    }

                    // Both listeners set the same LiveData; the source field tells an observer
                    // which one sent the batch.
                    daysLiveData.setValue(new DaysResult(types, DaysQuerySource.RTDB));
                }
            });
        }

    }

    /**
     * In demo mode only the flag is reset. Otherwise every query for the day is detached, removed
     * as a source of alarmsLiveData and dropped from alarmsQueries, so a later
     * startListeningAlarms for the same day builds fresh queries.
     */
    public void stopListeningAlarms(String dayId) {
        if (isDemo && alarmsQueryDemo) {
            alarmsQueryDemo = false;
            return;
        }

        List<LiveData> existingQueries = findAlarmsQueries(dayId);
        for (LiveData existingQuery : existingQueries) {
            if (existingQuery instanceof FirestoreQueryLiveData) {
                ((FirestoreQueryLiveData) existingQuery).detachQuery();
            }
            else if (existingQuery instanceof AlertsQueryLiveData) {
                ((AlertsQueryLiveData) existingQuery).detachQuery();
            }

            //stop observing it too
            alarmsLiveData.removeSource(existingQuery);

            // Safe to modify here because the loop runs over the copy from findAlarmsQueries.
            synchronized (alarmsQueries) {
                alarmsQueries.remove(existingQuery);
            }
        }
    }

    /**
     * One batch of day summaries together with the listener that produced it.
     */
    public static class DaysResult {
        public final List<TypedMediaSummary> alarmDaysLiveData;
        public final DaysQuerySource source;

        public DaysResult(List<TypedMediaSummary> alarmDaysLiveData, DaysQuerySource source) {
            this.alarmDaysLiveData = alarmDaysLiveData;
            this.source = source;
        }
    }

    /**
     * Keeps the export state for one AlarmsEvent: all of its media records and the jobs not yet
     * finished, used to report progress. Its lists are not synchronized, so it must be used from
     * one thread.
     */
    public static class MediaExportTracker {
        private final String exportTag;

        private final AlertsExportMedia.ImageExportMode exportImagesAs;
        /**
         * Holds jobs added by addToPending; duplicates are not checked on add, and removal takes
         * the first job with the same file type and alarm id.
         */
        private final List<MediaFileJob> pendingJobs;
        AlarmsEvent mediaToExport;
        List<MediaRecord> allMediaData;

        public MediaExportTracker(String exportTag, AlarmsEvent mediaToExport, AlertsExportMedia.ImageExportMode exportImagesAs) {
            this.exportTag = exportTag;
            this.mediaToExport = mediaToExport;
            this.exportImagesAs = exportImagesAs;

            pendingJobs = new ArrayList<>();
            allMediaData = mediaToExport.alarmsMediaData();
        }

        private int findPendingJob(MediaFileJob mediaJob) {
            int foundIndex = -1;
            for (int i=0;i<pendingJobs.size();i++) {
                if ((pendingJobs.get(i).fileType()== mediaJob.fileType()) && pendingJobs.get(i).alarmMediaData().getId().equals(mediaJob.alarmMediaData().getId())) {
                    foundIndex = i;
                    break;
                }
            }

            return foundIndex;
        }

        /**
         * Adds the job even if an equal one is already pending.
         */
        public void addToPending(MediaFileJob mediaJob) {
            pendingJobs.add(mediaJob);
        }

        public List<MediaRecord> getAllMediaData() {
            return allMediaData;
        }

        public AlertsExportMedia.ImageExportMode getExportImagesAs() {
            return exportImagesAs;
        }

        public String getExportTag() {
            return exportTag;
        }

        public List<MediaFileJob> getPendingData() {
            return pendingJobs;
        }

        /**
         * Counts finished items against all media records; for 10 records with 3 still pending it
         * returns (10 - 3) * 100 / 10 = 70, with integer division truncating.
         */
        public int getPendingPercentDone() {
            int percentDone = (allMediaData.size() - pendingJobs.size()) * 100 / allMediaData.size();
            return percentDone;
        }

        public boolean isInPending(MediaFileJob mediaJob) {
            return findPendingJob(mediaJob) >= 0;
        }

        /**
         * Returns true only when this call removed the last pending job; a job that is not pending
         * leaves the list unchanged and returns false.
         */
        public boolean removeFromPendingIsEmpty(MediaFileJob mediaJob) {
            int foundIndex = findPendingJob(mediaJob);
            if (foundIndex < 0) {
                return false;
            }
            pendingJobs.remove(foundIndex);
            return pendingJobs.isEmpty();
        }
    }

    /**
     * Lets ViewModelProvider build the view model with its camera-specific constructor arguments;
     * each create call builds a new instance.
     */
    public static class AlarmMediaViewModelFactory implements ViewModelProvider.Factory {

        private final Application mApplication;
        private final String cameraId;
        private final String ownerId;
        private final int cameraAppCode;
        private final boolean isShared;
        private final boolean isDemo;
        private final boolean canUseRtcData;
        private final IceServerDecoder iceServersCache;

        public AlarmMediaViewModelFactory(Application application, String cameraId, String ownerId, int cameraAppCode, boolean isShared, boolean isDemo, boolean canUseRtcData, IceServerDecoder iceServersCache) {
            mApplication = application;
            this.cameraId = cameraId;
            this.ownerId = ownerId;
            this.cameraAppCode = cameraAppCode;
            this.isShared = isShared;
            this.isDemo = isDemo;
            this.canUseRtcData = canUseRtcData;
            this.iceServersCache = iceServersCache;
        }

        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            return (T) new AlarmMediaViewModel(mApplication, cameraId, ownerId, cameraAppCode, isShared, isDemo, canUseRtcData, iceServersCache);
        }

        /**
         * Extras are ignored; the stored constructor arguments are used instead.
         */
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass, @NonNull CreationExtras extras) {
            return create(modelClass);
        }
    }

    /**
     * Fixed description of the demo alarm video: its resolution, duration, motion grid of 4 x 3
     * blocks with six timed block samples, and the time part and file name that tie demo alarms to
     * the shared demo video.
     */
    public static class DemoAlarmVideoData {
        private static final String resolution = "1280x720";
        private static final float duration = 10.64f;
        private static final int timeDiff = 0;

        private static final int blockCountX = 4;
        private static final int blockCountY = 3;

        private static final String tsTimePart = "075406";
        /**
         * Built from the resolution, giving "vid_alarm_a0_1_1280x720.ts"; used both as the storage
         * name in the demo folder and as the local base file name.
         */
        private static final String videoFileName = "vid_alarm_a0_1_" + resolution + ".ts";

        /**
         * Time offsets for the six block samples; each offset goes with the row of blockValues at
         * the same index.
         */
        private static final int[] blockTimeDiffs = {500, 1500, 2500, 4500, 6500, 7500};
        /**
         * Each row has twelve values, one per block of the 4 x 3 grid, in the order that
         * AlarmDataCodec.VideoBlockData expects.
         */
        private static final int[][] blockValues = {
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5000},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5000, 0},
                {0, 0, 0, 0, 0, 5000, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 5000, 5000, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 5000, 5000, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5000, 0}
        };

        private DemoAlarmVideoData() {}

        public static int[] getBlockTimeDiffs() {
            return blockTimeDiffs;
        }

        public static int[][] getBlockValues() {
            return blockValues;
        }
    }

    /**
     * Where a day's alarms are read from: the Firestore images collection, the RTDB images node or
     * the RTDB media node.
     */
    public static enum AlarmQuerySource {
        FIRESTORE,
        RTDB_IMAGES,
        RTDB_MEDIA
    }

    public static enum ChangeType {
        ADDED,
        MODIFIED,
        REMOVED
    }

    public static enum DaysQuerySource {
        FIRESTORE,
        RTDB
    }

    /**
     * Has one value only, so any non-null MediaDaySource equals RTDB_MEDIA.
     */
    public static enum MediaDaySource {
        RTDB_MEDIA
    }
}
