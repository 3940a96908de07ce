package unnamed;

import androidx.preference.Preference;

/**
 * Callback that receives a {@link Preference} together with its proposed new value.
 */
public interface PreferenceChangeListener {
    /**
     * @param preference The changed Preference
     * @param newValue The new value of the Preference
     * @return Whether the change should be applied
     */
    boolean onPreferenceChange(Preference preference, Object newValue);
}
