/*
 * Shows a preference row with a switch widget and a colour dialog, keeping two values: whether the
 * switch is on and the chosen colour. Tapping the switch stores its new state and reports it
 * through the standard preference change listener. The dialog's result comes back through
 * dialogClosing, which asks the separate colour listener before turning the switch on and storing
 * the colour.
 */
package cz.renrotix.securitycamera.utils;

import unnamed.LayoutRes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.DialogPreference;

import unnamed.PreferenceChangeListener;
import unnamed.StringResources;
import unnamed.ViewIds;
import androidx.preference.PreferenceViewHolder;

public class ColorPickerExtendedPreference extends DialogPreference {
    private SwitchCompat switchButton;
    /**
     * This field, not the widget, holds the switch state; the widget only mirrors it and does not
     * exist until onBindViewHolder runs.
     */
    private boolean switchOn;
    private PreferenceChangeListener onColorChangedListener;

    private int color;

    public ColorPickerExtendedPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(LayoutRes.pref_extended_switch);
        setPositiveButtonText(StringResources.ok);
        setNegativeButtonText(StringResources.cancel);
        setDialogTitle(StringResources.pref_cam_write_timestamp_dialog_title);
        setDialogIcon(null);
    }

    public static void forwardSwitchClick(ColorPickerExtendedPreference btn, View v) {
        btn.onSwitchClicked(v);
    }

    private void onSwitchClicked(View v) {
        // switchOn is updated before the change listener runs and stays as it is, whatever the
        // listener returns.
        switchOn = ((SwitchCompat)v).isChecked();
        callChangeListener(switchOn);
    }

    public boolean callOnColorChangedListener(int color) {
        // With no colour listener set, every colour is accepted.
        return onColorChangedListener == null || onColorChangedListener.onPreferenceChange(this, color);
    }

    public void dialogClosing(boolean positive, int color) {
        // Cancelling, or a colour the listener rejects, leaves both the switch and the stored
        // colour unchanged.
        if (positive) {
            if(callOnColorChangedListener(color)) {
                setChecked(true);
                this.color = color;
            }
        }
    }

    public int getColor() {
        return color;
    }

    @Override
    public int getDialogLayoutResource() {
        return LayoutRes.pref_dialog_color;
    }

    public boolean isChecked() {
        return switchOn;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Rows can be rebound, so the widget reference is replaced and set from switchOn on each
        // bind.
        switchButton = (SwitchCompat) holder.findViewById(ViewIds.switchButton);
        switchButton.setChecked(switchOn);
        switchButton.setOnClickListener(v -> forwardSwitchClick(ColorPickerExtendedPreference.this, v));
    }

    public void setChecked(boolean checked) {
        switchOn = checked;
        // Before the first bind only the field changes; onBindViewHolder applies it to the widget
        // later.
        if (switchButton != null) {
            switchButton.setChecked(checked);
        }
    }

    public void setColor(int param) {
        color = param;
    }

    public void setOnColorChangedListener(PreferenceChangeListener onColorChangedListener) {
        this.onColorChangedListener = onColorChangedListener;
    }
}
