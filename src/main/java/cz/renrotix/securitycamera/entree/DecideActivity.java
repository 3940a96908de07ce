/*
 * Drives the choice between the two app modes, camera (goFor 1) and monitor (goFor 2), from a
 * button tap or a startModeChange extra. Each flow runs through checks, permission prompts and a
 * WorkManager registration job, then hands off to the camera status screen or the monitor screen.
 * Steps that leave the activity (permission dialogs, help screens, settings screens) record their
 * outcome only in currentState, from onActivityResult or onRequestPermissionsResult, and onResume
 * reads that field to run the next step. currentState, goFor, the registration work id and the
 * failure counter go into the saved instance state, so a recreated activity picks up the same
 * flow, reopens a bottom sheet that was up and observes the same job again.
 */
package cz.renrotix.securitycamera.entree;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import android.text.Layout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import com.firebase.ui.auth.AuthUI;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import cz.renrotix.securitycamera.camera.CamStatusActivity;
import cz.renrotix.securitycamera.camera.CameraService;
import cz.renrotix.securitycamera.common.UniversalWorker;
import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.utils.HelpActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import cz.renrotix.securitycamera.R;
import unnamed.AppConfig;
import unnamed.FileStorage;
import unnamed.CameraUtils;
import unnamed.ConfirmDialogFragment;
import unnamed.ConsentUtils;
import unnamed.OkCancelDialogListener;
import androidx.activity.EdgeToEdge;
import unnamed.InfoDialog;
import unnamed.Log2;
import unnamed.LocalizedActivity;
import unnamed.PermissionUtils;

/** Shows CAMERA / MONITOR buttons and handles runtime permissions and registration
 *  for both modes.
 */
public class DecideActivity extends LocalizedActivity implements OkCancelDialogListener {

    /**
     * State values are only compared for equality and stored in the saved bundle, so a new value
     * only has to differ from the others. A value that onResume does not switch on makes it do
     * nothing beyond the sign-in check.
     */
    private static final int STATE_LOGEDIN = 1;
    private static final int STATE_DIALOG_ESSENTIAL_PERMIS = 3;
    private static final int STATE_CAMERA_ESSENTIAL_PERMS_GRANTED = 4;
    private static final int STATE_CAMERA_NO_ESSENTIAL_PERMS = 7;
    private static final int STATE_LOCATION_SETTINGS_OK = 8;
    private static final int STATE_IN_PROGRESS = 9;
    private static final int STATE_CAMERA_AFTER_LOCATION_PERMISSIONS = 10;
    private static final int STATE_CAMERA_PERSONAL_DATA_GRANTED = 11;
    private static final int STATE_AFTER_OVERLAY_PERMS = 12;
    private static final int STATE_SHOW_LOCATION_PERMS = 13;
    private static final int STATE_DIALOG_NOTIF_PERMIS = 14;
    private static final int STATE_MONITOR_AFTER_NOTIF_PERMISSIONS = 15;
    private static final int STATE_START_CHANGE_TO_MONITOR = 16;
    private static final int STATE_START_CHANGE_TO_CAMERA = 17;
    private static final int STATE_ASK_OVERLAY_PERMS = 6;


    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate when the activity is
     * recreated.
     */
    private static final String STATE = "state";
    private static final String REGISTRATION_UUID = "registrationUUID";
    private static final String REGISTRATION_PROBLEMS_COUNTER = "registrationProblemsCounter";
    private static final String GO_FOR = "goFor";

    private ProgressBar mProgressBar;
    private TextView progressText;
    private ConstraintLayout rootView;

    // states for DESIDE screen
    private int currentState = STATE_LOGEDIN;
    /**
     * 0 while idle, 1 during the camera flow and 2 during the monitor flow. Any non-zero value
     * makes both mode buttons and sign-out ignore taps, and showProgressBar picks its caption from
     * it.
     */
    private int goFor;                                      //for what are we prepating?
    /**
     * Saved with the instance state; onCreate uses it with goFor to observe the same job again
     * after recreation, and cancelModeFlow clears it.
     */
    private String registrationUUIDString;                  //UUID of monitor or camera registration work (for observing progress)
    /**
     * Counts failed registration jobs of either mode and decides which failure toast is shown.
     * cancelModeFlow does not reset it; only a fresh start with no saved state sets it to 0.
     */
    private int registrationProblemsCounter;
    /**
     * Holds whichever bottom sheet was shown last, so its button handlers can dismiss it and
     * onDestroy can close it.
     */
    private BottomSheetDialog bottomDialog;

    // --------------------------------------------------------------------

    /** CAMERA or MONITOR button listener
     */
    View.OnClickListener onModeButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // goFor stays set until the flow finishes or cancelModeFlow resets it, so repeated
            // taps on either button cannot start a second flow.
            if(goFor>0)
                return;
            // Any view other than the camera button is treated as the monitor button, since this
            // listener is attached to just those two buttons.
            if(v.getId() == R.id.button_camera) {
                Log2.rootTree.d("CAMERA mode clicked");
                goFor = 1;
                afterCameraClicked();
            } else {
                Log2.rootTree.d("MONITOR mode clicked");
                goFor = 2;
                afterMonitorClicked();
            }
        }
    };

    /**
     * Runs the camera checks in order: camera hardware, then cache clearing and free space off the
     * UI thread, then the personal data disclosure, with each step calling the next.
     */
    private void afterCameraClicked() {

        // With no camera at all (FEATURE_CAMERA_ANY) the flow ends before any progress UI is
        // shown.
        if(!checkCameraHardware()) {
            cancelModeFlow();
            showDialogSafe("DECIDE_DIALOG_NO_CAMERA", getString(R.string.no_camera));
            return;
        }
        showProgressBar();

        // phase 1 - clearing cache, checking free disc space
        Thread t = new Thread(() -> {
            // Cache clearing and the free-space query touch storage, so they run on a plain
            // background thread, and every UI change from here is posted back with runOnUiThread.
            // When free space is below DISC_SPACE_REQUIRED, afterDiskSpaceNO receives the measured
            // byte count so it can print both figures, and the disclosure step is never reached.
            CameraUtils.clearCache(this);
            final long discSpace = FileStorage.getInstance(this).getAllDiscFreeBytes();
            if(discSpace < AppConfig.getInstance().DISC_SPACE_REQUIRED()) {            // not enough space
                runOnUiThread(() -> afterDiskSpaceNO(discSpace));
                return;
            }

            // phase 2
            runOnUiThread(() -> showPersonalDataProtection());
        });
        t.start();
    }

    private void showPersonalDataProtection() {
        // Hidden before the disclosure so the bar does not stay up behind the help screen or a
        // permission sheet.
        hideProgressBar();          //just in case
        String sAccountId = AppSettings.getInstance(this).getUserId();
        // Without a user id, the flow stops silently and goFor is reset.
        if(sAccountId == null) {
            cancelModeFlow();
            return;
        }
        // Consent is stored per account, in a preferences file named after the user id, as the
        // time it was given in milliseconds. A missing entry reads as 0, so the day difference
        // counts from the epoch, is far above 30 and the disclosure is shown. A consent given 10
        // days ago skips the disclosure and goes straight to the permission sheet.
        long grantedAt = getSharedPreferences(sAccountId, MODE_PRIVATE).getLong("camPersonalDataGranted", 0);
        long now = System.currentTimeMillis();
        if(CameraUtils.getDifferenceInDays(grantedAt, now) < 30) {
            announceMissingCameraEssentialPermissions();
            return;
        }
        // The disclosure answer returns to onActivityResult under code 70. On acceptance that
        // handler stores the time and sets the state that onResume turns into the permission
        // sheet.
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("cz.renrotix.securitycamera.helpTitle", getString(R.string.two_lines, getString(R.string.personal_data_disclosure_title1), getString(R.string.personal_data_disclosure_title2)));
        intent.putExtra("cz.renrotix.securitycamera.helpText", getString(R.string.personal_data_disclosure_text));
        intent.putExtra("cz.renrotix.securitycamera.helpCancelBtn", true);
        startActivityForResult(intent, 70);
    }

    //after user has granted all essential permissions
    private void afterCameraMissingEssentialPermissionsGranted() {
        // Overlay permission is checked first because it has its own settings screen, separate
        // from the runtime permission dialog. Location is considered only after it, and a missing
        // location permission leads to its sheet, never to a stop.
        if(PermissionUtils.isOverlayPermissionNeeded() && !PermissionUtils.isOverlayPermissionGranted(this)) {
            announceMissingCameraOverlayPermission();
            return;
        }
        if(!PermissionUtils.checkLocationPositionPermission(this))
            announceMissingCameraLocationPermission();
        else
            startCameraRegistration();
    }

    private void announceMissingCameraEssentialPermissions() {
        // The state is set first so that, if the activity is recreated while the sheet is up,
        // onCreate shows the sheet again.
        currentState = STATE_DIALOG_ESSENTIAL_PERMIS;
        bottomDialog = new BottomSheetDialog(this);
        View sheetView = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_perm_essent, null);

        // The first list holds every missing dangerous permission and decides which rows the sheet
        // shows. The second holds only the essential subset and decides which buttons the sheet
        // offers.
        List<String> missingPerms = PermissionUtils.getCameraMissingAllDangerousPermissions(this);
        List<String> essentialPerms = PermissionUtils.getCameraMissingEssentialsPermissions(this);
        boolean missingOverlayPerms = PermissionUtils.isOverlayPermissionNeeded() && !PermissionUtils.isOverlayPermissionGranted(this);
        // With nothing missing, the sheet is never shown, and startCameraRegistration replaces the
        // state just set with STATE_IN_PROGRESS.
        if(missingPerms.isEmpty() && !missingOverlayPerms) {
            startCameraRegistration();
            return;
        }
        // Each missing item gets its own row, so the sheet lists only what is still missing.
        // Either of the two location permissions being absent shows the single location row.
        boolean camMissing = missingPerms.contains(Manifest.permission.CAMERA);
        boolean micMissing = missingPerms.contains(Manifest.permission.RECORD_AUDIO);
        boolean storageMissing = missingPerms.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean locationMissing = missingPerms.contains(Manifest.permission.ACCESS_COARSE_LOCATION) || missingPerms.contains(Manifest.permission.ACCESS_FINE_LOCATION);
        sheetView.findViewById(R.id.cam_perm1_camera).setVisibility(camMissing ? View.VISIBLE : View.GONE);
        sheetView.findViewById(R.id.cam_perm1_microphone).setVisibility(micMissing ? View.VISIBLE : View.GONE);
        sheetView.findViewById(R.id.cam_perm1_ontop).setVisibility(missingOverlayPerms ? View.VISIBLE : View.GONE);
        sheetView.findViewById(R.id.cam_perm1_external_storage).setVisibility(storageMissing ? View.VISIBLE : View.GONE);
        sheetView.findViewById(R.id.cam_perm1_location).setVisibility(locationMissing ? View.VISIBLE : View.GONE);
        Button keyContinue = sheetView.findViewById(R.id.cam_perm1_continue_btn);
        Button keySkip = sheetView.findViewById(R.id.cam_perm1_skip_btn);
        // Skip is offered only when everything missing is optional, for example only location; it
        // then goes straight to registration without asking.
        if(!essentialPerms.isEmpty() || missingOverlayPerms) {
            keySkip.setVisibility(View.GONE);
        } else {
            keySkip.setVisibility(View.VISIBLE);
            keySkip.setOnClickListener(v -> {
                bottomDialog.dismiss();
                startCameraRegistration();
            });
        }
        // Continue works through the missing items in a fixed order: essential runtime permissions
        // first (request 89), then the overlay help screen, and the location sheet last, which is
        // reached only when nothing else is missing.
        keyContinue.setOnClickListener(v -> {
            bottomDialog.dismiss();
            if(!essentialPerms.isEmpty())
                askCameraMissingEssentialPermissions(essentialPerms);
            else if(missingOverlayPerms)
                announceMissingCameraOverlayPermission();
            else
                announceMissingCameraLocationPermission();
        });

        bottomDialog.setContentView(sheetView);
        // Touching outside cannot close the sheet. Closing it with back calls the cancel listener,
        // which abandons the whole camera flow.
        bottomDialog.setCanceledOnTouchOutside(false);
        bottomDialog.setOnCancelListener(dialog -> onEssentialDialogCancel());
        bottomDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomDialog.show();
    }

    private void askCameraMissingEssentialPermissions(List<String> essentialPerms) {
        // The answer arrives in onRequestPermissionsResult under code 89.
        PermissionUtils.askForPermissions(this, essentialPerms.toArray(new String[0]), 89);
    }

    private void announceMissingCameraOverlayPermission() {
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("cz.renrotix.securitycamera.helpTitle", getString(R.string.cam_status_missing_overlay_title));
        // The text and the cancel button depend on where the user can be sent: straight to the
        // overlay setting, otherwise to the app settings, otherwise nowhere. The help screen
        // reports back under code 92.
        if(PermissionUtils.canNavigateToOverlayPermission(this)) {
            intent.putExtra("cz.renrotix.securitycamera.helpText", getString(R.string.cam_status_missing_overlay_text1) + getString(R.string.cam_status_missing_overlay_text2a));
            intent.putExtra("cz.renrotix.securitycamera.helpCancelBtn", true);
        } else if(PermissionUtils.canNavigateToAppSettings(this)) {
            intent.putExtra("cz.renrotix.securitycamera.helpText", getString(R.string.cam_status_missing_overlay_text1) + getString(R.string.cam_status_missing_overlay_text2b));
            intent.putExtra("cz.renrotix.securitycamera.helpCancelBtn", true);
        } else {
            intent.putExtra("cz.renrotix.securitycamera.helpText", getString(R.string.cam_status_missing_overlay_text1) + getString(R.string.cam_status_missing_overlay_text2c));
            intent.putExtra("cz.renrotix.securitycamera.helpCancelBtn", false);
        }
        startActivityForResult(intent, 92);
    }

    /**
     * Reached once overlay permission is granted, or once the user chose to go on without it;
     * location is the last step before registration.
     */
    private void afterOverlayPermission() {
        if(!PermissionUtils.checkLocationPositionPermission(this))
            announceMissingCameraLocationPermission();
        else
            startCameraRegistration();
    }

    /**
     * Location is optional for the camera, so every way out of this sheet except Continue (Skip or
     * back) still starts registration.
     */
    private void announceMissingCameraLocationPermission() {
        currentState = STATE_SHOW_LOCATION_PERMS;
        bottomDialog = new BottomSheetDialog(this);
        View sheetView = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_perm_location, null);

        Button keyContinue = sheetView.findViewById(R.id.cam_perm3_continue_btn);
        Button keySkip = sheetView.findViewById(R.id.cam_perm3_skip_btn);
        keySkip.setOnClickListener(v -> onLocationSkipClicked());
        keyContinue.setOnClickListener(v -> onLocationContinueClicked());

        bottomDialog.setContentView(sheetView);
        bottomDialog.setCanceledOnTouchOutside(false);
        // The dialog passed in is dismissed here as well, so the sheet is closed on this path just
        // as on the button paths.
        bottomDialog.setOnCancelListener(dialog -> onLocationDialogCancel(dialog));
        bottomDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomDialog.show();
    }

    private void onLocationContinueClicked() {
        bottomDialog.dismiss();
        askCameraLocationPermission();
    }

    private void onLocationSkipClicked() {
        bottomDialog.dismiss();
        startCameraRegistration();
    }

    private void onLocationDialogCancel(DialogInterface dialog) {
        dialog.dismiss();
        startCameraRegistration();
    }

    /**
     * Notification permission is optional for the monitor: Skip and back both go on to
     * registration, and Continue asks for the permission first.
     */
    private void announceMissingMonitorNotifPermission() {
        currentState = STATE_DIALOG_NOTIF_PERMIS;
        bottomDialog = new BottomSheetDialog(this);
        View sheetView = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_perm_notifs, null);

        Button keyContinue = sheetView.findViewById(R.id.cam_perm4_continue_btn);
        Button keySkip = sheetView.findViewById(R.id.cam_perm4_skip_btn);
        keySkip.setOnClickListener(v -> onMonitorNotifSkipClicked());
        keyContinue.setOnClickListener(v -> onMonitorNotifContinueClicked());

        bottomDialog.setContentView(sheetView);
        bottomDialog.setCanceledOnTouchOutside(false);
        bottomDialog.setOnCancelListener(dialog -> onMonitorDialogCancel());
        bottomDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomDialog.show();
    }

    private void onMonitorNotifContinueClicked() {
        bottomDialog.dismiss();
        askMonitorMissingNotifPermission();
    }

    private void onMonitorNotifSkipClicked() {
        bottomDialog.dismiss();
        startMonitorRegistration();
    }

    private void onMonitorDialogCancel() {
        startMonitorRegistration();
    }

    private void afterCameraMissingEssentialPermissionsDenied() {
        // Entered from onResume after the permission answer left essential permissions missing.
        // The tagged dialog cannot be stacked twice by a second resume.
        cancelModeFlow();
        showDialogSafe("DECIDE_DIALOG_NO_ESSENTIAL_PERMISSIONS", getString(R.string.camera_missing_essential_perms_info_title), getString(R.string.camera_missing_essential_perms_info_text), null, false);
    }

    private void onEssentialDialogCancel() {
        cancelModeFlow();
    }

    /**
     * Notification permission is the only check made before monitor registration.
     */
    private void afterMonitorClicked() {
        // Set before the branch so that a resume during the notification prompt shows the progress
        // bar instead of doing nothing.
        currentState = STATE_IN_PROGRESS;
        if(PermissionUtils.isMonitorNotificationPermission(this))
            startMonitorRegistration();
        else
            announceMissingMonitorNotifPermission();
    }

    /**
     * Monitor and camera registration differ only in the tag put into the worker input and in the
     * observer that follows the job.
     */
    private void startMonitorRegistration() {
        currentState = STATE_IN_PROGRESS;
        showProgressBar();

        try {
            // The single input value names the job for UniversalWorker. The job's WorkInfo
            // LiveData then reports progress to observeMonitorRegistration.
            OneTimeWorkRequest.Builder monitorReg = new OneTimeWorkRequest.Builder(UniversalWorker.class);
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("cz.renrotix.securitycamera.workerManagerTag", "registerMonitor");
            Data data = new Data.Builder().putAll(new HashMap<String, Object>(params)).build();
            // The returned bytes are not kept. Because the call sits inside the try, anything it
            // throws ends in the catch like any other enqueue error.
            Data.toByteArrayInternal(data);
            monitorReg.setInputData(data);
            OneTimeWorkRequest monitorRequest = monitorReg.build();
            WorkManager.getInstance(getApplicationContext()).enqueue(monitorRequest);
            // The id is stored before observing so it is saved with the instance state and the job
            // can be observed again after recreation.
            registrationUUIDString = monitorRequest.getId().toString();
            observeMonitorRegistration(registrationUUIDString);
        } catch (Exception ex) {
            // Any error while building or enqueuing the job ends the flow and shows the generic
            // failure toast; registrationProblemsCounter is not raised on this path.
            Log2.rootTree.e("Error registering monitor: %s", ex.getMessage());
            cancelModeFlow();
            Toast.makeText(this, R.string.server_error_registr_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same steps as startMonitorRegistration but with the camera tag; onCameraRegistrationChanged
     * then decides from the job result whether the camera screens open.
     */
    private void startCameraRegistration() {
        currentState = STATE_IN_PROGRESS;
        showProgressBar();

        try {
            OneTimeWorkRequest.Builder cameraReg = new OneTimeWorkRequest.Builder(UniversalWorker.class);
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("cz.renrotix.securitycamera.workerManagerTag", "registerCamera");
            Data data = new Data.Builder().putAll(new HashMap<String, Object>(params)).build();
            Data.toByteArrayInternal(data);
            cameraReg.setInputData(data);
            OneTimeWorkRequest cameraRequest = cameraReg.build();
            WorkManager.getInstance(getApplicationContext()).enqueue(cameraRequest);
            registrationUUIDString = cameraRequest.getId().toString();
            observeCameraRegistration(registrationUUIDString);
        } catch (Exception ex) {
            Log2.rootTree.e("Error registering camera: %s", ex.getMessage());
            cancelModeFlow();
            Toast.makeText(this, R.string.server_error_registr_failed, Toast.LENGTH_LONG).show();
        }
    }

    private void askCameraOverlayPermission() {
        // If either settings screen opens, the state makes onResume check the permission again
        // when the user comes back.
        if (PermissionUtils.openOverlayPermissions(this))
            currentState = STATE_AFTER_OVERLAY_PERMS;
        else {
            // When neither the overlay screen nor the app settings can be opened, polling starts
            // at once; if the permission is never granted, polling ends in the confirm dialog.
            if (PermissionUtils.openAppSettings(this))
                currentState = STATE_AFTER_OVERLAY_PERMS;
            else
                checkCameraOverlayPermission();  // if can't open permissions, just wait
        }
    }

    private void askMonitorMissingNotifPermission() {
        currentState = STATE_IN_PROGRESS;
        // A request is made only from Tiramisu (API 33) on, answered under code 79. The state set
        // just before keeps the progress bar shown when the activity resumes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PermissionUtils.askMonitorNotificationPermission(this, 79);
        }
    }

    private void askCameraLocationPermission() {
        // The answer comes back under code 91, and onResume acts on it through
        // afterLocationPermissions.
        PermissionUtils.askLocationPositionPermissions(this, 91);
    }

    private void showProgressBar() {
        Log2.rootTree.d("Showing progress bar");
        mProgressBar.setVisibility(View.VISIBLE);
        // The caption fades in over 1000 ms and names the mode being prepared. With goFor 0, as
        // during sign-out, only the spinner is shown.
        if(goFor == 1) {
            progressText.setText(R.string.decide_progress_camera);
            progressText.setVisibility(View.VISIBLE);
            progressText.setAlpha(0.0f);
            progressText.animate().alpha(1.0f).setDuration(1000);
        } else if(goFor == 2) {
            progressText.setText(R.string.decide_progress_monitor);
            progressText.setVisibility(View.VISIBLE);
            progressText.setAlpha(0.0f);
            progressText.animate().alpha(1.0f).setDuration(1000);
        } else {
            progressText.setVisibility(View.GONE);
        }
    }

    public void hideProgressBar() {
        Log2.rootTree.d("Hiding progress bar");
        mProgressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
    }

    /**
     * Returns the flow fields to their idle values so the buttons respond again and a later resume
     * or recreation does not continue the abandoned flow. registrationProblemsCounter is left
     * unchanged.
     */
    private void cancelModeFlow() {
        hideProgressBar();
        goFor = 0;
        currentState = STATE_LOGEDIN;
        registrationUUIDString = null;
    }

    private void afterDiskSpaceNO(long discSpaceAvail) {
        cancelModeFlow();
        // Both byte counts are formatted for the message, with the available amount as the first
        // string argument and the required amount as the second.
        String messageNeeded = CameraUtils.getBytesFormated(AppConfig.getInstance().DISC_SPACE_REQUIRED());
        String messageAvail = CameraUtils.getBytesFormated(discSpaceAvail);
        showDialogSafe("DECIDE_DIALOG_NO_SPACE", getString(R.string.no_disc_space, messageAvail, messageNeeded));
    }

    /** Check if this device has a camera
     */
    public boolean checkCameraHardware() {
        // FEATURE_CAMERA_ANY is true for a front, back or external camera, so a device that has
        // only a front camera passes.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)){
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    /**
     * Records what a permission answer means for the flow and leaves the next step to the
     * following onResume. For code 89 the essential list is read again instead of grantResults, so
     * a cancelled request with empty arrays counts as denied whenever something is still missing.
     * Codes 91 and 79 move the flow on whatever the answer was.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If request is cancelled, the result arrays required are emptylist.
        Log2.rootTree.d("Back from dangerous permissions dialog");
        if(requestCode == 89) {
            List<String> essentialPerms = PermissionUtils.getCameraMissingEssentialsPermissions(this);
            if(essentialPerms.isEmpty()) {
                Log2.rootTree.d("Essential permissions granted by user");
                currentState = STATE_CAMERA_ESSENTIAL_PERMS_GRANTED;
            } else {
                Log2.rootTree.e("Essential permissions denied by user");
                currentState = STATE_CAMERA_NO_ESSENTIAL_PERMS;
            }
        } else if(requestCode == 91) {
            currentState = STATE_CAMERA_AFTER_LOCATION_PERMISSIONS;
        } else if(requestCode == 79) {
            currentState = STATE_MONITOR_AFTER_NOTIF_PERMISSIONS;
        }
    }

    /**
     * A denied location permission does not stop the flow. A granted one leads to checking whether
     * the device location setting meets the camera's location request.
     */
    private void afterLocationPermissions() {
        if (!PermissionUtils.checkLocationPositionPermission(this))
            startCameraRegistration();  // user will not be asked again, over to camera app
        else
            checkLocationServices();           // over to provider ON / OFF
    }

    private void checkLocationServices() {

        // The list stays empty when CameraUtils returns no location request, and the settings
        // check still runs with that empty list.
        ArrayList<LocationRequest> aLR = new ArrayList<>();
        LocationRequest camLR = CameraUtils.getCameraLocationRequest();
        if(camLR != null)
            aLR.add(camLR);

        LocationSettingsRequest locationSettingsRequest = new LocationSettingsRequest.Builder().addAllLocationRequests(aLR).build();

        SettingsClient client = LocationServices.getSettingsClient(this);

        Task<?> taskInfo = client.checkLocationSettings(locationSettingsRequest);
        // Both listeners are registered with this activity, so the Tasks API removes them when the
        // activity stops and they do not fire into a stopped screen.
        taskInfo.addOnSuccessListener(this, settingsResponse -> {
            Log2.rootTree.d("We have checked location settings with success");
            startCameraRegistration();
        });
        taskInfo.addOnFailureListener(this,  (Exception ex) -> {
            // A resolvable failure opens the system dialog that turns location on, then returns.
            // Its answer arrives under code 45, where any result code leads onResume to start
            // registration.
            if(ex instanceof ResolvableApiException) {
                ResolvableApiException resolvable = (ResolvableApiException) ex;
                try {
                    resolvable.startResolutionForResult(this, 45);
                    return;
                } catch (IntentSender.SendIntentException sendEx) {
                    Log2.rootTree.e(sendEx, "We have an error during starting dialog for location settings");
                }
            } else {
                Log2.rootTree.e(ex, "We have an error during checking location settings");
            }
            // Registration starts immediately here when no resolution dialog was launched.
            startCameraRegistration(); // go on - will try to resolve in CamStatusActivity
        });
    }

    /**
     * Most branches only record the outcome in currentState for onResume to act on. The exceptions
     * act at once: code 70 on refusal ends the flow, and code 92 without RESULT_OK starts polling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 70) {
            Log2.rootTree.d("Back from user sensitive data activity");
            // Consent needs both RESULT_OK and a known user id. Without an id the answer is
            // treated as a refusal, and the flow ends with a toast.
            String sUserId = AppSettings.getInstance(this).getUserId();
            if(resultCode == RESULT_OK && sUserId != null) {
                getSharedPreferences(sUserId, MODE_PRIVATE).edit().putLong("camPersonalDataGranted", System.currentTimeMillis()).apply();
                currentState = STATE_CAMERA_PERSONAL_DATA_GRANTED; //after resume - to permissions
            } else {
                cancelModeFlow();
                Toast.makeText(this, R.string.personal_data_disclosure_denied, Toast.LENGTH_LONG).show();
            }
        } else if(requestCode == 45) {
            Log2.rootTree.d("Back from checking location settings, result %s (if Canceled, will be solved in Status activity)", resultCode == RESULT_OK ? "OK" : "Canceled");
            currentState = STATE_LOCATION_SETTINGS_OK; //after resume - to camera registration
        } else if(requestCode == 92) {
            // RESULT_OK means the user chose to go to settings, which askCameraOverlayPermission
            // handles on resume. Any other result starts polling right away, which ends in the
            // confirm dialog if the permission stays missing.
            if(resultCode == RESULT_OK)
                currentState = STATE_ASK_OVERLAY_PERMS;
            else {
                currentState = STATE_IN_PROGRESS;
                checkCameraOverlayPermission();
            }
        }
    }

    /**
     * Handles the missing-overlay confirm dialog (code 90). The positive button goes on to the
     * location step without the overlay permission; any other answer ends the flow.
     */
    @Override
    public void onDialogOkCancelResult(int requestCode, int result) {
        if(requestCode == 90 ) {
            if(result == DialogInterface.BUTTON_POSITIVE) {
                afterOverlayPermission();
            } else {
                cancelModeFlow();
            }
        }
    }

    /**
     * If the user is no longer signed in, leaves for ScreenSlideActivity; otherwise continues the
     * flow from currentState. States set by callbacks while the activity was away are acted on
     * here, and STATE_IN_PROGRESS only brings back the progress bar that onCreate hid.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log2.rootTree.d("Resumed");
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        if(firebaseAuth.getCurrentUser() == null) {
            startActivityAndFinish(ScreenSlideActivity.class);
            return;
        }
        Log2.rootTree.d("+++ currentState: %d", currentState);
        // The two STATE_START_CHANGE values come from the startModeChange extra and start a flow
        // just as a tap on the matching button would.
        switch (currentState) {
            case STATE_CAMERA_ESSENTIAL_PERMS_GRANTED:
                afterCameraMissingEssentialPermissionsGranted();
                break;
            case STATE_LOCATION_SETTINGS_OK:
                startCameraRegistration();
                break;
            case STATE_IN_PROGRESS:
                showProgressBar();
                break;
            case STATE_CAMERA_AFTER_LOCATION_PERMISSIONS:
                afterLocationPermissions();
                break;
            case STATE_CAMERA_NO_ESSENTIAL_PERMS:
                afterCameraMissingEssentialPermissionsDenied();
                break;
            case STATE_CAMERA_PERSONAL_DATA_GRANTED:
                announceMissingCameraEssentialPermissions();
                break;
            case STATE_AFTER_OVERLAY_PERMS:
                checkCameraOverlayPermission();
                break;
            case STATE_ASK_OVERLAY_PERMS:
                askCameraOverlayPermission();
                break;
            case STATE_MONITOR_AFTER_NOTIF_PERMISSIONS:
                startMonitorRegistration();
                break;
            case STATE_START_CHANGE_TO_MONITOR:
                Log2.rootTree.d("MONITOR mode auto start");
                goFor = 2;
                afterMonitorClicked();
                break;
            case STATE_START_CHANGE_TO_CAMERA:
                Log2.rootTree.d("CAMERA mode auto start");
                goFor = 1;
                afterCameraClicked();
                break;
        }
    }

    /**
     * Counts 200 ms polls since the last checkCameraOverlayPermission. With the limit of 10, the
     * permission is polled for about 2 seconds before the dialog appears.
     */
    private int overlayWaitCounter;
    Runnable overlayWait = new Runnable(){
        public void run() {
            // Runs on the main thread through rootView.postDelayed. Each run either continues the
            // flow, posts itself again, or, on the tenth failed check, shows the confirm dialog.
            overlayWaitCounter++;
            boolean permissionGranted = PermissionUtils.isOverlayPermissionGranted(DecideActivity.this);
            Log2.rootTree.d("+++ checkOverlayPermission (%d): %s", overlayWaitCounter, permissionGranted);
            if (permissionGranted) {
                hideProgressBar();
                afterOverlayPermission();
            } else {
                // For example, the first check runs 200 ms after the start and the tenth about
                // 2000 ms after it, when the counter reaches 10 and no further run is posted.
                if(overlayWaitCounter >= 10){
                    hideProgressBar();
                    showDialogMissingOverlayPermissions();
                }
                else
                    rootView.postDelayed(this, 200);
            }
        }
    };

    /**
     * A granted permission continues at once. Otherwise the counter is reset before the first poll
     * so that an earlier run does not shorten this one.
     */
    private void checkCameraOverlayPermission() {
        Log2.rootTree.d("Checking camera overlay permission");
        if(PermissionUtils.isOverlayPermissionGranted(this)) {
            afterOverlayPermission();
        } else {
            showProgressBar();
            overlayWaitCounter = 0;
            rootView.postDelayed(overlayWait, 200);
        }
    }

    private void showDialogMissingOverlayPermissions() {
        FragmentManager fm = getSupportFragmentManager();
        // Showing a fragment after the state is saved would throw, so the dialog is skipped and
        // currentState is left unchanged.
        if(fm.isStateSaved()) {
            return;
        }
        // Keeps onResume showing the progress bar while the dialog waits for an answer, which is
        // delivered to onDialogOkCancelResult with code 90.
        currentState = STATE_IN_PROGRESS;
        ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(90,
                getString(R.string.camera_missing_overlay_perm_info_title), getString(R.string.camera_missing_overlay_perm_info_text));
        dialog.show(getSupportFragmentManager(), "CAM_MISSING_OVERLAY_PERMISSION");
    }

    private void showDialogSafe(String tag, String message) {
        // Shows a plain-text message with a null title and null button text.
        showDialogSafe(tag, null, message, null, false);
    }

    private void showDialogSafe(String tag, String title, String message, String buttonText, boolean isHtml) {
        try {
            FragmentManager fm = getSupportFragmentManager();
            // The tag check keeps a second copy from appearing when the same message is raised
            // again, for example by another resume.
            if(fm.findFragmentByTag(tag) == null) {
                InfoDialog dialog = InfoDialog.newInstance(0, title, message, buttonText);
                dialog.setHtml(isHtml);
                dialog.show(fm, tag);
            }
        } catch (IllegalStateException ex) {
            // FragmentManager throws IllegalStateException when a fragment is shown after the
            // activity's state is saved; the message is then dropped and only logged.
            Log2.rootTree.e("Can't show dialog %s, activity was closed already", tag);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log2.rootTree.d("Paused");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log2.rootTree.d("onStart");
    }
    @Override
    public void onStop() {
        super.onStop();
        Log2.rootTree.d("onStop");
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The bottom sheet is not a fragment, so the system does not restore it; it is closed
        // here, and onCreate builds it again from the saved state.
        if (bottomDialog != null && bottomDialog.isShowing()) {
            bottomDialog.dismiss();
        }
        Log2.rootTree.d("Destroyed");
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is enabled before super.onCreate, and the insets listener below keeps the
        // content clear of the system bars.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_decide);

        /** make sure the root layout is not below system bars */
        rootView = findViewById(R.id.decide_root_view);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            // Applying the system bars as margins keeps the content out from under the status and
            // navigation bars.
            Insets safeInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Returning CONSUMED stops the insets from reaching child views, since the root
            // margins already account for them.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.leftMargin = safeInsets.left;
            mlp.bottomMargin = safeInsets.bottom;
            mlp.rightMargin = safeInsets.right;
            mlp.topMargin = safeInsets.top;
            v.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });

        // Inter-word justification exists only from Android 10 (API 29, Q).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ((TextView) findViewById(R.id.decide_explain)).setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }


        //init on first run
        Intent intent = getIntent();
        // A fresh start may carry startModeChange: 1 selects camera and 2 selects monitor, and any
        // other value leaves the screen idle. onResume then acts on the chosen state.
        if(savedInstanceState == null) {
            registrationProblemsCounter = 0;
            currentState = STATE_LOGEDIN;
            if( intent.hasExtra( "startModeChange" )) {
                int iStartModeChange = intent.getIntExtra("startModeChange", 0 );
                if(iStartModeChange == 1) {       // the user had decided to change mode
                    currentState = STATE_START_CHANGE_TO_CAMERA;
                } else if (iStartModeChange == 2) {
                    currentState = STATE_START_CHANGE_TO_MONITOR;
                }
            }
        } else {
            // After recreation the flow fields come back from the bundle, with 0 or null for any
            // key that is absent.
            currentState = savedInstanceState.getInt(STATE);
            goFor = savedInstanceState.getInt(GO_FOR);
            registrationUUIDString = savedInstanceState.getString(REGISTRATION_UUID);
            registrationProblemsCounter = savedInstanceState.getInt(REGISTRATION_PROBLEMS_COUNTER);
        }

        mProgressBar = findViewById(R.id.decide_progress);
        progressText = findViewById(R.id.decide_progress_text);

        // Observing again lets the job result reach this new instance, since the LiveData observer
        // is tied to this activity's lifecycle.
        if(registrationUUIDString != null) {
            if(goFor == 1)
                observeCameraRegistration(registrationUUIDString);
            else if(goFor == 2)
                observeMonitorRegistration(registrationUUIDString);
        }
        // The bar starts hidden, and onResume shows it again for STATE_IN_PROGRESS.
        hideProgressBar();
        // Bottom sheets are lost with the old instance, so the sheet whose state was saved is
        // built again here.
        switch(currentState){
            case STATE_DIALOG_ESSENTIAL_PERMIS:
                announceMissingCameraEssentialPermissions();
                break;
            case STATE_SHOW_LOCATION_PERMS:
                announceMissingCameraLocationPermission();
                break;
            case STATE_DIALOG_NOTIF_PERMIS:
                announceMissingMonitorNotifPermission();
                break;
        }

        Button btnCamera = (Button)findViewById(R.id.button_camera);
        btnCamera.setOnClickListener(onModeButtonClick);
        Button btnMonitor = (Button)findViewById(R.id.button_monitor);
        btnMonitor.setOnClickListener(onModeButtonClick);
        // The monitor button is made invisible rather than gone, so it keeps its place in the
        // layout. The notice that monitoring is unavailable takes the opposite visibility.
        btnMonitor.setVisibility(ConsentUtils.isApi21Favour() ? View.VISIBLE : View.INVISIBLE);

        TextView monitorIsNotAvail = (TextView)findViewById(R.id.decide_no_monitor_text);
        monitorIsNotAvail.setVisibility(ConsentUtils.isApi21Favour() ? View.INVISIBLE : View.VISIBLE);

        TextView signOut = (TextView)findViewById(R.id.decide_sign_out);
        // Sign-out is wired to a text view, not a button.
        signOut.setOnClickListener( (v) -> btnLogOffClicked(v));

        TextView buildNo = (TextView)findViewById(R.id.decide_build_no);
        buildNo.setText(getString(R.string.app_build_no, AppSettings.getInstance(this).getAppVersionCode() ));

        Log2.rootTree.d("Created");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE, currentState);
        outState.putInt(GO_FOR, goFor);
        outState.putString(REGISTRATION_UUID, registrationUUIDString);
        outState.putInt(REGISTRATION_PROBLEMS_COUNTER, registrationProblemsCounter);
        super.onSaveInstanceState(outState);
    }

    private void observeCameraRegistration(String workMenagerUUID) {
        if(workMenagerUUID == null)
            return;
        Log2.rootTree.d("+++ now observing camera registration uuid=%s", workMenagerUUID);
        // The observer is tied to this activity's lifecycle and receives the job's current state
        // when it becomes active, then every later change.
        WorkManager.getInstance(getApplicationContext()).getWorkInfoByIdLiveData(UUID.fromString(workMenagerUUID)).observe(this, workInfoSnapshot -> {
            onCameraRegistrationChanged(workInfoSnapshot);
        });
    }


    /**
     * Ignored while a mode flow runs. The sign-out result is not inspected: both completion and an
     * exception end in finishLogout.
     */
    private void btnLogOffClicked(View v) {
        if(goFor>0)
            return;
        showProgressBar();
        try {
            AuthUI.getInstance().signOut(this).addOnCompleteListener(task -> onLogOutComplete(task));
        } catch ( Exception ex) {
            Log2.rootTree.e(ex, "Error signing out: %s", ex.getMessage());
            finishLogout();
        }
    }

    private void onLogOutComplete(Task task) {
        Log2.rootTree.d("Logout successful, mode set NOT_DECIDED, starting ScreenSlideActivity");
        finishLogout();
    }

    private void finishLogout() {
        // The stored mode is set to undecided before switching activity.
        AppSettings.getInstance(this).setIAm(AppSettings.MODE_NOT_DECIDED);
        startActivityAndFinish(ScreenSlideActivity.class);
    }

    /**
     * The new activity starts in a cleared task, so back cannot return here. With a null class the
     * activity only finishes.
     */
    private void startActivityAndFinish(Class<?> oneOfClasses) {
        if ( oneOfClasses != null ) {
            Intent screenSlideIntent = new Intent(this, oneOfClasses);
            screenSlideIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(screenSlideIntent);
        }
        finish();
    }

    private void observeMonitorRegistration(String workMenagerUUID){
        if(workMenagerUUID == null)
            return;
        Log2.rootTree.d("+++ now observing monitor registration uuid=%s", workMenagerUUID);
        WorkManager.getInstance(getApplicationContext()).getWorkInfoByIdLiveData(UUID.fromString(workMenagerUUID)).observe(this, workInfoSnapshot -> {
            onMonitorRegistrationChanged(workInfoSnapshot);
        });
    }

    /**
     * A null snapshot is ignored, and enqueued or running states leave the progress bar up.
     */
    private void onCameraRegistrationChanged(WorkInfo workInfoSnapshot){
        if(workInfoSnapshot != null) {
            // Check state
            WorkInfo.State workInfoState = workInfoSnapshot.getState();
            Log2.rootTree.d("Camera registration job state: %s", workInfoState.name());
            if (workInfoState == WorkInfo.State.SUCCEEDED) {
                // all was ok
                hideProgressBar();
                // Camera operation mode 0 starts CameraService before the status screen opens; any
                // other mode opens only the screen.
                if( AppSettings.getInstance(this).getCameraOperationMode() == 0 ) {
                    Log2.rootTree.d("Starting CameraService");
                    CameraService.startCameraApp(this, true, true);
                }
                Log2.rootTree.d("Starting CamStatusActivity");
                Intent goToCamStatus = new Intent(this, CamStatusActivity.class);
                // The dontCheckLocationServices extra is set to true, and the cleared task means
                // back does not return to this screen.
                goToCamStatus.putExtra("cz.renrotix.securitycamera.dontCheckLocationServices", true);
                goToCamStatus.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(goToCamStatus);
                finish();
            } else if (workInfoState == WorkInfo.State.FAILED || workInfoState == WorkInfo.State.CANCELLED) {
                cancelModeFlow();
                // Example: the first failed job raises the counter to 1 and shows the plain
                // failure text; a second failure raises it to 2, and from then on the retry text
                // is shown. The flow is reset so the user can tap a mode again.
                Toast.makeText(this, getString(++registrationProblemsCounter < 2 ? R.string.server_error_registr_failed : R.string.server_error_registr_retry), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same handling as onCameraRegistrationChanged, except that success opens the monitor activity
     * class chosen by ConsentUtils.
     */
    private void onMonitorRegistrationChanged(WorkInfo workInfoSnapshot){
        if(workInfoSnapshot != null) {
            // Check state
            WorkInfo.State workInfoState = workInfoSnapshot.getState();
            Log2.rootTree.d("Monitor registration job state: %s", workInfoState.name());
            if (workInfoState == WorkInfo.State.SUCCEEDED) {
                // all was ok
                hideProgressBar();
                Log2.rootTree.d("Monitor all set, starting MonitorActivity");
                startActivityAndFinish(ConsentUtils.getMonitorActivityClass());      // move to monitor screen
            } else if (workInfoState == WorkInfo.State.FAILED || workInfoState == WorkInfo.State.CANCELLED) {
                cancelModeFlow();
                Toast.makeText(this, getString(++registrationProblemsCounter < 2 ? R.string.server_error_registr_failed : R.string.server_error_registr_retry), Toast.LENGTH_LONG).show();
            }
        }
    }

}
