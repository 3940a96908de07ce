package cz.renrotix.securitycamera.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import unnamed.LayoutRes;
import unnamed.StringResources;

/**
 * Dialog preference that only holds max and progress; the dialog layout reads them and the text
 * value.
 */
public class SeekBarPreference extends DialogPreference {

    private int max = 2;
    private int progress = 1;
    String dialogTextValue = "1";

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(StringResources.ok);
        setNegativeButtonText(StringResources.cancel);
        setDialogIcon(null);
    }

    /**
     * Subclasses override this to change the shown text; the base shows progress as is.
     */
    public void setDialogProgress(int progress) {
        this.dialogTextValue = Integer.toString(progress);
    }

    @Override
    public int getDialogLayoutResource() {
        return LayoutRes.pref_dialog_seekbar;
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }

    public String getDialogTextValue() {
        return dialogTextValue;
    }

    /**
     * Sets the max progress that can be selected
     * @param max  the maximum value for the seekbar
     */
    public void setMax(int max)
    {
        this.max = max;
    }

    /**
     * Sets the default (or current) progress
     * @param progress The current progress to display
     */
    public void setProgress(int progress)
    {
        // Also updates the dialog text, so subclass formatting applies whenever progress changes.
        this.progress = progress;
        setDialogProgress(progress);
    }
}
