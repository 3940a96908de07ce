/*
 * Dialog preference that shows the pref_dialog_torch layout with OK and Cancel buttons and carries
 * a torch state string, which is set and read by the code driving the dialog.
 */
package cz.renrotix.securitycamera.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import unnamed.StringResources;
import unnamed.LayoutRes;

public class TorchPreference extends DialogPreference{

    private String torchState;

    public TorchPreference(Context context, AttributeSet attrs){
        super(context, attrs);
        setPositiveButtonText(StringResources.ok);
        setNegativeButtonText(StringResources.cancel);
        setDialogTitle(StringResources.pref_cam_torch_dialog);
        // Null leaves the dialog without an icon.
        setDialogIcon(null);
    }

    public void setData(String data){
        this.torchState = data;
    }

    @Override
    public int getDialogLayoutResource() {
        return LayoutRes.pref_dialog_torch;
    }

    public String getData() {
        return torchState;
    }
}
