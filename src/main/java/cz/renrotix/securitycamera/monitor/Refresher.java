package cz.renrotix.securitycamera.monitor;

import com.google.android.gms.tasks.Task;

import cz.renrotix.securitycamera.common.NetWheel;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.DeviceInfo;
import unnamed.CameraListItem;
import unnamed.CameraUtils;
import unnamed.IceServerDecoder;
import unnamed.Log2;

/**
 * Periodic task that asks the cloud for fresh camera snapshots and marks cameras offline when
 * their heartbeat is older than every recent ask.
 */
public class Refresher implements Runnable {

    final MonitorActivity monitorActivity;

    public Refresher(MonitorActivity monitorActivity) {
        this.monitorActivity = monitorActivity;
    }

    @Override
    public void run() {
        // Any pending run is removed first so that each pass leaves exactly one scheduled run.
        MonitorActivity.getHandler(monitorActivity).removeCallbacks(MonitorActivity.getPeriodicCameraUpdate(monitorActivity));

        // Send request if this activity is running on foreground
        if (MonitorActivity.isActivityRunning(monitorActivity)) {
            int hotImagePeriod = AppConfig.getInstance().HOT_IMAGE_PERIOD();

            if (!MonitorActivity.getItems(monitorActivity).isEmpty()) {
                MonitorActivity.setCameraUpdateCounter(monitorActivity, MonitorActivity.getCameraUpdateCounter(monitorActivity) + 1);

                // The counter only grows here, so with a base period P polls 1–10 use P, 11–20 use
                // 2P, and after that 4P.
                if (MonitorActivity.getCameraUpdateCounter(monitorActivity) > 20) {
                    // After 20 updates slow down refresh rate 4 times
                    hotImagePeriod = hotImagePeriod * 4;
                } else if (MonitorActivity.getCameraUpdateCounter(monitorActivity) > 10) {
                    // After 10 updates slow down refresh rate 2 times
                    hotImagePeriod = hotImagePeriod * 2;
                }

                Log2.rootTree.d("Asking for new hot images, monitorId %s", MonitorActivity.getNotifier(monitorActivity).getMonitorId());

                // Check, what type of camera we have in our list (real or demo)
                final boolean[] boxCheckedResult = MonitorActivity.getMonitorBoxTypes(monitorActivity); // real; demo

                // Send event to cloud function - we need hot image for all the boxes
                if (boxCheckedResult[0]) {
                    JSONObject jsonObject = new JSONObject();
                    CameraUtils.jsonPut(jsonObject, "monitorId", MonitorActivity.getNotifier(monitorActivity).getMonitorId());

                    // The ICE servers are requested again when the cache is missing or would lapse
                    // within the next period, so it stays valid until the next response.
                    if (MonitorActivity.getIceServersCache(monitorActivity) == null || !MonitorActivity.getIceServersCache(monitorActivity).isCacheValidAfter(hotImagePeriod)) {
                        // There is no iceServers record or it will expire before next attempt - we reload it
                        CameraUtils.jsonPut(jsonObject, "getIceServers", CameraUtils.getLocaleCountry(monitorActivity.getApplicationContext()));
                    }

                    Task<JSONObject> netWheelSendHotImage = NetWheel.getInstance(monitorActivity)
                            .sendToCallable("sendHotImageC", jsonObject);

                    // The listener is bound to the activity, so results that arrive after it stops
                    // are dropped.
                    netWheelSendHotImage.addOnSuccessListener(monitorActivity, result -> storeIceServers(result));
                }

                if (boxCheckedResult[1]) {
                    // We have in the list DemoCameraItem
                    // And we will display it now
                    MonitorActivity.getViewModel(monitorActivity).sendDemoCameraHotImage();
                }
            }

            // The next run is scheduled even when the list is empty or the activity has no items,
            // but only while it is in the foreground.
            MonitorActivity.getHandler(monitorActivity).postDelayed(MonitorActivity.getPeriodicCameraUpdate(monitorActivity), hotImagePeriod);
            MonitorActivity.setLastHotImageAsk(monitorActivity, System.currentTimeMillis());
            MonitorActivity.getAdapter(monitorActivity).notifyItemRangeChanged(0, MonitorActivity.getItems(monitorActivity).size(), "updateImageDescription");

            // Check, if hot camera photos are updated for all boxes
            long oldestHotImageAsk = MonitorActivity.getHotImageAsksHistory(monitorActivity).getOldestTime();
            String userId = MonitorActivity.getNotifier(monitorActivity).getUserId();
            if (userId != null) {
                for (int i = 0; i < MonitorActivity.getItems(monitorActivity).size(); i++) {
                    CameraListItem cameraListItem = MonitorActivity.getItems(monitorActivity).get(i);
                    if (!(cameraListItem instanceof CameraItem)) {
                        continue;
                    }

                    CameraItem cameraItem = (CameraItem) cameraListItem;
                    if (cameraItem.isDemo()) {
                        continue;
                    }
                    String cameraId = cameraItem.getCameraId();
                    if (cameraId == null || !cameraItem.getCameraData().isOnline()) {
                        continue;
                    }

                    int appCodeVersion = cameraItem.getCameraData().getAppCodeVersion();
                    // Cameras below app code 47 are not checked this way.
                    if (appCodeVersion < 47) {
                        Log2.rootTree.d("Skipping new offline check of camera " + cameraId + " due to low appCode: " + appCodeVersion + " (must be 47+)");
                        continue;
                    }

                    long heartBeatMs = cameraItem.getCameraData().getHeartBeatMs();
                    // A zero heartbeat means none is known, so the camera is never marked offline
                    // from it.
                    if (heartBeatMs == 0) {
                        continue;
                    }

                    if (!cameraItem.isDemo()) {
                        // The heartbeat is shifted by the time delta from DeviceInfo so it can be
                        // compared with local ask times.
                        long currentTimeMs = heartBeatMs + (DeviceInfo.getTimeDeltaSecs() * 1000);
                        Log2.rootTree.d("Offline check %1$s, heartbeat (%2$s) age %3$d seconds (max %4$d)", cameraId, (cameraItem.isDataFromServer() ? "server" : "local"), (MonitorActivity.getLastHotImageAsk(monitorActivity) - currentTimeMs) / 1000, (MonitorActivity.getLastHotImageAsk(monitorActivity) - oldestHotImageAsk) / 1000);
                        // Offline only if even the oldest recorded ask came after the last
                        // heartbeat, meaning the camera ignored all of them.
                        if (currentTimeMs < oldestHotImageAsk) {
                            Log2.rootTree.d("Setting camera %s offline", cameraId);
                            // All HotImageAsks are older than last heartbeat signal
                            // This means camera is offline, set online status to false
                            if (cameraItem.isShared()) {
                                MonitorActivity.doSetSharedCameraOfflineStatus(monitorActivity, cameraItem);
                            } else if (cameraItem.isOwn()) {
                                MonitorActivity.doSetOwnCameraOfflineStatus(monitorActivity, userId, cameraItem);
                            }
                        }
                    }
                }
            }
        }
    }

    public static void handleIceServers(Refresher refresher, JSONObject jsonObject) {
        refresher.storeIceServers(jsonObject);
    }

    private void storeIceServers(JSONObject jsonObject) {
        if (MonitorActivity.getNotifier(monitorActivity).getUserId() == null) {
            // We seem to be logged out
            return;
        }
        if (MonitorActivity.getHotImageAsksHistory(monitorActivity) == null) {
            // invalid state
            return;
        }

        // A successful response records an ask time; that history is what the offline check
        // compares against.
        MonitorActivity.getHotImageAsksHistory(monitorActivity).addAskTime(System.currentTimeMillis());

        JSONArray jsonArray = jsonObject.optJSONArray("iceServers");
        if (jsonArray != null) {
            // hot image response with included iceServers
            MonitorActivity.setIceServersCache(monitorActivity, new IceServerDecoder(jsonArray));
        }
    }
}
