/*
 * Builds a camera's settings screen with a power switch and a dispose or stop-sharing entry, both
 * set up from the activity-scoped CameraViewModel. onCreatePreferences reads two flags, whether
 * the camera is on and online and whether it is shared, and from them picks each entry's title,
 * summary, enabled state and click handler. Clicks go through public static wrappers to the
 * hosting CamPreferencesActivity, which is cast directly, so this fragment must be hosted by that
 * activity. Each lifecycle method returns early when the view model reports missing data, so no
 * preferences, app bar text, colour or background are applied then.
 */
package unnamed;

import cz.renrotix.securitycamera.R;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;

import com.google.android.material.color.MaterialColors;

import cz.renrotix.securitycamera.monitor.CamPreferencesActivity;

public class CameraPreferencesFragment extends BasePreferenceFragment
{
    private CameraViewModel viewModel;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // Scoping to the activity shares one view model instance with anything else that asks the
        // activity's provider for it; the field must be set here before onSaveInstanceState,
        // onStart and onViewCreated read it.
        viewModel = new ViewModelProvider(requireActivity()).get(CameraViewModel.class);
        // Returning before setPreferencesFromResource leaves the screen with no preferences at
        // all.
        if (viewModel.isMissingData()) {
            return;
        }

        setPreferencesFromResource(R.xml.cam_pref_onoff, rootKey);
        CamPreferencesActivity activity = (CamPreferencesActivity)requireActivity();
        // Read once: the click handler and enabled flags capture this value, so they do not follow
        // later state changes until the preferences are rebuilt.
        boolean onAndOnline = viewModel.getCameraData().isOnAndOnline();

        // turn-on-off switch
        Preference pref = findPreference("pref_cam_onoff");
        if (pref != null) {
            if (onAndOnline) {
                pref.setTitle(StringResources.pref_cam_on_title);
                pref.setSummary(StringResources.pref_cam_on_summ);
            } else {
                pref.setTitle(StringResources.pref_cam_off_title);
                pref.setSummary(StringResources.pref_cam_off_summ);
            }
            // The lambda uses onAndOnline as read above, so a click acts on the state shown; for
            // example, a camera that was on and online when built calls onSwitchOffClicked.
            pref.setOnPreferenceClickListener(preference -> onOnOffPreferenceClick(onAndOnline, activity, preference));
            // A shared camera cannot be switched on or off here; only its stop-sharing entry stays
            // active.
            pref.setEnabled(!viewModel.isShared());
        }

        // dispose / stop sharing switch
        pref = findPreference("pref_cam_dispose");
        if (pref != null) {
            // Shared is checked first: a shared camera's entry is enabled whatever its online
            // state, while an owned camera can be disposed only when it is not on and online.
            if (viewModel.isShared()) {
                // for shared camera show only 'Stop sharing' (dispose)
                pref.setEnabled(true);
                pref.setTitle(getString(StringResources.pref_cam_stop_sharing_title));
                pref.setSummary(getString(StringResources.pref_cam_stop_sharing_summ));
                pref.setOnPreferenceClickListener(preference -> onDisposeSharingPreferenceClick(activity, preference));
            } else {
                // for own camera show 'dispose' and disable it for online camera
                pref.setEnabled(!onAndOnline);
                pref.setTitle(getString(StringResources.pref_cam_dispose_title));
                pref.setSummary(getString(StringResources.pref_cam_dispose_summ));
                pref.setOnPreferenceClickListener(preference -> onDisposePreferenceClick(activity, preference));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Returns before writing anything when data is missing, so the bundle then has neither
        // key.
        if (viewModel.isMissingData()) {
            return;
        }
        outState.putBoolean("cz.renrotix.securitycamera.cameraOnAndOnline", viewModel.getCameraData().isOnAndOnline());
        outState.putBoolean("cz.renrotix.securitycamera.cameraIsShared", viewModel.isShared());
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Same guard as onCreatePreferences; without data the app bar keeps its current text and
        // colour.
        if (viewModel.isMissingData()) {
            return;
        }
        CamPreferencesActivity activity = (CamPreferencesActivity) requireActivity();
        activity.setTopAppBarText(StringResources.pref_cam_onoff_title);
        activity.setTopAppBarColor(ContextCompat.getColor(activity, ResourceIds3.colorAlert));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Without data no preferences were inflated, so the view is left with its default
        // background.
        if (viewModel.isMissingData()) {
            return;
        }
        // set background, as it is transparent by default
        view.setBackgroundColor(MaterialColors.getColor(requireContext(), android.R.attr.windowBackground, Color.WHITE));
    }

    /**
     * Returns true so the preference library treats the click as handled.
     */
    private static boolean onOnOffPreference(boolean onAndOnline, CamPreferencesActivity activity, Preference preference) {
        if (onAndOnline) {
            activity.onSwitchOffClicked();
        } else {
            activity.onSwitchOnClicked();
        }
        return true;
    }

    private static boolean onDisposeSharingPreference(CamPreferencesActivity activity, Preference preference) {
        activity.onDisposeSharingClicked();
        return true;
    }

    private static boolean onDisposePreference(CamPreferencesActivity activity, Preference preference) {
        activity.onDisposeClicked();
        return true;
    }

    /**
     * Public static wrappers around the private handlers; the lambdas in onCreatePreferences call
     * these.
     */
    public static boolean onOnOffPreferenceClick(boolean onAndOnline, CamPreferencesActivity activity, Preference preference) {
        return onOnOffPreference(onAndOnline, activity, preference);
    }

    public static boolean onDisposeSharingPreferenceClick(CamPreferencesActivity activity, Preference preference) {
        return onDisposeSharingPreference(activity, preference);
    }

    public static boolean onDisposePreferenceClick(CamPreferencesActivity activity, Preference preference) {
        return onDisposePreference(activity, preference);
    }

}
