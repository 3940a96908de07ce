package unnamed;

import androidx.preference.PreferenceFragmentCompat;

/**
 * Base of the app's preference screens (camera settings and notification settings). The screens
 * inflate their own XML in onCreatePreferences and show their custom dialogs from
 * onDisplayPreferenceDialog.
 */
public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {
}
