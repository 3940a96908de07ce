/*
 * Makes a ListPreference's selection dialog openable and closable from code outside the preference
 * screen. The constructors only forward to the matching superclass constructors.
 */
package cz.renrotix.securitycamera.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class ShowableListPreference extends ListPreference {
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ShowableListPreference(final Context context, final AttributeSet attrs,
                                  final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ShowableListPreference(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ShowableListPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowableListPreference(final Context context) {
        super(context);
    }

    /**
     * Dismisses only when a dialog exists; getDialog returns null before the dialog is first
     * shown, so an early call does nothing.
     */
    public void hideDialog() {
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    /**
     * Exposes the inherited protected showDialog, passing no saved state so the dialog opens fresh
     * instead of restoring earlier state.
     */
    public void showDialog() {
        showDialog(null);
    }
}
