/*
 * Keeps the monitor screen's camera list current and runs a local demo camera. Two Firestore
 * queries, cameras owned by the signed-in user and cameras shared with them, feed
 * camerasLiveSnapshot through MediatorLiveData, and each snapshot becomes a CamerasState of
 * per-camera changes tagged OWN or SHARED. The demo camera is published in the same stream as a
 * one-item DEMO state, and an empty DEMO state tells observers it is gone. Creating it first
 * downloads any missing demo media from Firebase Storage, with progress reported through a
 * separate LiveData. Demo changes apply either at once or after a delay through a Handler.
 */
package cz.renrotix.securitycamera.monitor;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;

import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.SCException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.BaseCameraSettings;
import unnamed.CameraListItem;
import unnamed.CameraUtils;
import unnamed.ChangeListener;
import unnamed.DemoCameraSettings;
import unnamed.ErrorReporter;
import unnamed.FirestoreQueryLiveData;
import unnamed.Log2;

public class MonitorViewModel extends AndroidViewModel {

    /**
     * CHANGED marks every demo emission and any camera whose document was added or modified in the
     * snapshot that produced it; OTHER covers the rest.
     */
    public enum ChangeStatus {
        CHANGED,
        OTHER
    }

    private final Context appContext;
    private final MediatorLiveData<Object> camerasLiveSnapshot = new MediatorLiveData<>(); // merges own and shared camera listeners
    /**
     * While a batch runs, holds the number of finished downloads, starting at 0; it is set to -1
     * when the download is interrupted.
     */
    private MediatorLiveData<Object> demoCameraMediaDownload; // progress of demo media download, null when no download is running

    private FirestoreQueryLiveData liveDataOwn = null;
    private FirestoreQueryLiveData liveDataShared = null;

    /**
     * Size of the current download batch; the completion handler finishes the batch when its
     * counter reaches this value.
     */
    private int totalMissingDemoCameraMediaFiles;

    /**
     * Null when no demo camera exists. removeDemoCamera and disposeDemoCamera use it without a
     * null check, so they need an existing demo camera.
     */
    private DemoCameraSettings cameraDemoData;

    private List<CameraListItem> appData;

    /**
     * Created in the constructor only when a user id is found; delayed demo changes are posted on
     * it.
     */
    private Handler handler;

    /**
     * Passes true as the last argument, in the place where setSnapshotData passes !pendingWrites.
     */
    private void afterAllDemoMediaDownloaded() throws SCException {
        // demo camera data must be present, either right after creation or after all missing media files were downloaded
        if (cameraDemoData != null) {
            CameraDataChange cameraDataChange = new CameraDataChange("camDemo1", cameraDemoData, ChangeStatus.CHANGED, true);
            camerasLiveSnapshot.setValue(new CamerasState(Collections.singletonList(cameraDataChange), CameraItem.SharedStatus.DEMO));
        } else {
            ErrorReporter.report("Demo camera is not initialized");
        }
    }

    /**
     * Static forwarders that give code outside the class access to the private snapshot, download
     * and delayed-change handlers.
     */
    public static void invokeDemoCameraDataDelayed(MonitorViewModel viewModel, HashMap<String, Object> changedSettings, HashMap<String, Object> changedStatus) {
        viewModel.applyDelayedDemoCameraData(changedSettings, changedStatus);
    }

    public static void invokeOwnSnapshot(MonitorViewModel viewModel, QuerySnapshot qSnap) {
        viewModel.onOwnSnapshot(qSnap);
    }

    /**
     * Every change sets isSetting in the status map to a zero Timestamp, creating the map when
     * null was passed, so a caller's map is modified in place. The change is then applied to
     * DemoCameraSettings and the new state is emitted.
     */
    private void changeDemoCameraData(HashMap<String, Object> changedSettings, HashMap<String, Object> changedStatus) { // changedSettings, changedStatus can be null
        if (cameraDemoData == null) {
            return;
        }
        // change isSetting flag
        if (changedStatus == null) {
            changedStatus = new HashMap<>();
        }
        changedStatus.put("isSetting", new Timestamp(0L, 0));
        cameraDemoData.changeSettingsAndStatus(appContext, changedSettings, changedStatus);
        // inform the app that demo camera data has changed
        CameraDataChange cameraDataChange = new CameraDataChange("camDemo1", cameraDemoData, ChangeStatus.CHANGED, true);
        camerasLiveSnapshot.setValue(new CamerasState(Collections.singletonList(cameraDataChange), CameraItem.SharedStatus.DEMO));
    }

    /**
     * Emits twice: once right away after startChanges, and again when the handler runs the change
     * after delay milliseconds. If the demo camera is removed in between, changeDemoCameraData
     * returns without emitting.
     */
    private void changeDemoCameraDataDelayed(HashMap<String, Object> changedSettings, HashMap<String, Object> changedStatus, int delay) { // changedSettings, changedStatus can be null
        if (cameraDemoData == null) {
            return;
        }
        cameraDemoData.startChanges();
        // inform the app that demo camera has started changing
        CameraDataChange cameraDataChange = new CameraDataChange("camDemo1", cameraDemoData, ChangeStatus.CHANGED, true);
        camerasLiveSnapshot.setValue(new CamerasState(Collections.singletonList(cameraDataChange), CameraItem.SharedStatus.DEMO));
        // apply the changes after the delay
        handler.postDelayed(() -> applyDelayedDemoCameraData(changedSettings, changedStatus), delay);
    }

    public static void invokeMediaDownloadResult(MonitorViewModel viewModel, File file, AtomicInteger mediaDownloadCount, Task task) {
        viewModel.onDemoMediaDownloadFinished(file, mediaDownloadCount, task);
    }

    public static void invokeSharedSnapshot(MonitorViewModel viewModel, QuerySnapshot qSnap) {
        viewModel.onSharedSnapshot(qSnap);
    }

    public List<CameraListItem> getAppData() {
        return appData;
    }

    public LiveData<Object> getCamerasLiveData() {
        return camerasLiveSnapshot;
    }

    /**
     * Null unless a download batch is running, so observers should fetch it after createDemoCamera
     * returns a positive count.
     */
    public LiveData<Object> getDemoCameraMediaDownload() {
        return demoCameraMediaDownload;
    }

    public int getTotalMissingDemoCameraMediaFiles() {
        return totalMissingDemoCameraMediaFiles;
    }

    /**
     * Needs a running download, because the field is used before it is cleared. Observers see -1,
     * and since the field is then null, later completions stop counting and this batch never
     * publishes the demo camera.
     */
    public void interruptDemoCameraMediaDownload() {
        Log2.rootTree.d("+++ Interrupting demo camera media download");
        demoCameraMediaDownload.setValue(-1);
        demoCameraMediaDownload = null; // pending download callbacks check this for null
    }

    private void applyDelayedDemoCameraData(HashMap<String, Object> changedSettings, HashMap<String, Object> changedStatus) {
        changeDemoCameraData(changedSettings, changedStatus);
    }

    /**
     * Firestore queries are not detached here; only detachListeners does that.
     */
    @Override
    public void onCleared() {
        Log2.rootTree.d("+++ onCleared");
        if (cameraDemoData != null) {
            // keep demo camera settings in a local file so they can be restored later
            cameraDemoData.saveToFile(appContext);
        }
    }

    public void detachListeners() {
        Log2.rootTree.d("Detaching listeners");
        if (liveDataOwn != null) {
            liveDataOwn.detachQuery();
        }
        if (liveDataShared != null) {
            liveDataShared.detachQuery();
        }
    }

    /**
     * Returns the number of downloads it started. It returns 0 when nothing is missing, in which
     * case the demo camera is published at once, and 0 when no demo camera exists. With five
     * required files of which two exist, three downloads start, progress goes 0, 1, 2, 3, and the
     * third completion publishes the camera.
     */
    private int getMissingDemoMediaFiles() throws IOException, SCException {
        if (cameraDemoData != null) {
            File demoMediaDir = CameraUtils.getDemoMediaDir(appContext);
            List<String> demoCameraFiles = cameraDemoData.getRequiredMediaFileNames();
            List<File> missingMediaFiles = new ArrayList<>(); // list of missing media files that we need to download
            for (String demoCameraFile : demoCameraFiles) {
                File mediaFile = new File(demoMediaDir, demoCameraFile);
                if (!mediaFile.exists()) {
                    missingMediaFiles.add(mediaFile);
                }
            }

            if (missingMediaFiles.isEmpty()) { // if there are no media files to fetch, we can restore demo camera instance immediately
                afterAllDemoMediaDownloaded();
            } else { // otherwise demo camera gets restored when all media files are fetched from storage
                // One counter shared by every completion listener in this batch.
                AtomicInteger mediaDownloadCount = new AtomicInteger(0);
                FirebaseStorage storage = FirebaseStorage.getInstance();
                demoCameraMediaDownload = new MediatorLiveData<>(0);
                totalMissingDemoCameraMediaFiles = missingMediaFiles.size();
                CameraUtils.createDir(demoMediaDir.getPath()); // the downloads need the folder
                // start fetching missing media files
                for (final File file : missingMediaFiles) {
                    // Each file is fetched by its own name from the 000000demo folder of the
                    // default Storage bucket straight into its local path.
                    storage.getReference().child("000000demo").child(file.getName()).getFile(file)
                            .addOnCompleteListener(task -> onDemoMediaDownloadFinished(file, mediaDownloadCount, task));
                }
                return totalMissingDemoCameraMediaFiles;
            }
        } else {
            ErrorReporter.report("Demo camera is not initialized");
        }
        return 0;
    }

    /**
     * Task completion listeners added without an executor run on the main thread, which setValue
     * requires.
     */
    private void onDemoMediaDownloadFinished(File file, final AtomicInteger mediaDownloadCount, final Task task) {
        if (!task.isSuccessful()) {
            Log2.rootTree.e("Error downloading demo media %1$s file: %2$s", file.getName(), CameraUtils.getErrorMessage(task));
        }
        // failed downloads are counted too, otherwise the download would never finish
        if (demoCameraMediaDownload != null) {
            // when downloading the demo camera media files was not canceled...
            int mediaFilesDownloaded = mediaDownloadCount.incrementAndGet();
            demoCameraMediaDownload.setValue(mediaFilesDownloaded);
            // Each completion adds exactly one to the counter, so this equality is met only once
            // per batch.
            if (mediaFilesDownloaded == totalMissingDemoCameraMediaFiles) {
                // all missing media files were downloaded...
                demoCameraMediaDownload = null;
                try {
                    afterAllDemoMediaDownloaded();
                } catch (SCException ex) {
                    Log2.rootTree.e("Cannot add demo camera after all demo media downloaded: %s", ex.getMessage());
                }
            }
        }
    }

    private void onOwnSnapshot(QuerySnapshot qSnap) {
        if (qSnap == null) {
            return;
        }
        setSnapshotData(qSnap, CameraItem.SharedStatus.OWN);
    }

    private void onSharedSnapshot(QuerySnapshot qSnap) {
        if (qSnap == null) {
            return;
        }
        setSnapshotData(qSnap, CameraItem.SharedStatus.SHARED);
    }

    /**
     * Rebuilds one query's whole camera list from every document in the snapshot, not just the
     * changed ones. For each document, the first document change with the same id decides its
     * status: a REMOVED change, or no change at all, leaves it OTHER.
     */
    private void setSnapshotData(QuerySnapshot qSnap, CameraItem.SharedStatus sharedStatus) {
        Log2.rootTree.d("+++ snapshot listener %s: changes=%d, documents:%d", sharedStatus.name(), qSnap.getDocumentChanges().size(), qSnap.size());
        List<CameraDataChange> cameraDataChangesList = new ArrayList<>();
        for (DocumentSnapshot qd : qSnap.getDocuments()) {
            BaseCameraSettings cameraData = qd.toObject(BaseCameraSettings.class);
            boolean pendingWrites = qd.getMetadata().hasPendingWrites();
            String cameraId = qd.getId();
            // the camera counts as changed if an ADDED or MODIFIED change exists for it in this snapshot
            ChangeStatus sChanged = ChangeStatus.OTHER;
            for (DocumentChange dc : qSnap.getDocumentChanges()) {
                if (dc.getDocument().getId().equals(cameraId)) {
                    if (dc.getType() == DocumentChange.Type.MODIFIED || dc.getType() == DocumentChange.Type.ADDED) {
                        sChanged = ChangeStatus.CHANGED;
                    }
                    break;
                }
            }
            // add or modify camera
            cameraDataChangesList.add(new CameraDataChange(cameraId, cameraData, sChanged, !pendingWrites));
        }
        // if there are any real cameras, the demo camera is removed
        if (!qSnap.isEmpty() && (cameraDemoData != null)) {
            cameraDemoData.saveToFile(appContext); // save data of demo camera to local file so its settings can be restored later
            cameraDemoData = null;
            // The empty DEMO state is emitted before this snapshot's state, so observers drop the
            // demo camera first.
            camerasLiveSnapshot.setValue(new CamerasState(new ArrayList<>(), CameraItem.SharedStatus.DEMO));
        }
        camerasLiveSnapshot.setValue(new CamerasState(cameraDataChangesList, sharedStatus));
    }

    public MonitorViewModel(@NonNull Application application) {
        super(application);
        appContext = getApplication().getApplicationContext();

        // if null, we are not signed in and there is nothing to listen to
        String userID = AppSettings.getInstance(appContext).getUserId();
        // Returning here also leaves handler and both query LiveData fields null.
        if (userID == null) {
            Log2.rootTree.e("Cannot listen to monitor data, userId is null");
            return;
        }
        handler = new Handler();
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        Log2.rootTree.d("+++ creating listener own");
        // Both queries read the cameras collection: own cameras match on userId, and shared ones
        // have true under this user's id in the sharings map.
        Query firebaseFirestoreQuery = firestore.collection("cameras").whereEqualTo("userId", userID);
        liveDataOwn = new FirestoreQueryLiveData(firebaseFirestoreQuery, "monitors_own");
        Log2.rootTree.d("+++ creating listener share");
        firebaseFirestoreQuery = firestore.collection("cameras").whereEqualTo(FieldPath.of("sharings", userID), true);
        liveDataShared = new FirestoreQueryLiveData(firebaseFirestoreQuery, "monitors_shared");
        // The mediator observes these sources only while it has an active observer of its own.
        camerasLiveSnapshot.addSource(liveDataOwn, new ChangeListener(this, 0));
        camerasLiveSnapshot.addSource(liveDataShared, new ChangeListener(this, 1));

        totalMissingDemoCameraMediaFiles = 0; // initially there are no missing media files
    }

    /**
     * Replaces any existing demo camera with a new one for the current user. Returns -1 when there
     * is no user or the file check fails; otherwise returns the number of downloads started, where
     * 0 means the demo camera is already published.
     */
    public int createDemoCamera() {
        String userID = AppSettings.getInstance(appContext).getUserId();
        if (userID != null) {
            cameraDemoData = new DemoCameraSettings(appContext, userID);
        } else {
            return -1;
        }
        try {
            return getMissingDemoMediaFiles();
        } catch (IOException | SCException  ex) {
            Log2.rootTree.e("Cannot get missing demo media files: %s", ex.getMessage());
        }
        return -1;
    }

    /**
     * This and disposeDemoCamera both emit an empty DEMO state first. This one saves the settings
     * so they can be restored later, while disposeDemoCamera deletes the stored data instead.
     */
    public void removeDemoCamera() {
        camerasLiveSnapshot.setValue(new CamerasState(new ArrayList<>(), CameraItem.SharedStatus.DEMO));
        cameraDemoData.saveToFile(appContext);
        cameraDemoData = null;
    }

    public void disposeDemoCamera() {
        camerasLiveSnapshot.setValue(new CamerasState(new ArrayList<>(), CameraItem.SharedStatus.DEMO));
        cameraDemoData.deleteStoredData(appContext);
        cameraDemoData = null;
    }

    /**
     * Applies at once, unlike the on and off switches, which wait on the handler.
     */
    public void sendDemoCameraHotImage() {
        HashMap<String, Object> changedStatus = new HashMap<>();
        changedStatus.put("hotImage", CameraUtils.getUniqueTimeStamp());
        changeDemoCameraData(null, changedStatus);
    }

    public void setAppData(List<CameraListItem> appData) {
        this.appData = appData;
    }

    /**
     * Off takes effect after 2000 ms and on after 4000 ms; in both cases observers get the
     * startChanges state right away.
     */
    public void setDemoCameraOff() {
        HashMap<String, Object> changedStatus = new HashMap<>();
        changedStatus.put("inRtc", null);
        changedStatus.put("geoAcc", -1);
        changedStatus.put("on", false);
        changeDemoCameraDataDelayed(null, changedStatus, 2000);
    }

    public void setDemoCameraOn() {
        HashMap<String, Object> changedStatus = new HashMap<>();
        changedStatus.put("inRtc", null);
        changedStatus.put("geoAcc", 15);
        changedStatus.put("on", true);
        changeDemoCameraDataDelayed(null, changedStatus, 4000);
    }

    /**
     * Settings changes pass no status, so the only status entry added is isSetting; the delayed
     * path uses the same 2000 ms as setDemoCameraOff.
     */
    public void setDemoCameraSettings(HashMap<String, Object> changedSettings, boolean delayed) {
        if (delayed) {
            changeDemoCameraDataDelayed(changedSettings, null, 2000);
        } else {
            changeDemoCameraData(changedSettings, null);
        }
    }
}
