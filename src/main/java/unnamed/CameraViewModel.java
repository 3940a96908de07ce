/*
 * Holds a camera screen's state, restored from the SavedStateHandle the lifecycle library passes
 * in. Identity, settings and the shared and demo flags are read once in the constructor and never
 * change. The torch-warning flag and the current fragment are written back through their setters,
 * so they survive process recreation. Camera number and count fall back to 0 and 1 when absent.
 * Smart-home data always starts as false, false, "" and "" and is never written to the handle.
 */
package unnamed;

import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

public class CameraViewModel  extends ViewModel {

    private final BaseCameraSettings cameraData;
    private final String cameraId;
    private final String userId;
    /**
     * Not final because setWasTorchWarning updates it and mirrors it into the handle.
     */
    private boolean wasTorchWarning;
    private final boolean isShared;
    private final boolean isDemo;

    private String currentFragment;
    private int originalCameraNo = 0;
    private int camerasCount = 1;
    private final SavedStateHandle savedStateHandle;

    private final SmartHomeData smartHomeData;

    /**
     * Mutable holder returned by reference from getSmartHomeData, so one caller's edits are seen
     * by every later caller but are not saved across recreation.
     */
    public static class SmartHomeData {
        public boolean gaPinSet;
        public boolean ipCredentsLoaded;
        public String ipUserName;
        public String ipUserPassword;
        public SmartHomeData(boolean gaPinSet, boolean ipCredentsLoaded, String ipUserName, String ipUserPassword) {
            this.gaPinSet = gaPinSet;
            this.ipCredentsLoaded = ipCredentsLoaded;
            this.ipUserName = ipUserName;
            this.ipUserPassword = ipUserPassword;
        }
    }

    public CameraViewModel(SavedStateHandle savedStateHandle) {
        this.savedStateHandle = savedStateHandle;
        userId = (String) savedStateHandle.get("cz.renrotix.securitycamera.userId");
        cameraId = (String) savedStateHandle.get("cz.renrotix.securitycamera.cameraId");
        cameraData = (BaseCameraSettings) savedStateHandle.get("cz.renrotix.securitycamera.cameraData");
        // Read as a boxed Boolean so a missing key becomes false instead of an unboxing
        // NullPointerException.
        Boolean wtw = (Boolean) savedStateHandle.get("torchWarning");
        wasTorchWarning = wtw != null ? wtw : false;
        // Boolean.TRUE.equals yields false for a missing key or a non-Boolean value.
        isShared = Boolean.TRUE.equals(savedStateHandle.get("cz.renrotix.securitycamera.cameraIsShared"));
        isDemo = Boolean.TRUE.equals(savedStateHandle.get("cameraIsDemo"));
        currentFragment = (String) savedStateHandle.get("currentFragment");
        // The field defaults are overwritten only when the key is present, because unboxing null
        // would throw.
        Integer orig = (Integer) savedStateHandle.get("cameraNo");
        if (orig != null) originalCameraNo = orig;
        Integer cnt = (Integer) savedStateHandle.get("camerasCount");
        if (cnt != null) camerasCount = cnt;

        this.smartHomeData = new SmartHomeData(
                false,
                false,
                "",
                ""
        );
    }

    public String getUserId() {
        return userId;
    }

    public String getCameraId() {
        return cameraId;
    }

    public BaseCameraSettings getCameraData() {
        return cameraData;
    }

    public boolean wasTorchWarning() {
        return wasTorchWarning;
    }

    public void setWasTorchWarning(boolean wasTorchWarning) {
        this.wasTorchWarning = wasTorchWarning;
        savedStateHandle.set("torchWarning", wasTorchWarning);
    }

    public boolean isShared() {
        return isShared;
    }

    public boolean isDemo() { return isDemo; }

    /**
     * True when any of the three required values was absent from the handle, so callers can stop
     * before using a null id or null settings.
     */
    public boolean isMissingData() {
        return (userId == null || cameraId == null || cameraData == null);
    }

    public String getCurrentFragment() {
        return currentFragment;
    }

    public void setCurrentFragment(String fragment) {
        this.currentFragment = fragment;
        savedStateHandle.set("currentFragment", fragment);
    }

    public int getOriginalCameraNo() {
        return originalCameraNo;
    }

    public int getCamerasCount() {
        return camerasCount;
    }

    public SmartHomeData getSmartHomeData() {
        return smartHomeData;
    }
}
