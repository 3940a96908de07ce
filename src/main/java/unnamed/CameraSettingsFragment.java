/*
 * Shows a camera's smart-home and IP-camera preference screen and reads and writes state held in
 * the activity-scoped CameraViewModel. Switch listeners copy each toggle straight into
 * BaseCameraSettings, while the IP credentials and the PIN are merged into the camera's document
 * in the Firestore "smarthome" collection, or kept only in memory in demo mode. When such a write
 * fails or a dialog is cancelled and nothing was stored before, the matching require switch and
 * setting are turned back off. onCreatePreferences assigns viewModel, and it, onStart and
 * onViewCreated all stop early when the view model reports missing data.
 */
package unnamed;

import cz.renrotix.securitycamera.R;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.material.color.MaterialColors;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import cz.renrotix.securitycamera.monitor.CamPreferencesActivity;
import cz.renrotix.securitycamera.utils.UserPasswordPreference;

import java.util.HashMap;
import java.util.Map;

public class CameraSettingsFragment extends BasePreferenceFragment {

    /**
     * Progress dialog shown while a Firestore write is pending; each completion handler dismisses
     * it and sets it back to null.
     */
    private ProgressDialog progress;
    /**
     * Assigned in onCreatePreferences; onStart, onViewCreated and the dialog callbacks dereference
     * it.
     */
    private CameraViewModel viewModel;

    private static void applySmartHomeData(CameraViewModel.SmartHomeData smartHomeData, DocumentSnapshot ds) {
        // Marked loaded before the exists check, so an absent document still counts as loaded and
        // onCreatePreferences does not query again.
        smartHomeData.ipCredentsLoaded = true;
        if (!ds.exists()) return;
        // The user name is taken only when both credential fields are present; the stored password
        // is not copied into the view model here.
        if (ds.contains("rtspUser") &&
                ds.contains("rtspPwd")) {
            smartHomeData.ipUserName = (String) ds.get("rtspUser");
        }

        // Only whether a PIN exists is recorded, not its value.
        smartHomeData.gaPinSet = ds.contains("pin");
    }

    public static void onSmartHomeDataLoaded(CameraViewModel.SmartHomeData smartHomeData, DocumentSnapshot ds) {
        applySmartHomeData(smartHomeData, ds);
    }

    private void startUserPasswordDialog(UserPasswordPreference preference) {
        androidx.fragment.app.FragmentActivity activity = this.getActivity();
        // A detached fragment has no activity, so no dialog is shown.
        if (activity == null) return;

        // Reloads the preference from the view model, because credentials read from Firestore may
        // arrive after onCreatePreferences set its first values.
        preference.setValues(viewModel.getSmartHomeData().ipUserName, viewModel.getSmartHomeData().ipUserPassword);

        UserPasswordPreferenceDialog dialogFrg = UserPasswordPreferenceDialog.newInstance(preference.getKey());
        // The target fragment lets the dialog send its result back to this fragment.
        dialogFrg.setTargetFragment(this, 0);
        dialogFrg.show(activity.getSupportFragmentManager(),
                "UserPasswordPrefDialog");
    }

    private static boolean openPinDialog(CamPreferencesActivity activity, Preference preference) {
        // Opens the activity's PIN dialog and reports the click as handled.
        activity.showSmartHomePinDialog();
        return true;

    }

    private static boolean updateSmarthomePinRequired(BaseCameraSettings cameraData, CameraViewModel.SmartHomeData smartHomeData, CamPreferencesActivity activity, Preference preference, Object newValue) {

        boolean newVal = (boolean) newValue;
        cameraData.setSmarthomePinRequired(newVal);

        // Turning the requirement on with no PIN stored asks for one; if that is cancelled or
        // fails to save, dialogPinCancelResult or handleDialogPinResult turns the switch back off.
        if (newVal) {
            //check validity of values
            if (!smartHomeData.gaPinSet) {
                activity.showSmartHomePinDialog();
            }
        }

        // Returning true lets the switch keep its new state before any PIN is saved.
        return true;
    }

    private static boolean updateSmarthomeEnabled(BaseCameraSettings cameraData, Preference preference, Object newValue) {
        // This toggle and the next two write straight through to the settings and always accept
        // the change; the cast expects the switch to supply a Boolean.
        boolean newVal = (boolean) newValue;
        cameraData.setSmarthomeEnabled(newVal);
        return true;
    }

    private static boolean updateIpCamEnabled(BaseCameraSettings cameraData, Preference preference, Object newValue) {
        boolean newVal = (boolean) newValue;
        cameraData.setIpCamEnabled(newVal);
        return true;
    }

    private static boolean updateIpExternalEnabled(BaseCameraSettings cameraData, Preference preference, Object newValue) {
        boolean newVal = (boolean) newValue;
        cameraData.setIpExternalEnabled(newVal);
        return true;
    }

    private void handleDialogPinResult(Task<Void> task) {
        // The progress dialog is cleared first, on success or failure alike.
        if (progress != null) progress.dismiss();
        progress = null;

        // The context may be null if the fragment detached while the write was pending, so toasts
        // are skipped then.
        Context context = getContext();
        if (task.isSuccessful()) {
            viewModel.getSmartHomeData().gaPinSet = true;
            if (context != null) Toast.makeText(context, StringResources.pref_cam_smarthome_pin_ok, Toast.LENGTH_SHORT).show();
        } else {
            // A failed write reverts the requirement only when no PIN was stored before; an
            // earlier PIN still backs it.
            if (!viewModel.getSmartHomeData().gaPinSet) {
                SwitchPreferenceCompat smartHomeFeature = findPreference("pref_cam_ga_require_pin");
                if (smartHomeFeature != null) {
                    smartHomeFeature.setChecked(false);
                }
                viewModel.getCameraData().setSmarthomePinRequired(false);
            }
            if (context != null) Toast.makeText(context, StringResources.pref_cam_smarthome_pin_error, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean updateIpPwdRequired(BaseCameraSettings cameraData, CameraViewModel.SmartHomeData smartHomeData, Preference preference, Object newValue) {
        boolean newVal = (boolean) newValue;
        cameraData.setIpPwdRequired(newVal);

        // Enabling the requirement with no user name on record opens the credentials dialog; a
        // cancelled or failed entry is reverted in handleIpCredentialsChange.
        if (newVal) {
            //check validity of values
            if (smartHomeData.ipUserName == null || smartHomeData.ipUserName.isEmpty()) {
                startUserPasswordDialog((UserPasswordPreference) findPreference("pref_cam_ip_change_pwd"));
            }
        }

        return true;
    }


    private boolean handleIpCredentialsChange(CameraViewModel.SmartHomeData smartHomeData, BaseCameraSettings cameraData, Context context, Preference preference, Object newValue) {
        // Captured before any change, so the failure paths know whether a user name existed before
        // this edit.
        final boolean noEarlierUserName = (smartHomeData.ipUserName == null || smartHomeData.ipUserName.isEmpty());

        // A null value reverts the require-password switch only when there is no earlier user name
        // to fall back on.
        if (newValue == null) {
            if (noEarlierUserName) {
                SwitchPreferenceCompat ipPwdRequired = findPreference("pref_cam_ip_require_pwd");
                if (ipPwdRequired != null) {
                    ipPwdRequired.setChecked(false);
                }
                cameraData.setIpPwdRequired(false);
            }
            return true;
        }

        // Index 0 holds the user name and index 1 the password.
        final String[] credentials = ((String[]) newValue);
        // Demo mode skips Firestore and keeps the credentials only in the view model.
        if (viewModel.isDemo()) {
            smartHomeData.ipUserName = credentials[0];
            smartHomeData.ipUserPassword = credentials[1];
            Toast.makeText(context, StringResources.pref_cam_ip_pwd_ok, Toast.LENGTH_LONG).show();

        } else {

            Map<String, Object> doc = new HashMap<>();
            doc.put("userId", viewModel.getUserId());
            doc.put("rtspUser", credentials[0]);
            doc.put("rtspPwd", credentials[1]);

            progress = ProgressDialog.show(context, "", getResources().getString(StringResources.pref_cam_ip_dialog_storing), true);


            // SetOptions.merge leaves the document's other fields, such as pin, in place.
            FirebaseFirestore.getInstance().collection("smarthome").document(viewModel.getCameraId())
                    .set(doc, SetOptions.merge())
                    .addOnCompleteListener(task -> {
                        if (progress != null) progress.dismiss();
                        progress = null;
                        // Local values change only after the write succeeds, so a failure keeps
                        // the previous credentials.
                        if (task.isSuccessful()) {
                            smartHomeData.ipUserName = credentials[0];
                            smartHomeData.ipUserPassword = credentials[1];
                            Toast.makeText(context, StringResources.pref_cam_ip_pwd_ok, Toast.LENGTH_LONG).show();
                        } else {
                            if (noEarlierUserName) {
                                SwitchPreferenceCompat ipPwdRequired = findPreference("pref_cam_ip_require_pwd");
                                if (ipPwdRequired != null) {
                                    ipPwdRequired.setChecked(false);
                                }
                                cameraData.setIpPwdRequired(false);
                            }
                            Toast.makeText(context, StringResources.pref_cam_ip_pwd_error, Toast.LENGTH_LONG).show();
                        }
                    });
        }

        // Returns true at once, before the write completes, so the preference accepts the edit
        // whatever the outcome.
        return true;
    }

    /**
     * Builds the screen from the view model and attaches the listeners; a Firestore read is
     * started if the credentials were never loaded.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Scoped to the activity, so the view model and its loaded data are shared with the
        // activity and outlive this fragment's recreation.
        viewModel = new ViewModelProvider(requireActivity()).get(CameraViewModel.class);
        // With missing data nothing is inflated and no listeners are attached.
        if (viewModel.isMissingData()) return;

        setPreferencesFromResource(R.xml.cam_pref_smarthome, rootKey);

        CamPreferencesActivity activity = (CamPreferencesActivity) requireActivity();
        Context context = requireContext();

        BaseCameraSettings cameraData = viewModel.getCameraData();
        CameraViewModel.SmartHomeData smartHomeData = viewModel.getSmartHomeData();
        // Only a successful read sets the loaded flag, so a failed read is tried again the next
        // time preferences are created.
        if (!smartHomeData.ipCredentsLoaded) {
            //read smart home feature in firestore
            FirebaseFirestore.getInstance().collection("smarthome").document(viewModel.getCameraId()).get()
                    .addOnSuccessListener(ds -> onSmartHomeDataLoaded(smartHomeData, ds));

        }

        // Every preference is null-checked, so a key absent from the XML is skipped; listeners go
        // through the public static on* wrappers.
        SwitchPreferenceCompat smartHomeFeature = findPreference("pref_cam_smarthome_enabled");
        if (smartHomeFeature != null) {
            smartHomeFeature.setChecked(cameraData.isSmarthomeEnabled());
            smartHomeFeature.setOnPreferenceChangeListener((preference, newValue) -> onSmarthomeEnabledChange(cameraData, preference, newValue));
        }

        SwitchPreferenceCompat smartHomeRequirePin = findPreference("pref_cam_ga_require_pin");
        if (smartHomeRequirePin != null) {
            smartHomeRequirePin.setChecked(cameraData.isSmarthomePinRequired());
            smartHomeRequirePin.setOnPreferenceChangeListener((preference, newValue) -> updateSmarthomePinRequired(cameraData, smartHomeData, activity, preference, newValue));
        }

        Preference changePin = findPreference("pref_cam_ga_change_pin");
        if (changePin != null) {
            changePin.setOnPreferenceClickListener(preference -> onChangePinClick(activity, preference));
        }

        SwitchPreferenceCompat ipCamFeature = findPreference("pref_cam_ip_feature");
        if (ipCamFeature != null) {
            ipCamFeature.setChecked(cameraData.isIpCamEnabled());
            ipCamFeature.setOnPreferenceChangeListener((preference, newValue) -> onIpCamEnabledChange(cameraData, preference, newValue));
        }

        SwitchPreferenceCompat ipCamReqPwd = findPreference("pref_cam_ip_require_pwd");
        if (ipCamReqPwd != null) {
            ipCamReqPwd.setChecked(cameraData.isIpPwdRequired());
            ipCamReqPwd.setOnPreferenceChangeListener(
                    (preference, newValue) -> onIpPwdRequiredChange(this, cameraData, smartHomeData, preference, newValue));

        }

        UserPasswordPreference changePassword = findPreference("pref_cam_ip_change_pwd");
        if (changePassword != null) {
            // These are the values known at creation; startUserPasswordDialog reloads them when
            // the dialog opens.
            changePassword.setValues(smartHomeData.ipUserName, smartHomeData.ipUserPassword);
            changePassword.setOnPreferenceChangeListener((preference, newValue) -> onIpCredentialsChange(this, smartHomeData, cameraData, context, preference, newValue));
        }

        Preference showIpAddr = findPreference("pref_cam_show_ip_addr");
        if (showIpAddr != null) {
            String ipv4 = cameraData.getIpv4();
            // Without an IPv4 address the item is disabled and shows a fallback summary instead.
            showIpAddr.setEnabled(ipv4 != null);
            if (ipv4 == null) {
                showIpAddr.setSummary(getString(StringResources.pref_cam_ip_no_ipv4));
            } else {
                showIpAddr.setSummary(ipv4);
            }
        }

        SwitchPreferenceCompat ipCamExtIp = findPreference("pref_cam_ip_external_ip");
        if (ipCamExtIp != null) {
            ipCamExtIp.setChecked(cameraData.isIpExternalEnabled());
            ipCamExtIp.setOnPreferenceChangeListener((preference, newValue) -> onIpExternalEnabledChange(cameraData, preference, newValue));
        }

    }


    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // The custom preference needs its own dialog fragment; other preference types use the
        // default dialog.
        if (preference instanceof UserPasswordPreference) {
            startUserPasswordDialog((UserPasswordPreference) preference);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Skips the title when data is missing, matching the early return in onCreatePreferences.
        if (viewModel.isMissingData()) return;

        CamPreferencesActivity activity = (CamPreferencesActivity) requireActivity();

        activity.setTopAppBarDefault(StringResources.pref_cam_smarthome_title);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (viewModel.isMissingData()) return;

        // Uses the theme's window background and falls back to white if the attribute can't be
        // resolved.
        view.setBackgroundColor(MaterialColors.getColor(requireContext(),
                android.R.attr.windowBackground, Color.WHITE));

        // The provider is bound to the view lifecycle at RESUMED, so the help menu shows only
        // while this screen is resumed and goes away with its view.
        requireActivity().addMenuProvider(new MenuProvider() {
                    @Override
                    public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                        menuInflater.inflate(R.menu.mon_prefs_smarhome, menu);
                    }

                    @Override
                    public boolean onMenuItemSelected(MenuItem menuItem) {
                        // Any failure to open the browser is logged instead of crashing the
                        // screen.
                        try {
                            CamPreferencesActivity activity = (CamPreferencesActivity) requireActivity();
                            final int itemId = menuItem.getItemId();
                            if (itemId == ViewIds.action_smarthome_help_ga) {
                                activity.startBrowser("https://vendor.example/help/camera-smart-home.html");
                                return true;
                            }
                            if (itemId == ViewIds.action_smarthome_help_ip) {
                                activity.startBrowser("https://vendor.example/help/camera-ip.html");
                                return true;
                            }
                            if (itemId == ViewIds.action_smarthome_help_advanced) {
                                activity.startBrowser("https://vendor.example/help/camera-ip-advanced.html");
                                return true;
                            }

                        } catch (Throwable e) {
                            Log2.rootTree.e("Cannot start default app to open help page");
                        }
                        // Unrecognised items return false so other menu providers can handle them.
                        return false;
                    }

                    @Override
                    public void onMenuClosed(@NonNull Menu menu) {

                    }

                    @Override
                    public void onPrepareMenu(@NonNull Menu menu) {

                    }
                },
                getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    /**
     * Public static entry points that forward to the private handlers; the listeners in
     * onCreatePreferences call these.
     */
    public static boolean onSmarthomeEnabledChange(BaseCameraSettings cameraData, Preference preference, Object newValue) {
        return updateSmarthomeEnabled(cameraData, preference, newValue);
    }

    public static boolean onSmarthomePinRequiredChange(BaseCameraSettings cameraData, CameraViewModel.SmartHomeData smartHomeData, CamPreferencesActivity activity, Preference preference, Object newValue) {
        return updateSmarthomePinRequired(cameraData, smartHomeData, activity, preference, newValue);
    }

    public static boolean onChangePinClick(CamPreferencesActivity activity, Preference preference) {
        return openPinDialog(activity, preference);
    }

    /**
     * Called from the completion listener of the PIN write in dialogPinOkResult.
     */
    public static void onDialogPinResult(CameraSettingsFragment frg, Task<Void> task) {
        frg.handleDialogPinResult(task);
    }

    public static boolean onIpCamEnabledChange(BaseCameraSettings cameraData, Preference preference, Object newValue) {
        return updateIpCamEnabled(cameraData, preference, newValue);
    }

    public static boolean onIpPwdRequiredChange(CameraSettingsFragment frg, BaseCameraSettings cameraData, CameraViewModel.SmartHomeData smartHomeData, Preference preference, Object newValue) {
        return frg.updateIpPwdRequired(cameraData, smartHomeData, preference, newValue);
    }

    public static boolean onIpCredentialsChange(CameraSettingsFragment frg, CameraViewModel.SmartHomeData smartHomeData, BaseCameraSettings cameraData, Context context, Preference preference, Object newValue) {
        return frg.handleIpCredentialsChange(smartHomeData, cameraData, context, preference, newValue);
    }

    public static boolean onIpExternalEnabledChange(BaseCameraSettings cameraData, Preference preference, Object newValue) {
        return updateIpExternalEnabled(cameraData, preference, newValue);
    }

    public void dialogPinCancelResult() {
        // After a cancel the requirement stays on only if a PIN was already stored.
        if (!viewModel.getSmartHomeData().gaPinSet) {
            SwitchPreferenceCompat smartHomeFeature = findPreference("pref_cam_ga_require_pin");
            if (smartHomeFeature != null) {
                smartHomeFeature.setChecked(false);
            }
            viewModel.getCameraData().setSmarthomePinRequired(false);
        }
    }

    public void dialogPinOkResult(String newVal) {

        // Demo mode marks the PIN as set without storing it anywhere.
        if (viewModel.isDemo()) {
            viewModel.getSmartHomeData().gaPinSet = true;
            Toast.makeText(getContext(), StringResources.pref_cam_smarthome_pin_ok, Toast.LENGTH_SHORT).show();
        } else {
            Context context = getContext();
            // A detached fragment stores nothing and shows no progress.
            if (context == null) return;

            Map<String, Object> doc = new HashMap<>();
            doc.put("userId", viewModel.getUserId());
            doc.put("pin", newVal);

            progress = ProgressDialog.show(context, "", getResources().getString(StringResources.pref_cam_smarthome_pin_storing), true);
            FirebaseFirestore ds = FirebaseFirestore.getInstance();
            // Merges userId and pin into the camera's document; the outcome reaches
            // handleDialogPinResult through onDialogPinResult.
            ds.collection("smarthome").document(viewModel.getCameraId())
                    .set(doc, SetOptions.merge())
                    .addOnCompleteListener(task -> onDialogPinResult(this, task));
        }

    }
}
