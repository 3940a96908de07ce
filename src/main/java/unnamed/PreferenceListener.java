/*
 * Routes a preference click to one of three static handlers on CamPreferencesFragment, chosen by
 * the type given at construction, and returns that handler's result.
 */
package unnamed;

import androidx.preference.Preference;

public final class PreferenceListener implements Preference.OnPreferenceClickListener {
    public final int type;
    public final CamPreferencesFragment fragment;

    public PreferenceListener(CamPreferencesFragment fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        switch (this.type) {
            case 0:
                return CamPreferencesFragment.onLocationPreferenceClick(this.fragment, preference);
            case 1:
                return CamPreferencesFragment.onEventsDaysPreferenceClick(this.fragment, preference);
            // Any type other than 0 or 1, negative values included, goes to the about handler.
            default:
                return CamPreferencesFragment.onAboutPreferenceClick(this.fragment, preference);
        }
    }
}
