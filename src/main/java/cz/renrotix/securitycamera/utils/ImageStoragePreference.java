/*
 * Dialog preference that keeps storage parameters as a LiveFeedUtils.BackupStorage object,
 * building it from a string in setData and turning it back into a string in getData.
 */
package cz.renrotix.securitycamera.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import cz.renrotix.securitycamera.R;
import unnamed.LiveFeedUtils;

public class ImageStoragePreference extends DialogPreference {

    private LiveFeedUtils.BackupStorage storageParams;

    public ImageStoragePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(R.string.ok);
        setNegativeButtonText(R.string.cancel);
        this.setDialogTitle(R.string.pref_cam_images_storage_title);
        setDialogIcon(null);
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.pref_dialog_image_storage;
    }

    /**
     * Requires setData or setInitialValues to have run first; otherwise storageParams is still
     * null.
     */
    public String getData() {
        return storageParams.toString();
    }

    public void setData(String data) {
        storageParams = new LiveFeedUtils.BackupStorage(data);
    }

    /**
     * Keeps a reference to the given object, so later changes to it show in getData.
     */
    public void setInitialValues(LiveFeedUtils.BackupStorage storageParams) {
        this.storageParams = storageParams;
    }
}
