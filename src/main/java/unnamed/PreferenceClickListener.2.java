package unnamed;

import androidx.preference.Preference;

/**
 * Called with the clicked Preference; the boolean goes back to the caller.
 */
public interface PreferenceClickListener {

    boolean onPreferenceClick(Preference preference);
}
