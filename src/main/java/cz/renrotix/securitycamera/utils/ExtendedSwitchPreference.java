/*
 * Shows a preference row with a switch in its widget area and keeps the checked state in switchOn.
 * Each bind pushes that state to the switch. A click reads the state back from the switch, then
 * passes it to the change listener.
 */
package cz.renrotix.securitycamera.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import unnamed.LayoutRes;
import unnamed.ViewIds;

public class ExtendedSwitchPreference extends Preference {
    
    /**
     * Held in memory only, since nothing here reads or writes stored preferences.
     */
    private boolean switchOn;
    /**
     * The switch from the latest bind, null until onBindViewHolder runs.
     */
    private SwitchCompat switchButton;
    
    public ExtendedSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(LayoutRes.pref_extended_switch);
    }
    
    public ExtendedSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr, 0);
        setWidgetLayoutResource(LayoutRes.pref_extended_switch);
    }
    
    static public void onSwitchClicked(ExtendedSwitchPreference preference, View view) {
        preference.handleSwitchClick(view);
    }
    
    private void handleSwitchClick(View view) {
        // By the time the click listener runs, the switch has already toggled itself, so its
        // current state is the new value.
        switchOn = ((SwitchCompat) view).isChecked();
        callChangeListener(switchOn);
    }
    
    public boolean isChecked() {
        return switchOn;
    }
    
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Rows can be rebound, so each bind looks the switch up again, syncs it from switchOn and
        // gives it a new click listener.
        switchButton = (SwitchCompat) holder.findViewById(ViewIds.switchButton);
        switchButton.setChecked(switchOn);
        switchButton.setOnClickListener(v -> onSwitchClicked(this, v));
    }
    
    public void setChecked(boolean checked) {
        switchOn = checked;
        // Before the first bind only the field changes, and the next bind applies it.
        if (switchButton != null) {
            switchButton.setChecked(checked);
        }
    }
}
