package cz.renrotix.securitycamera.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import unnamed.CameraUtils;
import unnamed.LayoutRes;
import unnamed.StringResources;

/**
 * Preference, representing zoom level of the camera.
 */
public class ZoomPreference extends DialogPreference {
    private int zoomIndex;
    private float zoomX;
    private float zoomY;
    private int[] zoomRatiosArr;
    private String cameraId;
    private boolean freeZoom;

    public ZoomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogTitle(StringResources.pref_cam_zoom);
        // Starts in index mode until setZoomXY switches it to free zoom.
        this.freeZoom = false;
    }

    public int[] getZoomRatios() {
        return zoomRatiosArr;
    }

    public String getCameraId() {
        return cameraId;
    }

    @Override
    public int getDialogLayoutResource() {
        return LayoutRes.pref_dialog_zoom;
    }

    public int getZoomIndex() { return zoomIndex; }

    public float getZoomX() { return zoomX; }

    public float getZoomY() { return zoomY; }

    public boolean isFreeZoom() {
        return freeZoom;
    }

    /**
     * Set values of the preference
     * @param zoomRatios which are supported by current camera
     * @param zoomIndex index of the selected zoom ratio
     * @param cameraId the current camera id
     */
    public void setZoomValues(int[] zoomRatios, int zoomIndex, String cameraId) {
        // The array is stored as given, not copied, and getZoomRatios hands out that same
        // reference.
        zoomRatiosArr = zoomRatios;
        this.zoomIndex = zoomIndex;
        this.cameraId = cameraId;
    }

    /**
     * This is a convenience overload
     * @param zoomRatios zoom ratios as a string list
     * @param zoomIndex index of the selected zoom ratio
     * @param cameraId the current camera id
     */
    public void setZoomValues(String zoomRatios, int zoomIndex, String cameraId) {
        // Parses the string into the ratio array, then delegates to the array overload.
        setZoomValues(CameraUtils.parseStringListToArrayInt(zoomRatios), zoomIndex, cameraId);
    }

    /**
     * Copies index and position only; zoomValue is dropped, and the ratio array, camera id and
     * free-zoom flag keep their current values.
     */
    public void setZoomValues(ZoomValues values) {
        this.zoomIndex = values.zoomIndex;
        this.zoomX = values.zoomX;
        this.zoomY = values.zoomY;
    }

    public void setZoomXY(float x, float y) {
        zoomX = x;
        zoomY = y;
        // Marks zoom as set by position rather than by a ratio index; nothing in this class clears
        // the flag again.
        freeZoom = true;
    }

    /** Holds zoom value, index and position. */
    public static class ZoomValues {
        public int zoomValue;
        public int zoomIndex;
        public float zoomX;
        public float zoomY;

        public ZoomValues(int value, int index, float x, float y) {
            zoomValue = value;
            zoomIndex = index;
            zoomX = x;
            zoomY = y;
        }
    }
}
