/*
 * A single listener type serves three preferences: index picks which static handler runs for the
 * given activity, and that handler's boolean result is returned.
 */
package unnamed;

import androidx.preference.Preference;

import cz.renrotix.securitycamera.monitor.CamPreferencesActivity;

public final class PreferenceClickListener implements Preference.OnPreferenceClickListener {
    public final int index;
    public final CamPreferencesActivity activity;

    public PreferenceClickListener(CamPreferencesActivity activity,int index)
    {
        this.index = index;
        this.activity=activity;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // Indexes 0 and 1 map to the two dispose handlers; every other value, negatives included,
        // falls through to onChangePinClick.
        switch (this.index) {
            case 1:
                return CameraPreferencesFragment.onDisposeSharingPreferenceClick(this.activity, preference);
            case 0:
                return CameraPreferencesFragment.onDisposePreferenceClick(this.activity, preference);
            default:
                return CameraSettingsFragment.onChangePinClick(this.activity,preference);
        }
    }
}
