/*
 * Holds one camera's entry for a camera list: its fixed id, its latest settings snapshot, how the
 * camera is shared, and whether the data came from the server. setTurningCameraOn records when a
 * turn-on was requested, and setNewCameraData clears that mark once new data reports the camera
 * online. isSettingRunning decides whether a settings change is still in progress by comparing the
 * settings' setting-since time plus a configured timeout against the clock.
 */
package cz.renrotix.securitycamera.monitor;

import unnamed.AppConfig;
import unnamed.BaseCameraSettings;
import unnamed.CameraListItem;

public class CameraItem extends CameraListItem{

    private BaseCameraSettings cameraData;
    private final String cameraId;
    /**
     * Epoch milliseconds when a turn-on was requested; 0 means none is pending, and
     * isCameraTurningOn relies on that.
     */
    private long cameraTurningOnSince;
    private final SharedStatus sharedStatus;
    private final boolean dataFromServer;

    public CameraItem(CameraDataChange cameraDataChg, SharedStatus sharedStatus) {
        cameraId = cameraDataChg.cameraId();
        cameraData = cameraDataChg.cameraData();
        this.sharedStatus = sharedStatus;
        this.dataFromServer = cameraDataChg.dataFromServer();
        cameraTurningOnSince = 0;
    }

    public BaseCameraSettings getCameraData() {
        return cameraData;
    }

    public String getCameraId() {
        return cameraId;
    }

    public long getCameraTurningOnSince(){
        return cameraTurningOnSince;
    }

    public SharedStatus getSharedStatus() {
        return sharedStatus;
    }

    public boolean isCameraTurningOn(){
        return cameraTurningOnSince > 0;
    }

    public boolean isDataFromServer() {
        return dataFromServer;
    }

    public boolean isDemo() {return sharedStatus == SharedStatus.DEMO; }

    public boolean isOwn() {return sharedStatus == SharedStatus.OWN; }

    public boolean isSettingRunning(){
        // Example: setting-since 10,000 ms and a timeout of 30,000 ms give true until the clock
        // passes 40,000 ms.
        return cameraData.isSettingSince().getTime() + AppConfig.getInstance().MONITOR_TIMEOUT_SETTING() > System.currentTimeMillis();
    }

    public boolean isShared() {return sharedStatus == SharedStatus.SHARED; }

    public void setNewCameraData(BaseCameraSettings newCameraData){
        cameraData = newCameraData;
        // sign that camera turned on
        if (cameraData.isOnline()){
            cameraTurningOnSince = 0;
        }
    }

    public void setTurningCameraOn(){
        cameraTurningOnSince = System.currentTimeMillis();
    }

    public enum SharedStatus {
        OWN, SHARED, DEMO
    }

}
