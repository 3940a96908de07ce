/*
 * Builds the advanced camera settings screen from the shared CameraViewModel and writes user
 * changes back into that camera's settings. onCreatePreferences runs first, assigns the viewModel
 * field that the later callbacks read, and only when data is present inflates the XML and
 * configures the live feed, focus, center metering and timestamp preferences by the camera's app
 * code version and reported capabilities. Enabled preferences get change listeners that store the
 * new value in the BaseCameraSettings map, or for older live feed in shared preferences, and
 * refresh their summaries. onDisplayPreferenceDialog swaps in custom dialogs for three preference
 * types.
 */
package unnamed;

import com.google.android.material.color.MaterialColors;

import androidx.lifecycle.ViewModelProvider;

import cz.renrotix.securitycamera.R;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import cz.renrotix.securitycamera.monitor.CamPreferencesActivity;
import cz.renrotix.securitycamera.utils.ColorPickerExtendedPreference;
import cz.renrotix.securitycamera.utils.FocusPreference;
import cz.renrotix.securitycamera.utils.LiveFeedPreference;

import java.util.HashMap;

public class SettingsPreferenceFragment extends BasePreferenceFragment {
    /**
     * Assigned in onCreatePreferences; onViewCreated, onStart, onDisplayPreferenceDialog and
     * handleLiveFeedChange all depend on that having run first.
     */
    private CameraViewModel viewModel;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The theme's windowBackground is applied only when data is present, with white as the
        // fallback if the attribute cannot be resolved.
        if (!viewModel.isMissingData()) {
            view.setBackgroundColor(MaterialColors.getColor(requireContext(), android.R.attr.windowBackground, Color.WHITE));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without data the top bar is left untouched; otherwise the cast requires the host
        // activity to be a CamPreferencesActivity.
        if (viewModel.isMissingData()) {
            return;
        }
        ((CamPreferencesActivity) requireActivity()).setTopAppBarDefault(R.string.pref_cam_advanced_title);
    }

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        // Scoping the provider to the activity makes this fragment share one CameraViewModel
        // instance with the activity instead of creating its own.
        CameraViewModel cameraViewModel = new ViewModelProvider(requireActivity()).get(CameraViewModel.class);
        viewModel = cameraViewModel;
        // With missing data no preferences are inflated and the screen stays empty.
        if (!cameraViewModel.isMissingData()) {
            setPreferencesFromResource(R.xml.cam_pref_advanced, rootKey);

            Context context = requireContext();
            BaseCameraSettings cameraData = viewModel.getCameraData();
            int appCodeVersion = cameraData.getAppCodeVersion();
            LiveFeedPreference liveFeedPreference = findPreference("pref_cam_live_feed");
            // findPreference returns null when the key is absent from the XML, so each block is
            // guarded separately.
            if (liveFeedPreference != null) {
                if (appCodeVersion >= 55) {
                    String liveFeedState;
                    // From version 127 the state comes from the camera setting "lf" with "AHD" as
                    // default; before that it is rebuilt from a per-user shared-preferences flag
                    // keyed by camera id, so true gives "AHD" and false gives "ASD".
                    if (appCodeVersion >= 127) {
                        liveFeedState = cameraData.getSettingsString("lf", "AHD");
                    } else {
                        liveFeedState = "A".concat(context.getSharedPreferences(viewModel.getUserId(), Context.MODE_PRIVATE)
                                .getBoolean("hdVideo_" + viewModel.getCameraId(), true) ? "HD" : "SD");
                    }
                    liveFeedPreference.setData(liveFeedState);
                    liveFeedPreference.setSummary(LiveFeedUtils.liveFeedStateToSummary(context, liveFeedState));
                    // The listener captures appCodeVersion and cameraData, so the write path in
                    // handleLiveFeedChange matches the read path chosen above.
                    liveFeedPreference.setOnPreferenceChangeListener((preference, newValue) ->
                            handleLiveFeedChange(appCodeVersion, cameraData, context, preference, newValue));
                    liveFeedPreference.setEnabled(true);
                } else {
                    liveFeedPreference.setSummary(getString(R.string.pref_cam_upgrade_cam));
                    liveFeedPreference.setEnabled(false);
                }
            }
            FocusPreference focusPreference = findPreference("pref_cam_focus");
            if (focusPreference != null) {
                int focusMinDistance = cameraData.getSettingsInt("focuM", 0);
                // Order matters: below 93 asks for an upgrade; then any "cameraZoomSupported" key
                // reports focus unsupported; then 93 to 95 asks for an upgrade; for example
                // version 94 with that key shows the not-supported message, not the upgrade one.
                if (appCodeVersion < 93) {
                    focusPreference.setSummary(getString(R.string.pref_cam_upgrade_cam));
                    focusPreference.setEnabled(false);
                } else if (cameraData.getSettings().containsKey("cameraZoomSupported")) {
                    focusPreference.setSummary(getString(R.string.pref_cam_focus_not_supported, getString(R.string.pref_cam_focus_common_camera)));
                    focusPreference.setEnabled(false);
                } else if (appCodeVersion <= 95) {
                    focusPreference.setSummary(getString(R.string.pref_cam_upgrade_cam));
                    focusPreference.setEnabled(false);
                } else if (viewModel.getOriginalCameraNo() != cameraData.getCameraNo()) {
                    focusPreference.setSummary(null);
                    focusPreference.setEnabled(false);
                } else if (focusMinDistance <= 0) {
                    // The facing name comes from the parsed "camerasList" integers and "cameraNo",
                    // which defaults to 0.
                    focusPreference.setSummary(getString(R.string.pref_cam_focus_not_supported, CameraUtils.getCameraFacingName(context, CameraUtils.parseStringListToArrayInt(cameraData.getSettingsString("camerasList")), cameraData.getSettingsInt("cameraNo", 0))));
                    focusPreference.setEnabled(false);
                } else {
                    int focusDistance = cameraData.getSettingsInt("focus", 0);
                    focusPreference.setInitialValues(focusMinDistance, focusDistance);
                    focusPreference.setEnabled(true);
                    focusPreference.setTitle(getString(R.string.pref_cam_focus_title));
                    focusPreference.setSummary(CameraUtils.getFocusDistanceText(context, focusDistance));
                    focusPreference.setOnPreferenceChangeListener((preference, newValue) ->
                            handleFocusChange(cameraData, context, preference, newValue));
                }
            }
            SwitchPreferenceCompat meteringPreference = findPreference("pref_cam_metering_center");
            if (meteringPreference != null) {
                // Universal value slot 0 holds center-metering support and slot 1 its current
                // state; a null or 0 support value disables the switch.
                Integer centerMeteringSupported = cameraData.getSettingsUniValueAsInt(0);
                if (appCodeVersion < 187) {
                    meteringPreference.setSummary(getString(R.string.pref_cam_upgrade_cam));
                    meteringPreference.setEnabled(false);
                } else if (centerMeteringSupported == null || centerMeteringSupported == 0) {
                    meteringPreference.setSummary(getString(R.string.pref_cam_center_metering_not_supported));
                    meteringPreference.setEnabled(false);
                } else {
                    String centerMetering = cameraData.getSettingsUniValue(1);
                    // Checked unless slot 1 is null or "0", so "1" checks it.
                    meteringPreference.setChecked(!(centerMetering == null || centerMetering.equals("0")));
                    meteringPreference.setOnPreferenceChangeListener((preference, newValue) ->
                            handleMeteringChange(cameraData, preference, newValue));
                    meteringPreference.setEnabled(true);
                }
            }
            ColorPickerExtendedPreference timestampPreference = findPreference("pref_cam_write_timestamp");
            if (timestampPreference != null) {
                // The checked state is loaded from "wrTs" for every version, even when the
                // preference ends up disabled.
                timestampPreference.setChecked(cameraData.getSettingsBoolean("wrTs"));
                if (appCodeVersion < 103) {
                    timestampPreference.setSummary(getString(R.string.pref_cam_upgrade_cam));
                } else if (appCodeVersion < 106) {
                    timestampPreference.setSummary(getString(R.string.pref_cam_timestamp_color_unsupported));
                } else {
                    // The colour is shown only from version 106, with red used when "tsC" is
                    // absent.
                    timestampPreference.setColor(cameraData.getSettingsInt("tsC", Color.RED));
                    colorPreferenceSetSummary(timestampPreference, timestampPreference.isChecked(), timestampPreference.getColor());
                }
                // Listeners are attached for every version, but setEnabled below turns the
                // preference off under 103; from 103 to 105 the switch works while no colour
                // dialog is offered.
                timestampPreference.setOnPreferenceChangeListener((preference, newValue) ->
                        handleTimestampEnabledChange(cameraData, preference, newValue));
                timestampPreference.setOnColorChangedListener((preference, newValue) ->
                        handleColorPickerSelected(cameraData, preference, newValue));
                timestampPreference.setEnabled(appCodeVersion >= 103);
            }
        }
    }

    @Override
    public void onDisplayPreferenceDialog(@Nullable Preference preference) {
        // Without an attached activity there is no fragment manager to show a dialog, so nothing
        // happens.
        if (getActivity() != null) {
            int appCodeVersion = viewModel.getCameraData().getAppCodeVersion();
            if (preference instanceof FocusPreference) {
                FocusPreferenceDialog focusDialog = FocusPreferenceDialog.newInstance(preference.getKey());
                // The target fragment links the dialog back to this fragment so it can reach the
                // preference it edits.
                focusDialog.setTargetFragment(this, 0);
                focusDialog.show(getActivity().getSupportFragmentManager(), "FocusPreferenceDialog");
            } else if ((preference instanceof ColorPickerExtendedPreference) && appCodeVersion >= 106) {
                ColorPickerPreferenceDialog colorPickerDialog = ColorPickerPreferenceDialog.newInstance(preference.getKey());
                colorPickerDialog.setTargetFragment(this, 0);
                colorPickerDialog.show(getActivity().getSupportFragmentManager(), "ColorPickerPreferenceDialog");
            } else if ((preference instanceof LiveFeedPreference) && appCodeVersion >= 55) {
                LiveFeedPreferenceDialog liveFeedDialog = LiveFeedPreferenceDialog.newInstance(preference.getKey(), appCodeVersion);
                liveFeedDialog.setTargetFragment(this, 0);
                liveFeedDialog.show(getActivity().getSupportFragmentManager(), "LiveFeedPreferenceDialog");
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        } else {
            return;
        }
    }

    /**
     * Picking a colour also switches the timestamp on, storing "wrTs" as true together with the
     * new colour, and the summary shows that colour's name.
     */
    private final boolean handleColorPickerSelected(BaseCameraSettings baseCameraSettings, Preference preference, Object newValue) {
        baseCameraSettings.getSettings().put("wrTs", Boolean.TRUE);
        baseCameraSettings.getSettings().put("tsC", newValue);
        colorPreferenceSetSummary((ColorPickerExtendedPreference) preference, true, (Integer) newValue);
        return true;
    }

    /**
     * The current colour is written too, so "tsC" exists even if no colour was ever picked; the
     * summary uses newValue because the switch's checked state is updated only after this listener
     * returns true.
     */
    private final boolean handleTimestampEnabledChange(BaseCameraSettings baseCameraSettings, Preference preference, Object newValue) {
        baseCameraSettings.getSettings().put("wrTs", newValue);
        HashMap<String, Object> settings = baseCameraSettings.getSettings();
        ColorPickerExtendedPreference colorPickerExtendedPreference = (ColorPickerExtendedPreference) preference;
        settings.put("tsC", colorPickerExtendedPreference.getColor());
        colorPreferenceSetSummary(colorPickerExtendedPreference, (Boolean) newValue, colorPickerExtendedPreference.getColor());
        return true;
    }

    /**
     * Stores the new distance under "focus" and rewrites the summary as focus distance text.
     */
    private static boolean handleFocusChange(BaseCameraSettings baseCameraSettings, Context context, Preference preference, Object newValue) {
        int focusDistance = (Integer) newValue;
        FocusPreference focusPreference = (FocusPreference) preference;
        baseCameraSettings.getSettings().put("focus", focusDistance);
        focusPreference.setSummary(CameraUtils.getFocusDistanceText(context, focusDistance));
        return true;
    }

    private static boolean handleMeteringChange(BaseCameraSettings baseCameraSettings, Preference preference, Object newValue) {
        // Writes "1" or "0" into slot 1, the same form onCreatePreferences reads back.
        baseCameraSettings.setSettingsUniValue(1, (Boolean) newValue ? "1" : "0");
        return true;
    }

    /**
     * Mirrors the read in onCreatePreferences: from 127 the state goes into "lf"; before that only
     * an HD flag survives, true for any state containing "HD", so "ASD" stores false.
     */
    private final boolean handleLiveFeedChange(int appCodeVersion, BaseCameraSettings baseCameraSettings, Context context, Preference preference, Object newValue) {
        String liveFeedState = (String) newValue;
        if (appCodeVersion >= 127) {
            baseCameraSettings.getSettings().put("lf", liveFeedState);
        } else {
            context.getSharedPreferences(viewModel.getUserId(), Context.MODE_PRIVATE).edit()
                    .putBoolean("hdVideo_" + viewModel.getCameraId(), liveFeedState.contains("HD")).apply();
        }
        ((LiveFeedPreference) preference).setSummary(LiveFeedUtils.liveFeedStateToSummary(context, liveFeedState));
        return true;
    }

    private void colorPreferenceSetSummary(ColorPickerExtendedPreference colorPickerExtendedPreference, boolean enabled, int color) {
        if (enabled) {
            // The colour is looked up in COLOR_PICKER_COLORS and the name taken at the same index
            // of COLOR_PICKER_COLOR_NAMES, so both arrays must stay in the same order.
            int colorIndex = CameraUtils.findColorIndex(AppConfig.COLOR_PICKER_COLORS, color);
            colorPickerExtendedPreference.setSummary(AppConfig.COLOR_PICKER_COLOR_NAMES[colorIndex]);
            return;
        }
        // A disabled timestamp shows the off string whatever colour is stored.
        colorPickerExtendedPreference.setSummary(R.string.off);
    }
}
