/*
 * A preference row whose switch turns a siren off or back on and whose dialog picks the siren
 * level. sirenValue is the current level, with 0 meaning off. lastSirenValue is the level a
 * switch-on brings back; it is read from the per-camera "sirenPreset" shared preference when still
 * unknown and written there when the dialog is confirmed. Switch clicks and confirmed dialogs both
 * report the new level through callChangeListener. cameraId from setInitialValues names the
 * preferences file, so that call should come before binding.
 */
package cz.renrotix.securitycamera.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceViewHolder;

import unnamed.CameraUtils;
import unnamed.LayoutRes;
import unnamed.StringResources;
import unnamed.ViewIds;

public class SirenExtendedPreference extends DialogPreference {

    /**
     * Level used when no preset has been stored.
     */
    public static final int DEFAULT_SIREN_VALUE = 5;
    private int sirenValue;
    /**
     * 0 means not yet known, which makes onBindViewHolder load it from preferences.
     */
    private int lastSirenValue;
    private SwitchCompat switchButton;
    private String userId, cameraId;
    private int cameraVersionCode;
    private String customSirenName;
    private boolean customSirenChanged;

    public SirenExtendedPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(LayoutRes.pref_extended_switch);
        setPositiveButtonText(StringResources.ok);
        setNegativeButtonText(StringResources.cancel);
        setDialogTitle(StringResources.pref_cam_siren_dialog_title);
        setDialogIcon(null);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The switch comes from the pref_extended_switch widget layout. Until the row is bound,
        // setChecked does nothing because this reference is still null.
        switchButton = (SwitchCompat) holder.findViewById(ViewIds.switchButton);
        switchButton.setChecked(sirenValue > 0);
        switchButton.setOnClickListener(v -> onSwitchClick(v));

        // get last value
        if (lastSirenValue == 0) {
            // When the initial level was 0 (siren off), the stored preset stands in, so switching
            // on brings back a nonzero level.
            SharedPreferences camStatePrefs = getContext().getSharedPreferences(CameraUtils.getCamStatePrefsName(cameraId), Context.MODE_PRIVATE);
            lastSirenValue = camStatePrefs.getInt("sirenPreset", DEFAULT_SIREN_VALUE);
        }
    }

    @Override
    public int getDialogLayoutResource() {
        return LayoutRes.pref_dialog_siren;
    }

    public int getSirenValue() {
        return sirenValue;
    }

    public void setSirenValue(int sirenValue) {
        this.sirenValue = sirenValue;
    }

    public void setChecked(boolean checked) {
        if (switchButton != null) {
            switchButton.setChecked(checked);
        }
    }

    public void setInitialValues(String userId, String cameraId, int cameraVersionCode, int sirenValue, String customSirenName) {
        this.userId = userId;
        this.cameraId = cameraId;
        this.cameraVersionCode = cameraVersionCode;
        this.sirenValue = sirenValue;
        this.customSirenName = customSirenName;
        // A nonzero initial level also becomes the level to bring back; 0 leaves it to be loaded
        // at bind time.
        this.lastSirenValue = sirenValue;
    }

    public String getCustomSirenName() {
        return customSirenName;
    }

    public void setCustomSirenName(String customSirenName) {
        this.customSirenName = customSirenName;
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

    public boolean isCustomSirenChanged() {
        return customSirenChanged;
    }

    public void setCustomSirenChanged(boolean customSirenChanged) {
        this.customSirenChanged = customSirenChanged;
    }

    private void onSwitchClick(View v) {
        // The switch has already toggled when this runs: on brings back the last level and off
        // sets 0. The listener's return value is ignored, so the field changes either way.
        if (switchButton.isChecked()) {
            sirenValue = lastSirenValue;
        } else {
            sirenValue = 0;
        }
        callChangeListener(Integer.valueOf(sirenValue));
    }

    /**
     * Only a confirmed dialog has any effect. The chosen level becomes both the current and the
     * remembered level, is saved asynchronously with apply, and turns the switch on.
     */
    public void dialogClosing(boolean positiveResult, int value) {
        if (positiveResult) {
            sirenValue = value;
            lastSirenValue = sirenValue;
            // store settings to shared preferences
            SharedPreferences camStatePrefs = getContext().getSharedPreferences(CameraUtils.getCamStatePrefsName(cameraId), Context.MODE_PRIVATE);
            camStatePrefs.edit().putInt("sirenPreset", sirenValue).apply();
            // set state
            setChecked(true);
            // call listener
            callChangeListener(Integer.valueOf(sirenValue));
        }
    }
}
