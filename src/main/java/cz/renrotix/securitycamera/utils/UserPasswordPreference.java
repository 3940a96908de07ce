/*
 * Dialog preference that shows the pref_dialog_user_password layout with OK and Cancel buttons; it
 * only holds a user name and password pair, which other code stores through setValues and reads
 * back through the getters.
 */
package cz.renrotix.securitycamera.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import unnamed.StringResources;
import unnamed.LayoutRes;

public class UserPasswordPreference extends DialogPreference{

    private String userName;
    private String password;

    public UserPasswordPreference(Context context, AttributeSet attrs){
        super(context, attrs);
        setPositiveButtonText(StringResources.ok);
        setNegativeButtonText(StringResources.cancel);
        setDialogTitle(StringResources.pref_cam_ip_dialog_title);
        // Null leaves the dialog without an icon.
        setDialogIcon(null);
    }

    @Override
    public int getDialogLayoutResource() {
        return LayoutRes.pref_dialog_user_password;
    }

    public void setValues(String userName, String password){
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
