/*
 * Declares a dialog preference with its title, OK and Cancel buttons and a live-feed dialog
 * layout. It holds only a string passed in through setData and returned by getData, with no
 * parsing or persistence.
 */
package cz.renrotix.securitycamera.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import unnamed.LayoutRes;
import unnamed.StringResources;

public class LiveFeedPreference extends DialogPreference {
    
    /**
     * Null until setData is called.
     */
    private String liveFeedState;
    
    public LiveFeedPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(StringResources.ok);
        setNegativeButtonText(StringResources.cancel);
        setDialogTitle(StringResources.pref_cam_live_feed);
        setDialogIcon(null);
    }
    
    @Override
    public int getDialogLayoutResource() {
        return LayoutRes.pref_dialog_live_feed;
    }
    
    public void setData(String liveFeedState) {
        this.liveFeedState = liveFeedState;
    }
    
    public String getData() {
        return this.liveFeedState;
    }
}
