/*
 * Builds the camera storage screen in code from the activity's CameraViewModel. It has a checked,
 * disabled switch for the phone, switches for cloud and Google Drive, and a Drive no-delete
 * switch. No switch persists anything itself. Each change rebuilds a BackupStorage from the camera
 * data's current storage string, flips one flag, writes the result back into the settings map, and
 * redraws every switch from that result. When the view model has no camera data,
 * onCreatePreferences returns before building anything, and onViewCreated and onStart return early
 * on the same check.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.color.MaterialColors;

import cz.renrotix.securitycamera.monitor.CamPreferencesActivity;

/**
 * Storage screen of a camera: where the camera keeps the media of its alerts. The camera always
 * keeps them on its own phone; copies go to the app's cloud storage and/or to the user's Google
 * Drive. The choice is written into the settings map of the view model's camera data
 * under "ishr" (LiveFeedUtils.BackupStorage), which goes back to the camera with the
 * other settings.
 */
public class StorageFragment extends BasePreferenceFragment {

    private CameraViewModel viewModel;
    private SwitchPreferenceCompat cloudPref;
    private SwitchPreferenceCompat gdrivePref;
    private SwitchPreferenceCompat noDeletePref;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Scoped to the activity, so edits land in the camera data held for the whole activity
        // rather than in a per-fragment copy.
        viewModel = new ViewModelProvider(requireActivity()).get(CameraViewModel.class);
        // Without data no preference screen is set and the switch fields stay null.
        if (viewModel.isMissingData()) return;

        Context context = getPreferenceManager().getContext();
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
        setPreferenceScreen(screen);
        BaseCameraSettings camData = viewModel.getCameraData();

        PreferenceCategory cameraCategory = new PreferenceCategory(context);
        cameraCategory.setTitle(StringResources.pref_cam_storage_camera_category);
        screen.addPreference(cameraCategory);
        SwitchPreferenceCompat cameraPref = new SwitchPreferenceCompat(context);
        cameraPref.setKey("pref_cam_storage_camera");
        // Each switch is non-persistent because its state lives in the camera settings, not in
        // this app's shared preferences.
        cameraPref.setPersistent(false);
        cameraPref.setTitle(StringResources.pref_cam_storage_camera_title);
        cameraPref.setSummary(StringResources.pref_cam_storage_camera_summ);
        // Checked and disabled: the copy on the camera's own phone cannot be turned off here.
        cameraPref.setChecked(true);
        cameraPref.setEnabled(false);
        cameraCategory.addPreference(cameraPref);

        PreferenceCategory cloudCategory = new PreferenceCategory(context);
        cloudCategory.setTitle(StringResources.pref_cam_storage_cloud_category);
        screen.addPreference(cloudCategory);
        cloudPref = new SwitchPreferenceCompat(context);
        cloudPref.setKey("pref_cam_storage_cloud");
        cloudPref.setPersistent(false);
        cloudPref.setTitle(StringResources.pref_cam_storage_cloud_title);
        cloudPref.setSummary(StringResources.pref_cam_storage_cloud_except_country);
        cloudCategory.addPreference(cloudPref);

        PreferenceCategory gdriveCategory = new PreferenceCategory(context);
        gdriveCategory.setTitle(StringResources.pref_cam_storage_gdrive_category);
        screen.addPreference(gdriveCategory);
        gdrivePref = new SwitchPreferenceCompat(context);
        gdrivePref.setKey("pref_cam_storage_gdrive");
        gdrivePref.setPersistent(false);
        gdrivePref.setTitle(StringResources.pref_cam_storage_gdrive_title);
        gdriveCategory.addPreference(gdrivePref);
        noDeletePref = new SwitchPreferenceCompat(context);
        noDeletePref.setKey("pref_cam_storage_gdrive_no_delete");
        noDeletePref.setPersistent(false);
        noDeletePref.setTitle(StringResources.pref_cam_storage_gdrive_no_delete);
        noDeletePref.setSummary(StringResources.pref_cam_storage_gdrive_no_delete_summ);
        gdriveCategory.addPreference(noDeletePref);

        // The initial state comes from the stored storage string; this also enables the no-delete
        // switch only when Drive is on.
        showStorage(new LiveFeedUtils.BackupStorage(camData.getAlarmStorageStr()));

        // Each listener returns false, so the switch does not flip itself. showStorage, called
        // from setStorage, sets every switch from the saved value instead, keeping the screen and
        // the settings map in step.
        cloudPref.setOnPreferenceChangeListener((preference, newValue) -> {
            LiveFeedUtils.BackupStorage storage = getStorage();
            storage.setCloud((Boolean) newValue);
            setStorage(storage);
            return false;
        });
        gdrivePref.setOnPreferenceChangeListener((preference, newValue) -> {
            LiveFeedUtils.BackupStorage storage = getStorage();
            storage.setGDrive((Boolean) newValue);
            setStorage(storage);
            if ((Boolean) newValue) {
                // the camera will upload into the user's Drive: the user is told what it means
                ((CamPreferencesActivity) requireActivity()).showGDriveDataWarning();
            }
            return false;
        });
        noDeletePref.setOnPreferenceChangeListener((preference, newValue) -> {
            LiveFeedUtils.BackupStorage storage = getStorage();
            storage.setGDriveDontDelete((Boolean) newValue);
            setStorage(storage);
            return false;
        });
        // Cloud and Drive can be changed only when the camera is on and online and isShared() is
        // false. noDeletePref is not touched here, so its enabled state follows only the Drive
        // flag.
        boolean editable = camData.isOnAndOnline() && !viewModel.isShared();
        cloudPref.setEnabled(editable);
        gdrivePref.setEnabled(editable);
    }

    private LiveFeedUtils.BackupStorage getStorage() {
        // Read fresh from the camera data on each change, so consecutive changes build on each
        // other instead of on the state at screen creation.
        return new LiveFeedUtils.BackupStorage(viewModel.getCameraData().getAlarmStorageStr());
    }

    /** The choice goes into the settings map under "ishr", the key the camera reads. */
    private void setStorage(LiveFeedUtils.BackupStorage storage) {
        viewModel.getCameraData().getSettings().put("ishr", storage.toString());
        showStorage(storage);
    }

    private void showStorage(LiveFeedUtils.BackupStorage storage) {
        cloudPref.setChecked(storage.isCloud());
        gdrivePref.setChecked(storage.isGDrive());
        noDeletePref.setChecked(storage.isGDriveDontDelete());
        // The no-delete option only matters with Drive on, so it is disabled otherwise while its
        // checked value is still shown.
        noDeletePref.setEnabled(storage.isGDrive());
    }

    /**
     * Back from the Google Drive permission flow (request code 50): the shown state is read again
     * from the camera data.
     */
    public void onGDrivePermissionResult() {
        // Returns when onCreatePreferences has not run or built nothing, since the switches would
        // then be null.
        if (viewModel == null || viewModel.isMissingData() || gdrivePref == null) return;
        showStorage(getStorage());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (viewModel.isMissingData()) return;
        // Paints the theme's window background, or white when the attribute cannot be resolved, so
        // the preference list is not transparent.
        view.setBackgroundColor(MaterialColors.getColor(requireContext(), android.R.attr.windowBackground, Color.WHITE));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sets the activity's top bar title each time this screen starts, not just when it is
        // first created.
        if (viewModel.isMissingData()) return;
        ((CamPreferencesActivity) requireActivity()).setTopAppBarDefault(StringResources.pref_cam_storage_appbar);
    }
}
