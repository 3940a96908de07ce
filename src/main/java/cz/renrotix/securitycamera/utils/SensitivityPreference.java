/*
 * A seek bar preference for motion sensitivity that shows the value one higher than the zero-based
 * seek position. It also sets the dialog message to a text for that level.
 */
package cz.renrotix.securitycamera.utils;

import android.content.Context;
import android.util.AttributeSet;

import unnamed.LiveFeedUtils;
import unnamed.StringResources;

public class SensitivityPreference extends SeekBarPreference {

    public SensitivityPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogTitle(StringResources.pref_cam_sensitivity);
    }

    @Override
    public void setDialogProgress(int progress) {
        // Seek position 0 shows as level 1; the text value and the message both use the shifted
        // number.
        progress++;
        this.dialogTextValue = Integer.toString(progress);
        this.setDialogMessage(LiveFeedUtils.motionSensitivyToText(getContext(), progress));
    }
}
