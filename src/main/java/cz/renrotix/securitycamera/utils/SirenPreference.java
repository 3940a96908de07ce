/*
 * A dialog preference for a camera's siren setting that uses the pref_dialog_siren layout with OK
 * and Cancel buttons and no icon. Code that sets it up supplies the user, camera, camera version
 * code and current siren value through setInitialValues, and the value chosen in the dialog is
 * stored back with setSirenValue.
 */
package cz.renrotix.securitycamera.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import cz.renrotix.securitycamera.R;

/**
 * Dialog preference for the camera siren setting
 */
public class SirenPreference extends DialogPreference {

    private String userId;
    private String cameraId;
    private int cameraVersionCode;
    /**
     * Stays 0 until setInitialValues or setSirenValue runs.
     */
    private int sirenValue;

    public SirenPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setPositiveButtonText(R.string.ok);
        setNegativeButtonText(R.string.cancel);
        setDialogTitle(R.string.pref_cam_siren_dialog_title);
        setDialogIcon(null);
    }

    public String getUserId() {
        return userId;
    }

    public String getCameraId() {
        return cameraId;
    }

    public int getCameraVersionCode() {
        return cameraVersionCode;
    }

    public int getSirenValue() {
        return sirenValue;
    }

    /**
     * Call this before the dialog opens; until then the getters return null for the ids and 0 for
     * the numbers.
     */
    public void setInitialValues(String userId, String cameraId, int cameraVersionCode, int sirenValue) {
        this.userId = userId;
        this.cameraId = cameraId;
        this.cameraVersionCode = cameraVersionCode;
        this.sirenValue = sirenValue;
    }

    /**
     * Changes only the in-memory field; nothing in this class saves it to preferences.
     */
    public void setSirenValue(int sirenValue) {
        this.sirenValue = sirenValue;
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.pref_dialog_siren;
    }
}
