/*
 * Runs on the sender's handler to perform one Firestore write. Under the owner's lock it takes and
 * clears the pending bits and extra fields. It then builds an update from settings, full status,
 * the isSetting marker and the extra fields, and updates the document. On success it notifies
 * monitors, records what was sent and asks for a repeat. On failure it re-queues the snapshot for
 * a delayed retry.
 */
package unnamed;

import cz.renrotix.securitycamera.common.NetWheel;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class SendTask implements Runnable {
    private final FirestoreCameraSender owner;


    public SendTask(FirestoreCameraSender firestoreCameraSender) {
        owner = firestoreCameraSender;
    }

    /**
     * total and additionalDataSend are this run's snapshot, so only actions requested in the write
     * that succeeded follow. If the handler thread has ended, it stops without clearing running.
     */
    void processSuccess(int total, HashMap<String, Object> additionalDataSend, Void aVoid) {
        Log2.rootTree.d("Firestored config/status data, total=%d", total);

        if (!owner.isHandlerAlive()) {
            return;
        }
        //send information to monitors that we are up
        if ((total & FirestoreCameraSender.FIRESTORE_SEND_CAMERA_UP) == FirestoreCameraSender.FIRESTORE_SEND_CAMERA_UP) {
            Log2.rootTree.d("Sending cameraUp to function jsonForMonitors");
            JSONObject json = new JSONObject();
            CameraUtils.jsonPut(json, "objType", "cameraUp");
            CameraUtils.jsonPut(json, "cameraId", owner.cameraId);
            NetWheel.getInstance(owner.context).sendToCallable("jsonForMonitorsC", json);
        }

        if ((total & FirestoreCameraSender.FIRESTORE_LOCATION) == FirestoreCameraSender.FIRESTORE_LOCATION) {
            Log2.rootTree.d("Sending locationChanged to jsonForMonitors");
            // Expects an Integer accuracy and Double coordinates. A missing accuracy gives -1,
            // which sends the event without lat and lon and leaves the stored location unchanged.
            // A missing coordinate falls back to 0.
            Object accObj = additionalDataSend.get("status.geoAcc");
            int acc = (accObj == null ? -1 : (int)accObj);
            JSONObject json = CameraUtils.jsonOf("objType", "locationChanged");
            CameraUtils.jsonPut(json, "cameraId", owner.cameraId);
            CameraUtils.jsonPut(json, "excludeShared", Boolean.TRUE);
            CameraUtils.jsonPut(json, "acc", acc);
            if (acc != -1) {
                Object latObj = additionalDataSend.get("status.geoLat");
                double lat = (latObj == null ? 0 : (double) latObj);
                Object lonObj = additionalDataSend.get("status.geoLon");
                double lon = (lonObj == null ? 0 : (double) lonObj);
                CameraUtils.jsonPut(json, "lat", lat);
                CameraUtils.jsonPut(json, "lon", lon);

                //put the sent location to status
                owner.camStates.setLocationStored(lat, lon, acc);
            }
            NetWheel.getInstance(owner.context).sendToCallable("jsonForMonitorsC", json);
        }

        if ((total & FirestoreCameraSender.FIRESTORE_HOT_IMAGE) == FirestoreCameraSender.FIRESTORE_HOT_IMAGE) {
            owner.camStates.setHotImageSent(true);
            Log2.rootTree.d("Hot image data stored, thread %s", Thread.currentThread().getId());
        }
        // Clears running and, after 1 s, posts again if requests came in during the write.
        owner.requestRepeat();
    }
        void processFailure(int total, HashMap<String, Object> additionalDataSend, Exception e) {
            Log2.rootTree.e("Error firestoring config/status: %s", e.getMessage());
            if (!owner.isHandlerAlive()) {
                return;
            }
            Log2.rootTree.d("Write of new config/status and will repeat in 30s");
            // Restores the snapshot's bits and fields so the same data is sent again after the
            // failure interval.
            owner.requestErrorRetry(total, additionalDataSend);
            owner.checkExistenceByException(e);
        }
    @Override
    public void run() {
        // Returns before taking a snapshot, so pending bits and fields remain for the retry.
        if (owner.camStates == null) {
            Log2.rootTree.e("Cannot firestore data, camConfig not loaded or camStates null");
            owner.requestErrorRetry();
            return;
        }
        int total;
        int errorId = 0;
        HashMap<String, Object> additionalDataSend;
        // The snapshot is taken and running set together, so requests that arrive later go to the
        // next run.
        synchronized(owner.lock) { // disallow new values to be added to args until we process them (OR mechanism)
            owner.running = true;
            total = owner.args;
            owner.args = 0;
            additionalDataSend = new HashMap<>(owner.additionalData);
            owner.additionalData.clear();
        }

        // prepare data model
        HashMap<String, Object> data = new HashMap<>();

        // config
        if ((total & FirestoreCameraSender.FIRESTORE_CONFIG) == FirestoreCameraSender.FIRESTORE_CONFIG) {
            if (owner.camConfig != null && owner.camConfig.isCameraVectorsLoaded()) {
                data.put("settings", owner.camConfig.getCameraSettings());
            } else {
                // errorId can only become 1, which equals FIRESTORE_CONFIG, so re-adding it later
                // asks again for the settings.
                errorId++;
                Log2.rootTree.e("Error firestoring config: %s", owner.camConfig == null ? "camConfig is null" : "camera settings is not loaded yet");
            }
        }

        // status
        if ((total & FirestoreCameraSender.FIRESTORE_STATUS) == FirestoreCameraSender.FIRESTORE_STATUS) {
            data.putAll(owner.camStates.getFullStatusMap(owner.context, owner.camConfig));
            if (owner.camStates.getCurrentCameraSession() != CameraSessionController.CameraSessionType.WEBRTC &&
                    owner.camStates.getCurrentCameraSession() != CameraSessionController.CameraSessionType.HLS &&
                    owner.camStates.getCurrentCameraSession() != CameraSessionController.CameraSessionType.RTSP)
                //clear inRtc unless a WebRTC, HLS or RTSP session is active
                data.put("status.inRtc",null);
        }

        // isSettingDone flag
        if (((total & FirestoreCameraSender.FIRESTORE_SETTINGS_DONE) == FirestoreCameraSender.FIRESTORE_SETTINGS_DONE) || ((total & FirestoreCameraSender.FIRESTORE_CONFIG) == FirestoreCameraSender.FIRESTORE_CONFIG && errorId == 0)) {
            data.put("status.isSetting", new Date(0));
        }
        //additional data is put last, so it overrides the other data
        data.putAll(additionalDataSend);

        // Nothing is written. Without an error, the flow repeats after 1 s. With an error, the
        // config bit is restored after the failure interval.
        if (data.isEmpty()) {
            // no data to send
            Log2.rootTree.e("Asked to firestore config/status, but data is empty, error: %d", errorId);
            if (errorId == 0) {
                owner.requestRepeat();
            } else {
                owner.requestErrorRetry(errorId, null);
            }
            return;
        }

        // The other data is written now, and the config bit stays pending for the next run, which
        // starts once the result handler clears running.
        if (errorId > 0) {
            synchronized (owner.lock) {
                owner.args |= errorId;
            }
        }

        Log2.rootTree.d("Firestoring config/status data, total=%d", total);
        // send data to firestore
        owner.firestore.collection("cameras").document(owner.cameraId).update(data)
                .addOnSuccessListener(aVoid -> processSuccess(total, additionalDataSend, aVoid))
                .addOnFailureListener(e -> processFailure(total, additionalDataSend, e));
    }

}
