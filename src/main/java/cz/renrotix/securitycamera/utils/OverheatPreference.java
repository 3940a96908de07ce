/*
 * Holds an overheat setting for a dialog preference, made of a show-temperature flag, a
 * temperature value, a send-charging-state-changes flag and a camera version code, and shows it
 * with the pref_dialog_overheat layout. setInitialValues fills the existing data object in place,
 * while setOverheatData replaces it with the given reference. getOverheatData returns that live
 * object, so changes made through it change the preference's own state.
 */
package cz.renrotix.securitycamera.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import unnamed.StringResources;
import unnamed.LayoutRes;

public class OverheatPreference extends DialogPreference {

    public static class OverheatData {
        public boolean showTemp;
        public int tempValue;
        public boolean sendChargingStateChanges;

        /**
         * Copies each field; since all three are primitives, the copy can be edited without
         * touching the source.
         */
        public OverheatData(OverheatData src) {
            this.showTemp = src.showTemp;
            this.tempValue = src.tempValue;
            this.sendChargingStateChanges = src.sendChargingStateChanges;
        }

        public OverheatData(){}
    }

    private OverheatData overheatData;
    private int cameraVersionCode;


    public OverheatPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(StringResources.ok);
        setNegativeButtonText(StringResources.cancel);
        setDialogTitle(StringResources.pref_cam_overheat_dialog_title);
        setDialogIcon(null);

        // Starts with false, 0 and false, so getOverheatData returns a usable object even before
        // setInitialValues is called.
        overheatData = new OverheatData();
    }

    @Override
    public int getDialogLayoutResource() {
        return LayoutRes.pref_dialog_overheat;
    }

    public void setInitialValues(boolean showTemp, int tempValue, boolean sendChargingStateChanges, int cameraVersionCode) {
        overheatData.showTemp = showTemp;
        overheatData.tempValue = tempValue;
        overheatData.sendChargingStateChanges = sendChargingStateChanges;
        this.cameraVersionCode = cameraVersionCode;
    }

    public OverheatData getOverheatData() {
        return overheatData;
    }

    public void setOverheatData(OverheatData data) {
        // Stores the reference as given; a null argument makes later getOverheatData calls return
        // null.
        overheatData = data;
    }

    public int getCameraVersionCode() {
        return cameraVersionCode;
    }

}
