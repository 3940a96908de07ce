/*
 * Hosts a camera's settings screens as fragments stacked in one container, and routes every back
 * action and dialog result to the right screen. The main preference list is placed with replace.
 * Each sub-screen is added on top of it and later removed. The tag of the visible screen is kept
 * in the view model, so back handling and recreation know where the user is. Dialogs answer
 * through the listener interfaces with integer request codes, and the activity forwards each
 * answer to the fragment it finds by tag. The activity ends by returning the camera id plus either
 * the camera data or an on/off, dispose or share-removal result string.
 */
package cz.renrotix.securitycamera.monitor;

import unnamed.LayoutRes;
import unnamed.ResourceIds3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;

import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.firestore.FirebaseFirestore;

import cz.renrotix.securitycamera.MainActivity;
import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.NetWheel;
import cz.renrotix.securitycamera.common.SCException;
import cz.renrotix.securitycamera.utils.LocationPermissionActivity;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import unnamed.Log2;
import androidx.activity.OnBackPressedCallback;
import androidx.preference.PreferenceFragmentCompat;
import unnamed.BlockCountFragment;
import unnamed.CameraEventReceiver;
import unnamed.CameraIpAddrFragment;
import unnamed.CameraPreferencesFragment;
import unnamed.CameraUtils;
import unnamed.CameraViewModel;
import unnamed.CamPreferencesFragment;
import unnamed.CheckBoxDialogFragment;
import unnamed.CheckBoxDialogListener;
import unnamed.ConfirmDialogFragment;
import androidx.core.content.ContextCompat;
import unnamed.DrawableIds;
import unnamed.InfoDialog;
import unnamed.CameraInfoFragment;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import unnamed.LocalizedActivity;
import unnamed.NumberPickerDialogFragment;
import unnamed.NumberPickerListener;
import unnamed.OkCancelDialogListener;
import unnamed.PinDialogFragment;
import unnamed.PinResultListener;
import unnamed.SchedulerDaysFragment;
import unnamed.SchedulerFragment;
import unnamed.SettingsPreferenceFragment;
import unnamed.SharingFragment;
import unnamed.CameraSettingsFragment;
import unnamed.StorageFragment;
import unnamed.StringResources;
import com.google.android.material.color.MaterialColors;
import androidx.activity.EdgeToEdge;
import unnamed.TimePickDialogFragment;
import unnamed.TimeSetListener;
import unnamed.ViewIds;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

/**
 * The activity implements every dialog listener itself, so each dialog shown here calls back into
 * it with the request code given when the dialog was created. The checkbox dialogs use 10, 11 and
 * 29, the confirm dialogs 12, 18 and 27, the PIN dialog 62, the number pickers 71 and 72, and the
 * time picker 24 or 25.
 */
public class CamPreferencesActivity extends LocalizedActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback, CheckBoxDialogListener, NumberPickerListener, PinResultListener, OkCancelDialogListener, TimeSetListener {

    /** on-off result string for power off */
    final static String ON_OFF_RESULT_OFF = "OFF";
    /** on-off result string for power on */
    final static String ON_OFF_RESULT_ON = "ON";
    /** on-off result string for disposal */
    final static String ON_OFF_RESULT_DISPOSED = "DISPOSED";
    /** on-off result string for deleting self from shares */
    final static String ON_OFF_RESULT_SELF_SHARE_DELETED = "DELETED_SELF_SHARE";

    /** key of the original camera number */
    final static String ORIGINAL_CAMERA_NO = "originalCameraNo";

    /** Key of the current fragment */
    private final static String CURRENT_FRAGMENT = "currentFragment";

    /** Key of the torch warning */
    private final static String TORCH_WARNING = "torchWarning";

    /** link to viewModel */
    private CameraViewModel viewModel;

    /** CamPreferencesActivity's appbar */
    private MaterialToolbar topAppBar;

    /** receiver of toast information */
    private CameraEventReceiver toastInformator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is enabled before super.onCreate so the window is laid out behind the
        // system bars from the start; the insets listener below then adds the padding back where
        // it is needed.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_cam_preferences);

        // ViewModelProvider scoped to this activity hands back the same instance across
        // configuration changes, so the current-screen tag and the camera data survive rotation.
        viewModel = new ViewModelProvider(this).get(CameraViewModel.class);
        if (viewModel.isMissingData()) {
            // no internal data to show, can not work properly
            Log2.logThrowable(new SCException("CamPrefViewModel was initiated without data"));
            // NEW_TASK with CLEAR_TASK drops this task and starts the main screen alone. The
            // return leaves topAppBar and toastInformator null, which is why later methods check
            // them before use.
            Intent i = new Intent(this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(i);
            this.finish();
            return;
        }

        topAppBar = findViewById(ViewIds.cam_prefs_appbar);
        View fragmentContainer = findViewById(ViewIds.cam_prefs_fragment);

        // The listener is attached to the toolbar, but it pads both the toolbar and the fragment
        // container, captured here, from one set of insets.
        ViewCompat.setOnApplyWindowInsetsListener(topAppBar, (v, insets) -> applyWindowInsets(fragmentContainer, v, insets));

        setSupportActionBar(topAppBar);
        topAppBar.setNavigationOnClickListener(v -> handleNavigationClick(v));

        // The main list is opened only when no screen tag is stored yet. After recreation the
        // retained view model still has the tag and the fragment manager restores the fragments
        // itself, so nothing is added a second time.
        if (viewModel.getCurrentFragment() == null) {
            openCamPreferencesFragment();
        }

        // receiver of toast information
        toastInformator = new CameraEventReceiver(this);

        // The callback is registered with this activity as lifecycle owner, so system back and
        // gesture back both reach backPressed, the same routing the toolbar icon uses.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backPressed();
            }
        });

        Log2.rootTree.d("Created for camera %s", viewModel.getCameraId());
    }


    /**
     * Splits the combined system-bar and cutout insets between two views. The toolbar takes left,
     * top and right, and the container takes left, right and bottom, so the bar sits below the
     * status bar and the content clears the navigation bar. Example: insets 0, 63, 0, 48 give the
     * toolbar top padding 63 and the container bottom padding 48.
     */
    private WindowInsetsCompat applyWindowInsets(View fragmentContainer, View v, WindowInsetsCompat insets) {
        // system bars and display cutout
        Insets b = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        topAppBar.setPadding(b.left, b.top, b.right, 0);
        fragmentContainer.setPadding(b.left, 0, b.right, b.bottom);
        // clear this descendants insets
        return WindowInsetsCompat.CONSUMED;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log2.rootTree.d("Destroyed");
    }


    @Override
    public void onStart() {
        super.onStart();
        Log2.rootTree.d("Started");
    }


    /**
     * The toast receiver is registered in onResume and unregistered here, so it is active only
     * while this screen is in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (toastInformator != null) {
            toastInformator.unregisterReceiver();
        }

        Log2.rootTree.d("Paused");
    }


    @Override
    public void onResume() {
        super.onResume();
        if (toastInformator != null) {
            toastInformator.registerReceiver();
        }

        Log2.rootTree.d("Resumed");
    }


    @Override
    public void onStop() {
        super.onStop();
        Log2.rootTree.d("Stoped");
    }


    /**
     * The toolbar navigation icon, whether back arrow or selection cross, goes through the same
     * routing as the system back button.
     */
    private void handleNavigationClick(View v) {
        backPressed();
    }


    /**
     * Chooses what back means from the current-screen tag. Simple sub-screens are closed here. The
     * blocks and scheduler screens get their own onBackPressed so they can decide, and the sharing
     * screen first clears a selection. Example: with tag FragmentCameraPrefsIpAddr the IP screen
     * is removed and the tag becomes FragmentCameraPrefsSmartHome. A second back closes the
     * smart-home screen and a third finishes the activity.
     */
    private void backPressed() {
        if ("FragmentCameraPrefsAdvanced".equals(viewModel.getCurrentFragment())) {
            closeCamPrefAdvancedFragment();
            return;
        }
        if ("FragmentCameraPrefsOnOff".equals(viewModel.getCurrentFragment())) {
            closeCamPrefsOnOffFragment();
            return;
        }
        if ("FragmentCameraPrefsSmartHome".equals(viewModel.getCurrentFragment())) {
            closeCamPrefsSmartHomeFragment();
            return;
        }
        if ("FragmentCameraPrefsIpAddr".equals(viewModel.getCurrentFragment())) {
            closeCamPrefsIpAddrFragment();
            return;
        }
        // If the tagged fragment is not found, the check falls through to the remaining tests and,
        // when none match, to setResultAndFinish. So with a stale tag, back finishes the activity.
        if ("FragmentCameraPrefsBlocks".equals(viewModel.getCurrentFragment())) {
            BlockCountFragment fg = getCamPrefsBlocksFragment();
            if (fg != null) {
                fg.onBackPressed();
                return;
            }
        }
        if ("FragmentCameraPrefsStorage".equals(viewModel.getCurrentFragment())) {
            closeCamPrefsStorageFragment();
            return;
        }
        if ("FragmentCameraPrefsInfo".equals(viewModel.getCurrentFragment())) {
            closeCamPrefInfoFragment();
            return;
        }
        if ("FragmentCameraPrefsShare".equals(viewModel.getCurrentFragment())) {
            SharingFragment fg = getCamPrefShareFragment();
            if (fg != null) {
                // unmarkSelected is asked first, and the screen is closed only when it reports
                // that nothing was marked. With items marked, the first back just clears the
                // marks.
                if (fg.unmarkSelected()) {
                    // notification from fgInstance, that something was deselected
                    return;
                } else {
                    closeCamPrefShareFragment();
                    return;
                }
            }
        }
        if ("FragmentCameraPrefsSchedTimes".equals(viewModel.getCurrentFragment())) {
            SchedulerFragment fg = getCamPrefSchedTimesFragment();
            if (fg != null) {
                fg.onBackPressed();
                return;
            }
        }
        if ("FragmentCameraPrefsSchedDays".equals(viewModel.getCurrentFragment())) {
            SchedulerDaysFragment fg = getCamPrefSchedDaysFragment();
            if (fg != null) {
                fg.onBackPressed();
                return;
            }
        }
        // return result and finish
        setResultAndFinish();
    }



    /**
     * Normal exit used when back reaches the main list. It returns RESULT_OK with the camera id
     * and the view model's camera data.
     */
    private void setResultAndFinish() {
        Intent i = new Intent();
        i.putExtra("cz.renrotix.securitycamera.cameraId", viewModel.getCameraId());
        i.putExtra("cz.renrotix.securitycamera.cameraData", viewModel.getCameraData());
        setResult(RESULT_OK, i);
        finish();
    }


    /**
     * Action exit: returns the camera id with one named string extra and no camera data. Example:
     * confirming power off returns cameraOnOff=OFF next to the id.
     */
    private void setResultAndFinish(String resultDataName, String resultDataValue) {
        Intent i = new Intent();
        i.putExtra("cz.renrotix.securitycamera.cameraId", viewModel.getCameraId());
        i.putExtra(resultDataName, resultDataValue);
        setResult(RESULT_OK, i);
        finish();
    }


    /**
     * Ends with RESULT_CANCELED and no result intent, so the caller receives null data.
     */
    public void setCanceledAndFinish() {
        setResult(RESULT_CANCELED);
        finish();
    }


    /**
     * Shows the main list with replace, which clears whatever else sits in the container, then
     * resets the tag and the default title. All open and close helpers return early once the
     * fragment manager has saved state, because a commit then would throw. In that case the tag
     * and the title stay as they were. The tag lookup prevents a second copy from being created.
     */
    private void openCamPreferencesFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        CamPreferencesFragment fg = (CamPreferencesFragment) fm.findFragmentByTag("FragmentCameraPreferences");
        if (fg == null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(ViewIds.cam_prefs_fragment, CamPreferencesFragment.class, null, "FragmentCameraPreferences");
            transaction.commit();
        }

        viewModel.setCurrentFragment("FragmentCameraPreferences");
        setTopAppBarDefault(StringResources.pref_cam_title);
    }


    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        if ("pref_cam_advanced".equals(pref.getKey())) {
            openCamPrefAdvancedFragment();
        } else if ("pref_cam_onoff".equals(pref.getKey())) {
            openCamPrefsOnOffFragment();
        } else if ("pref_cam_smarthome".equals(pref.getKey())) {
            openCamPrefsSmartHomeFragment();
        } else if ("pref_cam_show_ip_addr".equals(pref.getKey())) {
            openCamPrefsIpAddrFragment();
        } else if ("pref_cam_blocks".equals(pref.getKey())) {
            openCamPrefsBlocksFragment();
        } else if ("pref_cam_storage".equals(pref.getKey())) {
            openCamPrefsStorageFragment();
        } else if ("pref_cam_info".equals(pref.getKey())) {
            openCamPrefInfoFragment();
        } else if ("pref_cam_share".equals(pref.getKey())) {
            openCamPrefShareFragment();
        } else if ("pref_cam_scheduler_extended".equals(pref.getKey())) {
            openCamPrefSchedDaysFragment();
        }
        return true;
    }


    /**
     * Sub-screens are added over the main list rather than replacing it, so removing one later
     * uncovers the list unchanged. This opener leaves the toolbar title as it is.
     */
    private void openCamPrefSchedDaysFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        SchedulerDaysFragment fg = (SchedulerDaysFragment) fm.findFragmentByTag("FragmentCameraPrefsSchedDays");
        if (fg == null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(ViewIds.cam_prefs_fragment, SchedulerDaysFragment.class, null, "FragmentCameraPrefsSchedDays");
            transaction.commit();
        }

        viewModel.setCurrentFragment("FragmentCameraPrefsSchedDays");
    }


    /**
     * Called only from onBtnSchedDaysOkClick. Back on the days screen is handed to the fragment's
     * own onBackPressed instead.
     */
    private void closeCamPrefSchedDaysFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        SchedulerDaysFragment fg = (SchedulerDaysFragment) fm.findFragmentByTag("FragmentCameraPrefsSchedDays");
        if (fg != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(fg);
            transaction.commit();
        }

        viewModel.setCurrentFragment("FragmentCameraPreferences");
        setTopAppBarDefault(StringResources.pref_cam_title);
    }


    /**
     * Arguments are built only when the fragment is created; if a fragment with this tag already
     * exists, the passed arrays are ignored. A null day-data array becomes an empty one, while
     * schedulerDays is stored as given. Example: days {1,3} with null data give the arguments
     * schedulerDays={1,3} and schedulerDayData={}.
     */
    private void openCamPrefSchedTimesFragment(int[] schedulerDays, int[] schedulerDayData) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        SchedulerFragment fg = (SchedulerFragment) fm.findFragmentByTag("FragmentCameraPrefsSchedTimes");
        if (fg == null) {
            Bundle b = new Bundle();
            b.putIntArray("cz.renrotix.securitycamera.schedulerDays", schedulerDays);
            b.putIntArray("cz.renrotix.securitycamera.schedulerDayData", (schedulerDayData != null) ? schedulerDayData : new int[0]);
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(ViewIds.cam_prefs_fragment, SchedulerFragment.class, b, "FragmentCameraPrefsSchedTimes");
            transaction.commit();
        }

        viewModel.setCurrentFragment("FragmentCameraPrefsSchedTimes");
    }


    /**
     * Returns to the days screen, which is still underneath because the times screen was added
     * over it, and restores the scheduler title.
     */
    private void closeCamPrefSchedTimesFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        SchedulerFragment fg = (SchedulerFragment) fm.findFragmentByTag("FragmentCameraPrefsSchedTimes");
        if (fg != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(fg);
            transaction.commit();
        }

        viewModel.setCurrentFragment("FragmentCameraPrefsSchedDays");
        setTopAppBarDefault(StringResources.pref_cam_sched_title);
    }


    /**
     * This screen sets its own title when opened, as the storage screen does; the other sub-screen
     * openers leave the title untouched.
     */
    private void openCamPrefAdvancedFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        SettingsPreferenceFragment fg = (SettingsPreferenceFragment) fm.findFragmentByTag("FragmentCameraPrefsAdvanced");
        if (fg == null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(ViewIds.cam_prefs_fragment, SettingsPreferenceFragment.class, null, "FragmentCameraPrefsAdvanced");
            transaction.commit();
        }

        viewModel.setCurrentFragment("FragmentCameraPrefsAdvanced");
        setTopAppBarDefault(StringResources.pref_cam_advanced_title);
    }


    /**
     * Every close helper resets the tag to the parent screen even when the fragment was already
     * gone. This keeps back routing in step with what is visible.
     */
    private void closeCamPrefAdvancedFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        SettingsPreferenceFragment fg = (SettingsPreferenceFragment) fm.findFragmentByTag("FragmentCameraPrefsAdvanced");
        if (fg != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(fg);
            transaction.commit();
        }

        viewModel.setCurrentFragment("FragmentCameraPreferences");
        setTopAppBarDefault(StringResources.pref_cam_title);
    }


    private void openCamPrefsOnOffFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        CameraPreferencesFragment fg = (CameraPreferencesFragment) fm.findFragmentByTag("FragmentCameraPrefsOnOff");
        if (fg == null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(ViewIds.cam_prefs_fragment, CameraPreferencesFragment.class, null, "FragmentCameraPrefsOnOff");
            transaction.commit();
        }

        viewModel.setCurrentFragment("FragmentCameraPrefsOnOff");
    }


    private void closeCamPrefsOnOffFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        CameraPreferencesFragment fg = (CameraPreferencesFragment) fm.findFragmentByTag("FragmentCameraPrefsOnOff");
        if (fg != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(fg);
            transaction.commit();
        }

        viewModel.setCurrentFragment("FragmentCameraPreferences");
        setTopAppBarDefault(StringResources.pref_cam_title);
    }


    /**
     * Parent of the IP address screen. The answer from the PIN dialog with code 62 is routed to
     * this fragment.
     */
    private void openCamPrefsSmartHomeFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        CameraSettingsFragment fg = (CameraSettingsFragment) fm.findFragmentByTag("FragmentCameraPrefsSmartHome");
        if (fg == null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(ViewIds.cam_prefs_fragment, CameraSettingsFragment.class, null, "FragmentCameraPrefsSmartHome");
            transaction.commit();
        }

        viewModel.setCurrentFragment("FragmentCameraPrefsSmartHome");
    }


    private void closeCamPrefsSmartHomeFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        CameraSettingsFragment fg = (CameraSettingsFragment) fm.findFragmentByTag("FragmentCameraPrefsSmartHome");
        if (fg != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(fg);
            transaction.commit();
        }

        viewModel.setCurrentFragment("FragmentCameraPreferences");
        setTopAppBarDefault(StringResources.pref_cam_title);
    }


    private void openCamPrefsIpAddrFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        CameraIpAddrFragment fg = (CameraIpAddrFragment) fm.findFragmentByTag("FragmentCameraPrefsIpAddr");
        if (fg == null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(ViewIds.cam_prefs_fragment, CameraIpAddrFragment.class, null, "FragmentCameraPrefsIpAddr");
            transaction.commit();
        }

        viewModel.setCurrentFragment("FragmentCameraPrefsIpAddr");
    }


    /**
     * Unlike the other closers, this one returns to the smart-home tag and title, treating that
     * screen as the parent of the IP address screen.
     */
    private void closeCamPrefsIpAddrFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        CameraIpAddrFragment fg = (CameraIpAddrFragment) fm.findFragmentByTag("FragmentCameraPrefsIpAddr");
        if (fg != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(fg);
            transaction.commit();
        }

        viewModel.setCurrentFragment("FragmentCameraPrefsSmartHome");
        setTopAppBarDefault(StringResources.pref_cam_smarthome_title);
    }


    /**
     * Closed by the OK and Cancel buttons through onBtnBlocksOkClick and onBtnBlocksCancelClick.
     * Back goes to the fragment's own handler.
     */
    private void openCamPrefsBlocksFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        BlockCountFragment fg = (BlockCountFragment) fm.findFragmentByTag("FragmentCameraPrefsBlocks");
        if (fg == null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(ViewIds.cam_prefs_fragment, BlockCountFragment.class, null, "FragmentCameraPrefsBlocks");
            transaction.commit();
        }

        viewModel.setCurrentFragment("FragmentCameraPrefsBlocks");
    }


    private void closeCamPrefsBlocksFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        BlockCountFragment fg = (BlockCountFragment) fm.findFragmentByTag("FragmentCameraPrefsBlocks");
        if (fg != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(fg);
            transaction.commit();
        }

        viewModel.setCurrentFragment("FragmentCameraPreferences");
        setTopAppBarDefault(StringResources.pref_cam_title);
    }


    /**
     * The Google Drive permission result for this screen arrives in onActivityResult under code 50
     * and is forwarded to this fragment.
     */
    private void openCamPrefsStorageFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        StorageFragment fg = (StorageFragment) fm.findFragmentByTag("FragmentCameraPrefsStorage");
        if (fg == null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(ViewIds.cam_prefs_fragment, StorageFragment.class, null, "FragmentCameraPrefsStorage");
            transaction.commit();
        }

        viewModel.setCurrentFragment("FragmentCameraPrefsStorage");
        setTopAppBarDefault(StringResources.pref_cam_storage_appbar);
    }


    private void closeCamPrefsStorageFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        StorageFragment fg = (StorageFragment) fm.findFragmentByTag("FragmentCameraPrefsStorage");
        if (fg != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(fg);
            transaction.commit();
        }

        viewModel.setCurrentFragment("FragmentCameraPreferences");
        setTopAppBarDefault(StringResources.pref_cam_title);
    }


    private void openCamPrefInfoFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        CameraInfoFragment fg = (CameraInfoFragment) fm.findFragmentByTag("FragmentCameraPrefsInfo");
        if (fg == null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(ViewIds.cam_prefs_fragment, CameraInfoFragment.class, null, "FragmentCameraPrefsInfo");
            transaction.commit();
        }

        viewModel.setCurrentFragment("FragmentCameraPrefsInfo");
    }


    private void closeCamPrefInfoFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        CameraInfoFragment fg = (CameraInfoFragment) fm.findFragmentByTag("FragmentCameraPrefsInfo");
        if (fg != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(fg);
            transaction.commit();
        }

        viewModel.setCurrentFragment("FragmentCameraPreferences");
        setTopAppBarDefault(StringResources.pref_cam_title);
    }


    /**
     * On this screen, back clears a selection before it closes the screen. Deletions are confirmed
     * through the dialog with code 18.
     */
    private void openCamPrefShareFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        SharingFragment fg = (SharingFragment) fm.findFragmentByTag("FragmentCameraPrefsShare");
        if (fg == null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(ViewIds.cam_prefs_fragment, SharingFragment.class, null, "FragmentCameraPrefsShare");
            transaction.commit();
        }

        viewModel.setCurrentFragment("FragmentCameraPrefsShare");
    }


    private void closeCamPrefShareFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        SharingFragment fg = (SharingFragment) fm.findFragmentByTag("FragmentCameraPrefsShare");
        if (fg != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(fg);
            transaction.commit();
        }

        viewModel.setCurrentFragment("FragmentCameraPreferences");
        setTopAppBarDefault(StringResources.pref_cam_title);
    }


    @Override
    public void onDialogPinResult(int rc, int resultCode, String newPin) {
        if (rc == 62) {
            CameraSettingsFragment fg = getCamPrefsSmartHomeFragment();
            if (fg != null) {
                if (resultCode == Activity.RESULT_OK) {
                    fg.dialogPinOkResult(newPin);
                } else {
                    fg.dialogPinCancelResult();
                }
            }
        }
    }


    @Override
    public void onDialogWithCheckboxResult(int rc, int resultCode, boolean checkBoxState) {
        if (rc == 10) {
            if (resultCode == Activity.RESULT_OK) {
                if (checkBoxState) {
                    getSharedPreferences(viewModel.getUserId(), Context.MODE_PRIVATE).edit().putBoolean("powerOffNoWarn", true).apply();
                }
                setResultAndFinish("cz.renrotix.securitycamera.cameraOnOff", ON_OFF_RESULT_OFF);
            }
        } else if (rc == 11) {
            if (resultCode == Activity.RESULT_OK) {
                if (checkBoxState) {
                    getSharedPreferences(viewModel.getUserId(), Context.MODE_PRIVATE).edit().putBoolean("powerOnNoWarn", true).apply();
                }
                setResultAndFinish("cz.renrotix.securitycamera.cameraOnOff", ON_OFF_RESULT_ON);
            }
        } else if (rc == 29) {
            if (resultCode == Activity.RESULT_OK) {
                // The flag is set on every OK, whatever the checkbox state; the checkbox only
                // decides whether the choice is also stored in preferences.
                viewModel.setWasTorchWarning(true);
                if (checkBoxState) {
                    getSharedPreferences(viewModel.getUserId(), Context.MODE_PRIVATE).edit().putBoolean("torchNoWarnAgain", true).apply();
                }
                CamPreferencesFragment fg = getCamPreferencesFragment();
                if (fg != null) {
                    fg.showTorchPreferencesDialog();
                }
            }
        }
    }


    @Override
    public void onDialogOkCancelResult(int rc, int resultCode) {
        if (rc == 12) {
            if (resultCode == Activity.RESULT_OK) {
                // dispose should be handled by Activity result
                Log2.rootTree.d("Setting new status in firebase");
                sendDisposeCamera();
            }
        } else if (rc == 27) {
            if (resultCode == Activity.RESULT_OK) {
                // disowning = deleting do self from sharings should be handled by Activity result
                Log2.rootTree.d("Setting new status in firebase");
                sendDeleteSelfShare();
            }
        } else if (rc == 18) {
            if (resultCode == Activity.RESULT_OK) {
                // delete should be handled by Fragment result
                SharingFragment fg = getCamPrefShareFragment();
                if (fg != null) {
                    // handle result
                    fg.deleteConfirmed();
                }
            }
        }
    }


    /**
     * Example: with powerOffNoWarn true for this user, the activity finishes at once with
     * cameraOnOff=OFF. Otherwise the checkbox dialog with code 10 decides, and its box starts
     * unchecked.
     */
    public void onSwitchOffClicked() {
        boolean skipWarning = getSharedPreferences(viewModel.getUserId(), Context.MODE_PRIVATE).getBoolean("powerOffNoWarn", false);
        if (skipWarning) {
            setResultAndFinish("cz.renrotix.securitycamera.cameraOnOff", ON_OFF_RESULT_OFF);
        } else {
            CheckBoxDialogFragment.newInstance(
                    10,
                    getString(StringResources.pref_cam_switch_off_title),
                    getString(StringResources.pref_cam_switch_off_msg, viewModel.getCameraData().getName()),
                    getString(StringResources.dont_show_again),
                    false,
                    getString(StringResources.ok),
                    getString(StringResources.cancel),
                    null
            ).show(getSupportFragmentManager(), "MON_DIALOG_SWITCH_OFF_CAMERA");
        }

    }


    /**
     * Same flow with the key powerOnNoWarn and code 11. This dialog gets null for its title and
     * for its cancel label.
     */
    public void onSwitchOnClicked() {
        boolean skipWarning = getSharedPreferences(viewModel.getUserId(), Context.MODE_PRIVATE).getBoolean("powerOnNoWarn", false);
        if (skipWarning) {
            setResultAndFinish("cz.renrotix.securitycamera.cameraOnOff", ON_OFF_RESULT_ON);
        } else {
            CheckBoxDialogFragment.newInstance(
                    11,
                    null,
                    getString(StringResources.pref_cam_switch_on_msg, viewModel.getCameraData().getName()),
                    getString(StringResources.dont_show_again),
                    false,
                    getString(StringResources.ok),
                    null,
                    null
            ).show(getSupportFragmentManager(), "MON_DIALOG_SWITCH_ON_CAMERA");
        }

    }


    /**
     * Nothing is sent here. OK in the confirm dialog with code 12 leads to sendDisposeCamera,
     * which only returns the DISPOSED result to the caller.
     */
    public void onDisposeClicked() {
        ConfirmDialogFragment.newInstance(
                12,
                getString(StringResources.pref_cam_dispose_dialog_title),
                getString(StringResources.pref_cam_dispose_dialog_msg, viewModel.getCameraData().getName())
        ).show(getSupportFragmentManager(), "MON_DIALOG_DISPOSE_CAMERA");
    }


    /**
     * OK in the dialog with code 27 starts sendDeleteSelfShare, which contacts the server before
     * finishing.
     */
    public void onDisposeSharingClicked() {
        ConfirmDialogFragment.newInstance(
                27,
                null,
                getString(StringResources.pref_cam_stop_sharing_msg, viewModel.getCameraData().getName())
        ).show(getSupportFragmentManager(), "MON_DIALOG_DELETE_SELF_SHARE");
    }


    /**
     * Changes only the title and keeps the colour and navigation icon as they are. The null check
     * covers the case where onCreate returned before the toolbar was found.
     */
    public void setTopAppBarText(int strId) {
        if (topAppBar != null) {
            topAppBar.setTitle(strId);
        }
    }


    /** Sets default top Appbar look with the given title */
    public void setTopAppBarDefault(int strId) {
        // In night mode the bar uses the surface colour, otherwise the primary colour, with white
        // as the fallback when the theme does not resolve the attribute. It also restores the back
        // arrow and its description after selection mode replaced them.
        if (topAppBar != null) {
            topAppBar.setTitle(strId);
            topAppBar.setBackgroundColor(MaterialColors.getColor(this, CameraUtils.isNightMode(this) ? com.google.android.material.R.attr.colorSurface : com.google.android.material.R.attr.colorPrimary, Color.WHITE));
            topAppBar.setNavigationIcon(DrawableIds.ic_arrow_back);
            topAppBar.setNavigationContentDescription(StringResources.back);
         }
    }


    /**
     * Switches the bar to a selection look: the title becomes the marked count (for example 3
     * becomes "3"), with the selection colour and a cross icon. Tapping the cross goes to
     * backPressed, which on the sharing screen clears the marks.
     */
    public void setTopAppBarMarkedCount(int markedCount) {
        if (topAppBar != null) {
            topAppBar.setTitle(Integer.toString(markedCount));
            topAppBar.setBackgroundColor(ContextCompat.getColor(this, ResourceIds3.selectedItemToolbar));
            topAppBar.setNavigationIcon(DrawableIds.ic_cross_white);
            topAppBar.setNavigationContentDescription(StringResources.cancel_selection);
        }
    }

    public void setTopAppBarColor(int color) {
        if (topAppBar != null) {
            topAppBar.setBackgroundColor(color);
        }

    }

    @Override
    public void onActivityResult(int rc, int resultCode, Intent data) {
        super.onActivityResult(rc, resultCode, data);

        if (rc == 50) {
            Log2.rootTree.d("Back from Google Drive permission, result %s", (resultCode == RESULT_OK) ? "OK" : "Canceled");
            StorageFragment fg = getCamPrefsStorageFragment();
            if (fg != null) {
                fg.onGDrivePermissionResult();
            }
        }
    }


    /**
     * Uses code 62 so that onDialogPinResult can send the answer back to the smart-home screen.
     */
    public void showSmartHomePinDialog() {
        PinDialogFragment.newInstance(
                62,
                getString(StringResources.pref_cam_smarthome_pin_title),
                getString(StringResources.pref_cam_smarthome_pin_msg)
        ).show(getSupportFragmentManager(), "RC_SMARTHOME_PIN");
    }


    /**
     * Codes 24 and 25 pick the start or stop title, and any other code opens the picker with a
     * null title. onTimeSet forwards the code it receives to the times screen.
     */
    public void showDialogTimePick(int rc, int hourOfDay, int minute) {
        String t = null;
        if (rc == 24) {
            t = getString(StringResources.pref_cam_sched_choose_start);
        } else if (rc == 25) {
            t = getString(StringResources.pref_cam_sched_choose_stop);
        }
        TimePickDialogFragment.newInstance(
                rc,
                t,
                hourOfDay,
                minute
        ).show(getSupportFragmentManager(), "MON_DIALOG_TIMEPICK");

    }


    @Override
    public void onTimeSet(int rc, int hourOfDay, int minute) {
        SchedulerFragment fg = getCamPrefSchedTimesFragment();
        if (fg != null) {
            fg.onTimePickDialogResult(rc, hourOfDay, minute);
        }
    }


    private void sendDisposeCamera() {
        setResultAndFinish("cz.renrotix.securitycamera.cameraOnOff", ON_OFF_RESULT_DISPOSED);
    }


    /**
     * Returns silently, with no dialog shown, when no user email is stored. Otherwise it shows an
     * indeterminate progress dialog and sends {objType: ceaseSharings, cameraId} to the sharings
     * callable. The completion listener is bound to this activity, so the Tasks library removes it
     * if the activity stops before the call completes.
     */
    private void sendDeleteSelfShare() {
        String userEmail = AppSettings.getInstance(this).getUserEmail();
        if (userEmail == null) {
            return;
        }
        @SuppressWarnings("deprecation")
        final ProgressDialog mProgressDialog = ProgressDialog.show(this, "", getResources().getString(StringResources.pref_cam_stop_sharing_progress), true);

        JSONObject request = new JSONObject();
        CameraUtils.jsonPut(request, "objType", "ceaseSharings");
        CameraUtils.jsonPut(request ,"cameraId", viewModel.getCameraId());
        NetWheel.getInstance(this).sendToCallable("sharings", request).addOnCompleteListener(this, task -> handleDeleteSelfShareResult(mProgressDialog, task));
    }


    /**
     * Dismisses the progress dialog first in both branches. Success finishes with
     * DELETED_SELF_SHARE. Failure keeps the activity open, writes the epoch date into
     * status.isSetting of the camera's Firestore document without waiting for that write, and
     * shows a connection error toast.
     */
    private void handleDeleteSelfShareResult(ProgressDialog mProgressDialog, Task task) {
        mProgressDialog.dismiss();
        if (task.isSuccessful()) {
            Log2.rootTree.d("Request to cease sharing successfully sent");
            setResultAndFinish("cz.renrotix.securitycamera.cameraOnOff", ON_OFF_RESULT_SELF_SHARE_DELETED);
        } else {
            Log2.rootTree.e("Error sending request for camera %s: %s", viewModel.getCameraId(), CameraUtils.getErrorMessage(task));
            // cancel setting
            FirebaseFirestore.getInstance().collection("cameras").document(viewModel.getCameraId()).update("status.isSetting", new Date(0));
            Toast.makeText(getApplicationContext(), StringResources.server_error_connect_failed, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onDialogNumberPickerResult(int rc, int resultCode, int result) {
        BlockCountFragment fg = getCamPrefsBlocksFragment();
        if (fg != null) {
            if (rc == 71) {
                if (resultCode == Activity.RESULT_OK) {
                    fg.setMinAlarmBlocks(result);
                }
                fg.updateMinMaxAlarmBlocks();
            } else if (rc == 72) {
                if (resultCode == Activity.RESULT_OK) {
                    fg.setMaxAlarmBlocks(result);
                }
                fg.updateMaxMinAlarmBlocks();
            }
        }
    }


    /** Show dialog with numberpicker to choose minimum number of blocks to trigger alarm */
    public void onBtnChangeMinAlarmBlocks(int current, int maximum) {
        // The picker starts at 2 when the current minimum is 1, otherwise at the current value,
        // within the range 1 to maximum. Example: current 1 with maximum 20 opens at 2; current 5
        // opens at 5.
        NumberPickerDialogFragment.newInstance(
                71,
                null,
                getString(StringResources.pref_cam_blocks_min_msg),
                current == 1 ? 2 : current,
                1,
                maximum
        ).show(getSupportFragmentManager(), "DIALOG_MIN_ALARM_BLOCKS");
    }


    /** Show dialog with numberpicker to choose maximum number of alarm blocks */
    public void onBtnChangeMaxAlarmBlocks(int current, int maximum) {
        // The picker starts one below the maximum when the current value equals it, otherwise at
        // the current value. Example: maximum 20 with current 20 opens at 19; current 12 opens at
        // 12.
        NumberPickerDialogFragment.newInstance(
                72,
                null,
                getString(StringResources.pref_cam_blocks_max_msg),
                current == maximum ? maximum - 1 : current,
                1,
                maximum
        ).show(getSupportFragmentManager(), "DIALOG_MAX_ALARM_BLOCKS");
    }


    /**
     * Stores both values as strings under blockCount and maskedBlocks in the settings map of the
     * view model's camera data, but only while the blocks screen exists. The screen is closed in
     * every case.
     */
    public void onBtnBlocksOkClick(String blockCount, String newMaskedBlocks) {
        BlockCountFragment fg = getCamPrefsBlocksFragment();
        if (fg != null) {
            Log2.rootTree.d("Back from blocks preferences activity");
            // save to cameraData
            HashMap<String, Object> settings = viewModel.getCameraData().getSettings();
            settings.put("blockCount", blockCount);
            settings.put("maskedBlocks", newMaskedBlocks);
        }
        closeCamPrefsBlocksFragment();
    }


    /**
     * Closes the blocks screen without touching the settings.
     */
    public void onBtnBlocksCancelClick() {
        closeCamPrefsBlocksFragment();
    }


    /**
     * The selected count is formatted into the confirmation text. OK comes back as code 18 and is
     * passed to the sharing screen's deleteConfirmed.
     */
    public void onBtnSharingDeleteClicked(int selectedCount) {
        ConfirmDialogFragment.newInstance(
                18,
                null,
                getString(StringResources.sharing_confirm_delete, selectedCount)
        ).show(getSupportFragmentManager(), "MON_DIALOG_DELETE_SHARE");
    }


    /**
     * Writes the new schedule string under schedulerData in the camera settings, only while the
     * days screen exists, then closes that screen in every case.
     */
    public void onBtnSchedDaysOkClick(String newSchedData) {
        SchedulerDaysFragment fg = getCamPrefSchedDaysFragment();
        if (fg != null) {
            Log2.rootTree.d("Back from days scheduler preferences activity");
            // save to cameraData
            HashMap<String, Object> settings = viewModel.getCameraData().getSettings();
            settings.put("schedulerData", newSchedData);
        }
        closeCamPrefSchedDaysFragment();
    }


    /**
     * Adds the times screen over the days screen and passes the two arrays to it.
     */
    public void onOpenTimesFragment(int[] schedulerDays, int[] schedulerDayData) {
        openCamPrefSchedTimesFragment(schedulerDays, schedulerDayData);
    }


    /**
     * Hands the edited arrays to the days screen before removing the times screen, so the days
     * screen already holds the new data when it becomes visible again.
     */
    public void onBtnSchedTimesOkClick(int[] schedulerDays, int[] schedulerDayData) {
        SchedulerDaysFragment fg = getCamPrefSchedDaysFragment();
        if (fg != null) {
            fg.onTimesFragmentResult(schedulerDays, schedulerDayData);
        }
        closeCamPrefSchedTimesFragment();
    }


    /**
     * Cancel discards the edits by closing without calling the days screen.
     */
    public void onBtnSchedTimesCancelClick() {
        closeCamPrefSchedTimesFragment();
    }


    /**
     * Each getter looks up the fragment by the same tag its opener used and returns null when that
     * screen is not in the manager; every caller checks for null.
     */
    private CamPreferencesFragment getCamPreferencesFragment() {
        return (CamPreferencesFragment) getSupportFragmentManager().findFragmentByTag("FragmentCameraPreferences");
    }


    private BlockCountFragment getCamPrefsBlocksFragment() {
        return (BlockCountFragment) getSupportFragmentManager().findFragmentByTag("FragmentCameraPrefsBlocks");
    }


    private CameraSettingsFragment getCamPrefsSmartHomeFragment() {
        return (CameraSettingsFragment) getSupportFragmentManager().findFragmentByTag("FragmentCameraPrefsSmartHome");
    }


    private StorageFragment getCamPrefsStorageFragment() {
        return (StorageFragment) getSupportFragmentManager().findFragmentByTag("FragmentCameraPrefsStorage");
    }


    private SharingFragment getCamPrefShareFragment() {
        return (SharingFragment) getSupportFragmentManager().findFragmentByTag("FragmentCameraPrefsShare");
    }


    private SchedulerFragment getCamPrefSchedTimesFragment() {
        return (SchedulerFragment) getSupportFragmentManager().findFragmentByTag("FragmentCameraPrefsSchedTimes");
    }


    private SchedulerDaysFragment getCamPrefSchedDaysFragment() {
        return (SchedulerDaysFragment) getSupportFragmentManager().findFragmentByTag("FragmentCameraPrefsSchedDays");
    }


    public void startLocationPermissionActivity() {
        Intent i = new Intent(getApplicationContext(), LocationPermissionActivity.class);
        // Launched for a result under request code 59, with an intent built on the application
        // context.
        startActivityForResult(i, 59);
    }


    /**
     * The tag check keeps repeated calls from stacking several copies of the warning. The method
     * skips entirely once state is saved, since showing a dialog fragment then would throw.
     */
    public void showGDriveDataWarning() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        Fragment fg = fm.findFragmentByTag("MON_GDRIVE_DATA_WARNING");
        if (fg == null) {
            InfoDialog.newInstance(
                    51,
                    getString(StringResources.pref_cam_gdrive_warning_title),
                    getString(StringResources.pref_cam_gdrive_warning_text),
                    getString(StringResources.got_it)
            ).show(fm, "MON_GDRIVE_DATA_WARNING");
        }
    }


    public void showTorchWarning() {
        // Code 29 sends OK to onDialogWithCheckboxResult, which records the warning and then opens
        // the torch settings dialog in the main list. No cancel label is given.
        CheckBoxDialogFragment.newInstance(
                29,
                getString(StringResources.pref_cam_torch_warn_title),
                getString(StringResources.pref_cam_torch_warn_text),
                getString(StringResources.dont_show_again),
                false,
                getString(StringResources.got_it),
                null,
                null
        ).show(getSupportFragmentManager(), "MON_PREFERENCE_TORCH_WARNING");
    }


    /**
     * Passes the full camera data, whereas the events screen below receives only the id, the name
     * and the on-and-online flag.
     */
    public void startCamPrefInfoActivity() {
        Log2.rootTree.d("Starting ConnectionInfoActivity...");
        Intent i = new Intent(this, ConnectionInfoActivity.class);
        i.putExtra("cz.renrotix.securitycamera.cameraId", viewModel.getCameraId());
        i.putExtra("cz.renrotix.securitycamera.cameraData", viewModel.getCameraData());
        startActivity(i);
    }


    public void startCamPrefEventsDaysActivity() {
        Log2.rootTree.d("Starting CamPrefLogDays...");
        Intent i = new Intent(this, CamPrefEventsDaysActivity.class);
        i.putExtra("cz.renrotix.securitycamera.cameraId", viewModel.getCameraId());
        i.putExtra("cz.renrotix.securitycamera.cameraName", viewModel.getCameraData().getName());
        i.putExtra("cz.renrotix.securitycamera.cameraOnAndOnline", viewModel.getCameraData().isOnAndOnline());

        startActivity(i);
    }


    /**
     * The resolveActivity check avoids ActivityNotFoundException when no app can open the URL. Any
     * exception, such as one raised by a null url, is caught and only logged, so the settings
     * screen stays open.
     */
    public void startBrowser(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // check if Activity for browser exists
            if (i.resolveActivity(getPackageManager()) != null) {
                startActivity(i, null);
            }
        } catch (Exception e) {
            Log2.rootTree.e("Error starting browser for url %s", url);
        }

    }


}
