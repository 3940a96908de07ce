/*
 * Maps a focus distance in millimetres to a 0..40 seekbar on a geometric scale for a dialog, with
 * -1 standing for autofocus. setInitialValues must run first, since it derives the scale from the
 * minimum focus distance. The dialog then reads the maximum, the progress and per-step labels.
 * dialogClosing stores the chosen value only if the change listener accepts it.
 */
package cz.renrotix.securitycamera.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import unnamed.CameraUtils;
import unnamed.LayoutRes;
import unnamed.StringResources;

public class FocusPreference extends DialogPreference {
    
    private static final int STEPS = 40;
    private static final float MIDDLE_METERS = 1;
    
    private int focusDistance;
    private float firstDistance;
    private float multiplier;
    
    public FocusPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(StringResources.ok);
        setNegativeButtonText(StringResources.cancel);
        setDialogTitle(StringResources.pref_cam_focus_dialog_title);
        setDialogIcon(null);
    }
    
    @Override
    public int getDialogLayoutResource() {
        return LayoutRes.pref_dialog_focus;
    }
    
    public void setInitialValues(int minDistanceMm, int currentDistanceMm) {
        focusDistance = currentDistanceMm;
        // Distances grow geometrically per step, the middle step maps to MIDDLE_METERS
        multiplier = (float) Math.pow(minDistanceMm/1000f / MIDDLE_METERS, 0.05f);
        // Since 0.05 x 20 = 1, progress 0 maps to minDistanceMm, 20 to 1 m and 39 to
        // firstDistance. With a 100 mm minimum, multiplier is about 0.891 and firstDistance about
        // 8.9 m.
        firstDistance = (float) (1d / Math.pow(multiplier, STEPS/2d - 1d));
    }
    
    public boolean isCheckBoxChecked() {
        return this.focusDistance == -1;
    }
    
    private int focusDistanceToSeekbarProgress(int focusDistance) {
        // Both -1 (autofocus) and 0 map to the last step.
        if (focusDistance <= 0) {
            return STEPS;
        } else {
            // This inverts the step formula. 1000 mm gives log index 19, plus 1, so 40 - 20 = 20.
            return STEPS - (int) Math.round(Math.log(focusDistance / 1000f / firstDistance) / Math.log(multiplier) + 1);
        }
    }
    
    private int seekbarProgressToFocusDistance(int progress) {
        // Only step 40 yields 0.
        if ((STEPS - progress) > 0) {
            return (int) Math.round(firstDistance * Math.pow(multiplier, STEPS - 1 - progress) * 1000);
        } else {
            return 0;
        }
    }
    
    public int getSeekBarMax() {
        return STEPS;
    }
    
    public int getSeekBarProgress() {
        return focusDistanceToSeekbarProgress(focusDistance);
    }
    
    public String getSeekbarText(int progress) {
        return CameraUtils.getFocusDistanceText(getContext(), seekbarProgressToFocusDistance(progress));
    }
    
    public void dialogClosing(boolean okButton, boolean autofocus, int progress) {
        if (okButton) {
            // Runs only for OK, and cancelling leaves focusDistance unchanged.
            final int value = autofocus ? -1 : seekbarProgressToFocusDistance(progress);
            if (callChangeListener(value)) {
                focusDistance = value;
            }
        }
    }
}
