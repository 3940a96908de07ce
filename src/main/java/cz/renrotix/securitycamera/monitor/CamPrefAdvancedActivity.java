/*
 * Shows an advanced settings screen for one camera and hands the edited settings back to the
 * caller. The activity reads a camera parcel and ids from its launch intent and passes them as
 * arguments to the nested preference fragment. The fragment enables each setting (live feed,
 * focus, timestamp) only for camera app version codes high enough to support it. Edits made
 * through preference listeners are written into the fragment's cameraData settings map, except the
 * live feed state of older cameras, which goes to SharedPreferences at once. On Back or Up the
 * activity finds the fragment by tag and returns that settings map with RESULT_OK.
 */
package cz.renrotix.securitycamera.monitor;

import unnamed.BaseCameraSettings;

import unnamed.CameraEventReceiver;

import unnamed.Log2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import unnamed.LocalizedActivity;
import cz.renrotix.securitycamera.R;
import unnamed.AppConfig;
import unnamed.LiveFeedUtils;
import unnamed.CameraUtils;
import cz.renrotix.securitycamera.utils.ColorPickerExtendedPreference;
import unnamed.ColorPickerPreferenceDialog;
import cz.renrotix.securitycamera.utils.FocusPreference;
import unnamed.FocusPreferenceDialog;
import cz.renrotix.securitycamera.utils.LiveFeedPreference;
import unnamed.LiveFeedPreferenceDialog;


/**
 * Hosts the preference fragment and owns the result: setErrorAndFinish cancels, and
 * setResultAndFinish returns the fragment's settings.
 */
public class CamPrefAdvancedActivity extends LocalizedActivity {

    /**
     * The same tag is used when adding the fragment, when onCreate checks for a restored one, and
     * when setResultAndFinish fetches it, so all three must agree.
     */
    private static final String CAM_PREF_ADVANCED_FRAGMENT = "CamPrefAdvancedFragment";

    /**
     * Registered in onResume and unregistered in onPause, so it only receives while the screen is
     * in the foreground.
     */
    private CameraEventReceiver toastInformator;
    /**
     * Read from the intent parcel only on first creation; after recreation it comes back from the
     * saved state that onSaveInstanceState writes.
     */
    private String cameraName;

    /**
     * Loads camera data from its arguments or saved state, sets up each preference from
     * cameraData, and records user changes in cameraData's settings map, which the activity later
     * returns.
     */
    public static class CamPrefAdvancedFragment extends PreferenceFragmentCompat {

        private String userId;
        private String cameraId;
        private boolean isShared;
        private BaseCameraSettings cameraData;
        /**
         * Copied from cameraData once in onCreatePreferences; every version gate in this fragment
         * compares against it.
         */
        private int cameraVersionCode;
        /**
         * When true, the focus setting is shown disabled with no summary.
         */
        private boolean cameraNoChanged;

        /**
         * Finds where timestampColor sits in AppConfig.COLOR_PICKER_COLORS and uses that index
         * into COLOR_PICKER_COLOR_NAMES, so the two arrays must stay in the same order. When the
         * timestamp is off, the summary shows the R.string.off text whatever the color is.
         */
        private void colorPreferenceSetSummary(ColorPickerExtendedPreference preference, boolean isWriteTimestampEnabled, int timestampColor) {
            if(isWriteTimestampEnabled) {

                int colorText = CameraUtils.findColorIndex(AppConfig.COLOR_PICKER_COLORS, timestampColor);
                preference.setSummary(AppConfig.COLOR_PICKER_COLOR_NAMES[colorText]);
            } else {
                preference.setSummary(R.string.off);
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The XML is inflated before the early returns below, so the fragment has its
            // preference items even when the activity is being finished.
            setPreferencesFromResource(R.xml.cam_pref_advanced, rootKey);

            FragmentActivity activity = getActivity();
            Context context = getContext();
            // Without an attached activity or context, neither the error path nor
            // SharedPreferences can be reached, so nothing is configured.
            if(activity == null || context == null) {
                return;
            }

            // preferences from Bundle
            Bundle bundle = getArguments();
            // Saved state takes priority over the arguments because its cameraData already holds
            // edits made before recreation, while the arguments still hold the original intent
            // values.
            if(savedInstanceState != null) {
                userId = savedInstanceState.getString("cz.renrotix.securitycamera.userId");
                cameraId = savedInstanceState.getString("cz.renrotix.securitycamera.cameraId");
                isShared = savedInstanceState.getBoolean("cz.renrotix.securitycamera.cameraIsShared");
                cameraData = savedInstanceState.getParcelable("cz.renrotix.securitycamera.cameraData");
                cameraNoChanged = savedInstanceState.getBoolean("cz.renrotix.securitycamera.cameraNoChanged");
            } else {
                if(bundle == null) {
                    // With neither source there is nothing to edit, so the activity is cancelled.
                    Log2.rootTree.e("SavedInstanceState and args are null!");
                    ((CamPrefAdvancedActivity)activity).setErrorAndFinish();
                    return;
                }
                userId = bundle.getString("cz.renrotix.securitycamera.userId");
                cameraId = bundle.getString("cz.renrotix.securitycamera.cameraId");
                isShared = bundle.getBoolean("cz.renrotix.securitycamera.cameraIsShared");
                cameraData = bundle.getParcelable("cz.renrotix.securitycamera.cameraData");
                cameraNoChanged = bundle.getBoolean("cz.renrotix.securitycamera.cameraNoChanged");
            }
            // Both ids are needed: userId names the SharedPreferences file and cameraId is part of
            // the live feed key. If either is missing, the screen is cancelled.
            if(userId == null || cameraId == null) {
                ((CamPrefAdvancedActivity)activity).setErrorAndFinish();
                return;
            }
            // The thresholds used below are 55 for live feed, 93 and 95 for focus, 103 for the
            // timestamp and 106 for its color.
            cameraVersionCode = cameraData.getAppCodeVersion();

            // Live feed preference
            LiveFeedPreference liveFeedPreference =  findPreference("pref_cam_live_feed");
            if(liveFeedPreference != null) {
                // Below 55 the preference stays disabled with an upgrade hint. From 55 to 126 the
                // state is rebuilt from a stored boolean, and from 127 it is read from the
                // camera's own settings map.
                if(cameraVersionCode >= 55) {
                    String liveFeedState;
                    if(cameraVersionCode >= 127) {
                        // load live feed configuration including AHD (only camera version >= 127)
                        liveFeedState = cameraData.getSettingsString("lf", "AHD");
                    } else {
                        // as fall back use old configuration storage
                        // load sharedPreferences with HD video state
                        SharedPreferences cur_cameras = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
                        // The boolean defaults to true when never stored. For example, version 100
                        // with "hdVideo_" + cameraId missing gives "AHD", and with it stored as
                        // false gives "ASD".
                        boolean hdVideo = cur_cameras.getBoolean("hdVideo_" + cameraId, true);
                        liveFeedState = "A" + (hdVideo ? "HD" : "SD");
                    }
                    // The preference keeps this state string as its data, and the summary is
                    // derived from the same string.
                    liveFeedPreference.setData(liveFeedState);
                    liveFeedPreference.setSummary(LiveFeedUtils.liveFeedStateToSummary(context, liveFeedState));
                    // preference change listener
                    liveFeedPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                        // The listener checks the version again and writes to the same store the
                        // value was read from, so reopening the screen shows the new state.
                        String state =  (String)newValue;
                        if(cameraVersionCode >= 127) {
                            // for version 127 and above save as setting of whole device
                            cameraData.getSettings().put("lf", state);
                        } else {
                            // for other versions save to shared preference
                            SharedPreferences curCameras = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
                            // Older cameras keep only whether the state contains "HD": "AHD"
                            // stores true, and any state without "HD" stores false. The write is
                            // applied at once and is not part of the settings map the activity
                            // returns.
                            curCameras.edit().putBoolean("hdVideo_" + cameraId, state.contains("HD")).apply();
                        }
                        ((LiveFeedPreference) preference).setSummary(LiveFeedUtils.liveFeedStateToSummary(context, state));
                        // Returning true lets the preference accept the new value.
                        return true;
                    });

                    // enabled for camera version 55 or greater
                    liveFeedPreference.setEnabled(true);
                } else {
                    // not supported
                    liveFeedPreference.setSummary(getString(R.string.pref_cam_upgrade_cam));
                    liveFeedPreference.setEnabled(false);
                }
            }

            // Focus
            FocusPreference focusPreference = findPreference("pref_cam_focus");
            if(focusPreference != null) {
                // check if advanced focus supported
                int focusLimit = cameraData.getSettingsInt("focuM", 0);

                // The branches are checked in order and the first match wins. Version 94 with a
                // "cameraZoomSupported" key shows the common-camera message, and version 94
                // without it shows the upgrade hint. Only version 96 or later, with
                // cameraNoChanged false and a positive "focuM" value, gets an enabled focus
                // setting.
                if(cameraVersionCode < 93) {
                    focusPreference.setSummary(getString(R.string.pref_cam_upgrade_cam));
                    focusPreference.setEnabled(false);
                } else if(cameraData.getSettings().containsKey("cameraZoomSupported")) {
                    // common camera type
                    focusPreference.setSummary(getString(R.string.pref_cam_focus_not_supported, getString(R.string.pref_cam_focus_common_camera)));
                    focusPreference.setEnabled(false);
                } else if(cameraVersionCode <= 95) {
                    focusPreference.setSummary(getString(R.string.pref_cam_upgrade_cam));
                    focusPreference.setEnabled(false);
                } else if(cameraNoChanged) {
                    focusPreference.setSummary(null);
                    focusPreference.setEnabled(false);
                } else if(focusLimit <= 0) {
                    // retrieve camera facing
                    int[] cameras = CameraUtils.parseStringListToArrayInt(cameraData.getSettingsString("camerasList"));
                    // cameraNo defaults to 0 and, together with the parsed camera list, selects
                    // the facing name shown in the not-supported message.
                    int cameraNo = cameraData.getSettingsInt("cameraNo", 0);
                    focusPreference.setSummary(getString(R.string.pref_cam_focus_not_supported, CameraUtils.getCameraFacingName(context, cameras, cameraNo)));
                    focusPreference.setEnabled(false);
                } else {
                    // The stored focus value defaults to 0 and is passed with focusLimit as the
                    // preference's starting values.
                    int focusValue = cameraData.getSettingsInt("focus", 0);

                    // set limits
                    focusPreference.setInitialValues(focusLimit, focusValue);

                    // focus supported - set listeners
                    focusPreference.setEnabled(true);
                    focusPreference.setTitle(getString(R.string.pref_cam_focus_title));
                    focusPreference.setSummary(CameraUtils.getFocusDistanceText(context, focusValue));

                    focusPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                        int newFocusValue = (int)newValue;
                        FocusPreference fp = (FocusPreference) preference;
                        // The new value is only stored in the settings map here; the caller
                        // receives it when the activity returns that map.
                        cameraData.getSettings().put("focus", newFocusValue);
                        fp.setSummary(CameraUtils.getFocusDistanceText(context, newFocusValue));
                        return true;
                    });
                }

            }

            // Write Timestamp to the pictures and recording
            ColorPickerExtendedPreference writeTimestampPreference = findPreference("pref_cam_write_timestamp");
            if(writeTimestampPreference != null) {
                // update settings
                boolean isWriteTimestampEnabled = cameraData.getSettingsBoolean("wrTs");
                // The checked state comes from the "wrTs" setting.
                writeTimestampPreference.setChecked(isWriteTimestampEnabled);
                // only requires to set summary for older versions
                if(cameraVersionCode < 103) {
                    // Every version below 103 is also below 106, so the next check replaces this
                    // summary with the unsupported-color text.
                    writeTimestampPreference.setSummary(getString(R.string.pref_cam_upgrade_cam));
                }
                if(cameraVersionCode < 106) {
                    // timestamp color is not supported
                    writeTimestampPreference.setSummary(getString(R.string.pref_cam_timestamp_color_unsupported));
                } else {
                    // A camera without a stored "tsC" value starts with Color.RED.
                    int timestampColor = cameraData.getSettingsInt("tsC", Color.RED);
                    writeTimestampPreference.setColor(timestampColor);
                    // The summary uses the preference's own checked state and color, which were
                    // just set from the same settings.
                    colorPreferenceSetSummary(writeTimestampPreference, writeTimestampPreference.isChecked(), writeTimestampPreference.getColor());
                }
                // listen for change
                writeTimestampPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                    // Both keys are rewritten on every toggle, so turning the timestamp on also
                    // stores the color the preference currently holds.
                    cameraData.getSettings().put("wrTs", newValue);
                    cameraData.getSettings().put("tsC", ((ColorPickerExtendedPreference)preference).getColor());
                    // refresh summary
                    colorPreferenceSetSummary((ColorPickerExtendedPreference)preference, (Boolean) newValue, ((ColorPickerExtendedPreference)preference).getColor());
                    return true;
                });

                writeTimestampPreference.setOnColorChangedListener((preference, newValue) -> {
                    // Picking a color also switches the timestamp on, and the summary is built
                    // with the flag set to true so it names the color instead of showing off.
                    cameraData.getSettings().put("wrTs", true);
                    cameraData.getSettings().put("tsC", (int)newValue);
                    // refresh summary
                    colorPreferenceSetSummary((ColorPickerExtendedPreference)preference, true, (int)newValue);
                    return true;
                });

                // enable only for version 103 and higher
                writeTimestampPreference.setEnabled(cameraVersionCode >= 103);
            }
        }

        /**
         * Custom preference types need their own dialog fragment. The color picker is offered only
         * from version 106 and live feed only from 55; any other case falls back to the library
         * dialog.
         */
        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            if(getActivity() == null) {
                return;
            }

            // Try if the preference is one of our custom SecurityCamera preferences
            DialogFragment dialogFragment = null;
            String title = null;
            if (preference instanceof FocusPreference) {
                dialogFragment = FocusPreferenceDialog.newInstance(preference.getKey());
                title = "FocusPreferenceDialog";
            } else if(preference instanceof ColorPickerExtendedPreference && cameraData.getAppCodeVersion() >= 106) {
                dialogFragment = ColorPickerPreferenceDialog.newInstance(preference.getKey());
                title = "ColorPickerPreferenceDialog";
            } else if(preference instanceof LiveFeedPreference && cameraData.getAppCodeVersion() >= 55) {
                // The live feed dialog also receives the version code, along with the preference
                // key.
                dialogFragment = LiveFeedPreferenceDialog.newInstance(preference.getKey(), cameraVersionCode);
                title = "LiveFeedPreferenceDialog";
            }

            // If it was one of our custom Preferences, show its dialog
            if (dialogFragment != null) {
                // The target fragment is how the preference dialog finds the preference whose key
                // it was given.
                dialogFragment.setTargetFragment(this, 0);
                // The title string also serves as the fragment tag for the dialog.
                dialogFragment.show(getActivity().getSupportFragmentManager(), title);
            }
            // Could not be handled here. Try with the super method.
            else {
                super.onDisplayPreferenceDialog(preference);
            }
        }

        /**
         * Writes the same keys that onCreatePreferences reads, so cameraData with the user's
         * pending edits survives recreation.
         */
        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            outState.putString("cz.renrotix.securitycamera.userId", userId);
            outState.putString("cz.renrotix.securitycamera.cameraId", cameraId);
            outState.putBoolean("cz.renrotix.securitycamera.cameraIsShared", isShared);
            outState.putParcelable("cz.renrotix.securitycamera.cameraData", cameraData);
            outState.putBoolean("cz.renrotix.securitycamera.cameraNoChanged", cameraNoChanged);
        }

    }

    /**
     * Used when required input is missing; finishes with RESULT_CANCELED and no data.
     */
    private void setErrorAndFinish() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void setResultAndFinish() {
        // If the fragment is missing there are no settings to return, so the result is
        // RESULT_CANCELED.
        CamPrefAdvancedFragment fragment = (CamPrefAdvancedFragment)getSupportFragmentManager().findFragmentByTag(CAM_PREF_ADVANCED_FRAGMENT);

        if(fragment != null) {
            Intent data = new Intent();
            // The full settings map is returned, including keys the user did not touch and every
            // edit written by the listeners.
            data.putExtra("cz.renrotix.securitycamera.cameraSettings", fragment.cameraData.getSettings());
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back counts as confirming, not cancelling: the edited settings are returned with
        // RESULT_OK.
        setResultAndFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // get Intent parameters
        if(savedInstanceState == null) {
            Intent intent = getIntent();
            BaseCameraSettings cameraData_ = (BaseCameraSettings) intent.getParcelableExtra("cz.renrotix.securitycamera.cameraData");
            if(cameraData_ == null) {
                setErrorAndFinish();
                return;
            }
            cameraName = cameraData_.getName();
        } else {
            // After recreation the intent parcel is not read again; the name comes from the saved
            // state.
            cameraName = savedInstanceState.getString("cz.renrotix.securitycamera.cameraName");
        }

        setTitle(cameraName);

        // Display the fragment as the main content.
        FragmentManager fm = getSupportFragmentManager();
        PreferenceFragmentCompat pfAdvanced = (PreferenceFragmentCompat)fm.findFragmentByTag(CAM_PREF_ADVANCED_FRAGMENT);

        // After recreation the FragmentManager has already restored the fragment with its saved
        // state, so adding another would duplicate it.
        if (pfAdvanced == null) {
            Intent intent = getIntent();
            Bundle args = new Bundle();
            args.putString("cz.renrotix.securitycamera.userId",intent.getStringExtra("cz.renrotix.securitycamera.userId"));
            args.putString("cz.renrotix.securitycamera.cameraId",intent.getStringExtra("cz.renrotix.securitycamera.cameraId"));
            // Missing boolean extras default to false, so a missing cameraNoChanged leaves the
            // focus setting eligible.
            args.putBoolean("cz.renrotix.securitycamera.cameraIsShared",intent.getBooleanExtra("cz.renrotix.securitycamera.cameraIsShared", false));
            args.putParcelable("cz.renrotix.securitycamera.cameraData", intent.getParcelableExtra("cz.renrotix.securitycamera.cameraData"));
            args.putBoolean("cz.renrotix.securitycamera.cameraNoChanged", intent.getBooleanExtra("cz.renrotix.securitycamera.cameraNoChanged", false));
            fm.beginTransaction()
                    .replace(android.R.id.content, CamPrefAdvancedFragment.class, args, CAM_PREF_ADVANCED_FRAGMENT)
                    .commit();
        }

        // Toast message receiver
        toastInformator = new CameraEventReceiver(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //automatic handle on the home button
        if (id == android.R.id.home) {
            // The Up button returns the result the same way as Back.
            setResultAndFinish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        toastInformator.unregisterReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        toastInformator.registerReceiver();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeping the name lets the title be set after recreation without the intent parcel.
        outState.putString("cz.renrotix.securitycamera.cameraName", cameraName);
    }
}
