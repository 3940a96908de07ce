/*
 * Turns the torch of the configured camera on when the object is constructed and off in release();
 * with no camera manager or no camera id it only logs.
 */
package unnamed;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

/**
 * Camera session that only keeps the torch of the current camera lit (no capture runs); it
 * holds the camera until release().
 */
public class TorchSession {
    private final CameraManager manager;
    private final String cameraId;

    public TorchSession(Context context, CameraSettingsManager camConfig) {
        manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraSettingsManager.CameraVector vector = camConfig.getCameraVector();
        cameraId = vector == null ? null : vector.id;
        setTorch(true);
    }

    private void setTorch(boolean on) {
        if (manager == null || cameraId == null) {
            Log2.rootTree.e("Cannot switch torch, no camera");
            return;
        }
        // Access and argument errors from setTorchMode are logged and swallowed, so the
        // constructor and release() do not pass them on.
        try {
            manager.setTorchMode(cameraId, on);
            Log2.rootTree.d("Torch of camera %s switched %s", cameraId, on ? "on" : "off");
        } catch (CameraAccessException | IllegalArgumentException e) {
            Log2.rootTree.e(e, "Cannot switch torch: %s", e.getMessage());
        }
    }

    public void release() {
        setTorch(false);
    }
}
