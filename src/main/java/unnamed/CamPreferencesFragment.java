/*
 * Builds and drives the camera settings screen. It reads one camera's settings from an
 * activity-scoped CameraViewModel, fills each preference's values, summary and enabled state, and
 * attaches a change or click handler to each. Every change handler writes the new value straight
 * into the map returned by camData.getSettings(), refreshes the affected summary and returns true
 * so the preference keeps the value. Changing the picture size, the video size or the recording
 * method can reshape the motion-block grid through changeBlockCounts, which depends on
 * cameraVersionCode being set in onCreatePreferences. Changes to the motion, home detection and
 * scheduler switches all end in updateMotionDetectionSwitches, which recomputes the related
 * summaries, and onStart repeats that call.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreferenceCompat;

import androidx.core.math.MathUtils;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;

import cz.renrotix.securitycamera.R;
import cz.renrotix.securitycamera.common.SCException;
import cz.renrotix.securitycamera.monitor.CamPreferencesActivity;
import cz.renrotix.securitycamera.utils.ExtendedSwitchPreference;
import cz.renrotix.securitycamera.utils.OverheatDialog;
import cz.renrotix.securitycamera.utils.OverheatPreference;
import cz.renrotix.securitycamera.utils.SensitivityPreference;
import cz.renrotix.securitycamera.utils.SirenExtendedPreference;
import cz.renrotix.securitycamera.utils.TorchPreference;
import cz.renrotix.securitycamera.utils.ZoomPreference;
import cz.renrotix.securitycamera.utils.ZoomPreferenceDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * Every findPreference result below is null-checked, so a key missing from R.xml.cam_preferences
 * silently skips that setup instead of failing.
 */
public class CamPreferencesFragment extends BasePreferenceFragment {

	/**
	 * Camera app version from getAppCodeVersion, stored in onCreatePreferences and 0 before that.
	 * changeBlockCounts uses it to decide how many fields the blockCount string gets, and the
	 * torch dialog receives it as an argument.
	 */
	private int cameraVersionCode;

	/**
	 * Scoped to the hosting activity, so the activity and sibling fragments see the same camera
	 * data. It is assigned in onCreatePreferences and read by the helper methods, which therefore
	 * must not run before it.
	 */
	private CameraViewModel viewModel;



	/**
	 * Re-derives the motion-block grid when the image aspect ratio changes. The width in blocks is
	 * kept, the height is interpolated between the two ratios, and the mask is resampled onto the
	 * new grid. nfbStart and nfbEnd are then rescaled linearly over the number of unmasked blocks.
	 * All three settings are written only at the end, so a parse failure leaves the old values in
	 * place.
	 */
	private void changeBlockCounts(String oldImageSize, String newImageSize) {
		try {
			BaseCameraSettings camData = viewModel.getCameraData();

			int oldImageRatio = CameraUtils.getImageRatio(oldImageSize);
			int newImageRatio = CameraUtils.getImageRatio(newImageSize);

			// nothing to change if the image ratio stays the same
			if (oldImageRatio == newImageRatio)
				return;

			// read original blocks information
			String oldBlockCountStr = camData.getSettingsString("blockCount");
			// For a value such as "16x12x3x40x0", split gives five parts. Parts 0 and 1 are always
			// read, and later parts only when present, so a plain two-field "16x12" still parses.
			String[] oldBlockSizeArr = oldBlockCountStr.split("x");
			int oldBlocksW = Integer.parseInt(oldBlockSizeArr[0]);
			int oldBlocksH = Integer.parseInt(oldBlockSizeArr[1]);

			// calculate new blocks information
			int newBlocksH = CameraUtils.interpolateBlocksCount(oldImageRatio, newImageRatio, oldBlocksH);
			String oldMask = camData.getSettingsString("maskedBlocks");
			String newMask = CameraUtils.interpolateMask(oldBlocksW, oldBlocksH, oldBlocksW, newBlocksH, oldMask);

			int oldMaskedCount = CameraUtils.countMaskedBlocks(oldMask);
			int oldTotalBlocksCount = oldBlocksW * oldBlocksH;
			// The masked count is clamped to total minus one so that at least one motion block
			// remains. For example, 10x8 with all 80 blocks masked still yields
			// oldMotionBlocksCount 1, which keeps the clamp ranges below from being empty.
			int oldMotionBlocksCount = oldTotalBlocksCount - MathUtils.clamp(oldMaskedCount, 0, oldTotalBlocksCount - 1);
			int newMotionBlocksCount = oldBlocksW * newBlocksH - CameraUtils.countMaskedBlocks(newMask);

			// calculate alarm blocks
			int nfbStart = 1;
			int nfbEnd = oldMotionBlocksCount;
			if (oldBlockSizeArr.length >= 3)
				nfbStart = Integer.parseInt(oldBlockSizeArr[2]);
			nfbStart = MathUtils.clamp(nfbStart, 1, oldMotionBlocksCount);
			if (oldBlockSizeArr.length >= 4)
				nfbEnd = Integer.parseInt(oldBlockSizeArr[3]);
			// nfbStart defaults to 1 and nfbEnd to the whole motion count. After both clamps, 1 <=
			// nfbStart <= nfbEnd <= oldMotionBlocksCount holds even when the stored fields are out
			// of range.
			nfbEnd = MathUtils.clamp(nfbEnd, nfbStart, oldMotionBlocksCount);
			int nfbStartNew = 1;
			int nfbEndNew = newMotionBlocksCount;
			// With a single old motion block the ratio below would divide by zero, so the defaults
			// (1 and the full new count) are kept instead.
			if (oldMotionBlocksCount > 1) {
				// Maps the range 1..old linearly onto 1..new and rounds. With old 100, new 80 and
				// nfbStart 10: 9 * 79 / 99 + 1 = 8.18, giving 8. nfbEnd 100 maps to 99 * 79 / 99 +
				// 1 = 80, the new maximum.
				nfbStartNew = Math.round( (float)(nfbStart - 1) * (newMotionBlocksCount - 1) / (oldMotionBlocksCount - 1) + 1.0F );
				nfbEndNew = Math.round( (float)(nfbEnd - 1) * (newMotionBlocksCount - 1) / (oldMotionBlocksCount - 1) + 1.0F );
			}

			// calculate lmb
			int lmb = 0;
			// lmb is carried over unchanged rather than rescaled. It defaults to 0 when the stored
			// string has fewer than five fields.
			if (oldBlockSizeArr.length >= 5)
				lmb = Integer.parseInt(oldBlockSizeArr[4]);

			// build new block count string
			String newBlockCount = oldBlocksW + "x" + newBlocksH;
			// Fields are appended by camera version, and the thresholds are cumulative. Below 127
			// only WxH is written; from 127 nfbStart is added, from 145 also nfbEnd, and from 156
			// also lmb.
			if (cameraVersionCode >= 127)
				newBlockCount += "x" + nfbStartNew;
			if (cameraVersionCode >= 145)
				newBlockCount += "x" + nfbEndNew;
			if (cameraVersionCode >= 156)
				newBlockCount += "x" + lmb;

			Log2.rootTree.d("Changing block counts %1$s -> %2$s", oldBlockCountStr, newBlockCount);

			// This is the live settings map, so the puts are seen at once by every holder of
			// camData. blockCountsList is rebuilt for the new ratio so the block options match the
			// new grid.
			HashMap<String, Object> settings = camData.getSettings();
			settings.put("blockCount", newBlockCount);
			settings.put("maskedBlocks", newMask);
			settings.put("blockCountsList", CameraUtils.getBlockCountsList(newImageRatio));
		}
		catch (NumberFormatException | SCException e) {
			// Only number-format and SCException failures are caught here. They are logged, and
			// the settings stay as they were before the call.
			Log2.rootTree.e(e, "Error interpolating new blocks or mask %s", e.getMessage());
		}
	}


	/**
	 * Stores the raw Boolean from the switch, then refreshes the summaries, because the motion
	 * switch's summary differs between on and off.
	 */
	private boolean handleTurnedOnChange(BaseCameraSettings camData, Preference preference, Object newValue) {
		// save settings change
		camData.getSettings().put("turnedOn", newValue);

		updateMotionDetectionSwitches();

		return true;
	}

	/**
	 * newValue arrives as the entry value string and is parsed back to the int camera number. The
	 * selected camera is shown in the title, not the summary.
	 */
	private boolean handleCameraNoChange(BaseCameraSettings camData, CameraUtils.CameraSwitchOptions switchOptions, Preference preference, Object newValue) {
		// save settings change
		int cameraNo = Integer.parseInt((String)newValue);
		camData.getSettings().put("cameraNo", cameraNo);

		// update title with new camera no
		((ListPreference)preference).setTitle(switchOptions.getEntryForCameraNo(cameraNo));

		// disable some preferences if different camera is selected
		setCameraNoChanged(cameraNo != viewModel.getOriginalCameraNo());

		return true;
	}

	/**
	 * Enables or disables the preferences whose values were loaded for the originally reported
	 * camera; passing false re-enables them. Sensitivity and blocks also stay disabled for shared
	 * cameras. Torch and night vision go through their own helpers, which add version and support
	 * checks.
	 */
	private void setCameraNoChanged(boolean isCameraNoChanged) {
		Preference pref = findPreference("pref_cam_images_resolution");
		if (pref != null) pref.setEnabled(!isCameraNoChanged);

		pref = findPreference("pref_cam_zoom");
		if (pref != null) pref.setEnabled(!isCameraNoChanged);

		pref = findPreference("pref_cam_torch");
		setTorchEnabled(pref, !isCameraNoChanged);

		pref = findPreference("pref_cam_sensitivity");
		if (pref != null) pref.setEnabled(!isCameraNoChanged && !viewModel.isShared());

		pref = findPreference("pref_cam_blocks");
		if (pref != null) pref.setEnabled(!isCameraNoChanged && !viewModel.isShared());

		pref = findPreference("pref_cam_video_resolution");
		if (pref != null) pref.setEnabled(!isCameraNoChanged);

		pref = findPreference("pref_cam_night_vision");
		setNightVisionEnabled(pref, !isCameraNoChanged);
	}

	/**
	 * Assumes newValue is one of the list's entry values, since its index picks the summary text
	 * directly. The old size is read before the put so that changeBlockCounts can compare the two.
	 */
	private boolean handlePictureSizeChange(BaseCameraSettings camData, Preference preference, Object newValue) {
		String newPictureSize = (String)newValue;
		ListPreference listPref = (ListPreference) preference;
		int index = listPref.findIndexOfValue(newPictureSize);
		preference.setSummary(listPref.getEntries()[index]);

		// update settings
		String oldPictureSize = camData.getSettingsString("cameraPictureSize");
		camData.getSettings().put("cameraPictureSize", newPictureSize);

		// The grid follows the picture size only while mdVideo is false. While video is the
		// method, the grid follows videoSize, so changing the picture size leaves it alone.
		if (!camData.getSettingsBoolean("mdVideo")) {
			changeBlockCounts(oldPictureSize, newPictureSize);
		}

		return true;
	}

	/**
	 * Mirror of handlePictureSizeChange for videoSize. The grid is re-derived only when mdVideo is
	 * true, because only then does the video size drive it.
	 */
	private boolean handleVideoSizeChange(BaseCameraSettings camData, Preference preference, Object newValue) {
		String newVideoSize = (String)newValue;
		ListPreference listPref = (ListPreference) preference;
		int index = listPref.findIndexOfValue(newVideoSize);
		preference.setSummary(listPref.getEntries()[index]);

		// update settings
		String oldVideoSize = camData.getSettingsString("videoSize");
		camData.getSettings().put("videoSize", newVideoSize);

		if (camData.getSettingsBoolean("mdVideo")) {
			changeBlockCounts(oldVideoSize, newVideoSize);
		}

		return true;
	}

	/**
	 * Switching the recording method can swap which size drives the grid. The old size is read
	 * with the old mdVideo flag and the new size after the flag is rewritten, so the order of
	 * these steps matters. changeBlockCounts then returns early if both sizes share a ratio.
	 */
	private boolean handleMdVideoChange(BaseCameraSettings camData, Preference preference, Object newValue) {
		String newMdVideo = (String)newValue;
		ListPreference listPref = (ListPreference) preference;
		int index = listPref.findIndexOfValue(newMdVideo);
		preference.setSummary(listPref.getEntries()[index]);

		// update settings
		String oldImageSize = camData.getSettingsBoolean("mdVideo")
				? camData.getSettingsString("videoSize")
				: camData.getSettingsString("cameraPictureSize");
		// The entry value at index 1 means video. onCreatePreferences uses the same index when
		// filling the list, so both depend on the entry order in the resource.
		camData.getSettings().put("mdVideo", newMdVideo.contentEquals(listPref.getEntryValues()[1]));

		// always recalculate blocks for the image size of the selected method
		String newImageSize = camData.getSettingsBoolean("mdVideo")
				? camData.getSettingsString("videoSize")
				: camData.getSettingsString("cameraPictureSize");
		changeBlockCounts(oldImageSize, newImageSize);

		return true;
	}

	/**
	 * Used when the camera reports a ratio list. Only the index into cameraZoomRatios is stored,
	 * while the summary shows the ratio carried in the same ZoomValues.
	 */
	private static boolean handleZoomChange(BaseCameraSettings camData, Preference preference, Object newValue) {
		// save zoom index
		ZoomPreference.ZoomValues zoomValues = (ZoomPreference.ZoomValues)newValue;
		camData.getSettings().put("cameraZoom", zoomValues.zoomIndex);

		// update preference summary to show zoom ratio
		((ZoomPreference)preference).setSummary(CameraUtils.getZoomText(zoomValues.zoomValue));

		return true;
	}

	/**
	 * Used for cameras that report zoomMax instead, so the ratio itself is stored under zoom.
	 * zoomX and zoomY are written only when both keys already exist, so settings that never held a
	 * position do not gain one.
	 */
	private static boolean handleZoomValueChange(BaseCameraSettings camData, Preference preference, Object newValue) {
		// save new zoom settings
		ZoomPreference.ZoomValues zoom = (ZoomPreference.ZoomValues)newValue;
		camData.getSettings().put("zoom", zoom.zoomValue);
		if (camData.hasSettingsKey("zoomX") && camData.hasSettingsKey("zoomY")) {
			// zoom position is saved only if the settings contain it
			camData.getSettings().put("zoomX", zoom.zoomX);
			camData.getSettings().put("zoomY", zoom.zoomY);
		}

		// update preference summary to show zoom ratio
		((ZoomPreference)preference).setSummary(CameraUtils.getZoomText(zoom.zoomValue));

		return true;
	}

	/**
	 * Assumes newValue is one of the list's entry values, because its index selects the summary
	 * text.
	 */
	private static boolean handleNightVisionChange(BaseCameraSettings camData, Preference preference, Object newValue) {
		// save settings change
		String nightVision = (String)newValue;
		camData.getSettings().put("nightVision", nightVision);

		// update summary
		ListPreference listPref = (ListPreference) preference;
		int index = listPref.findIndexOfValue(nightVision);
		preference.setSummary(listPref.getEntries()[index]);

		return true;
	}

	/**
	 * At its only call site the listener is registered on sirenPreference itself, so preference
	 * and sirenPreference are the same object here. newValue must be an Integer.
	 */
	private boolean handleSirenChange(BaseCameraSettings camData,
	                                  SirenExtendedPreference sirenPreference,
	                                  Preference preference, Object newValue) {
		// save new siren settings
		int siren = (Integer)newValue;
		camData.getSettings().put("siren", siren);

		// update siren custom name if it has been changed
		SirenExtendedPreference sirenPref = (SirenExtendedPreference) preference;
		// sext is written only when the custom name changed, so an untouched name keeps whatever
		// value the settings already held.
		if (sirenPref.isCustomSirenChanged()) {
			// save new custom siren name
			camData.getSettings().put("sext", sirenPref.getCustomSirenName());
		}

		// update preference summary to show siren value
		sirenPreference.setSummary(CameraUtils.getSirenDescription(getContext(), siren));

		return true;
	}

	/**
	 * The seek bar is 0-based while sensitivity levels start at 1, matching
	 * setProgress(sensitivity - 1) in onCreatePreferences. Progress 0 gives level 1 and the
	 * maximum of 15 gives level 16. What is stored is alarmMaxBlockValue converted from the level,
	 * not the level itself.
	 */
	private boolean handleMotionSensitivityChange(BaseCameraSettings camData, Preference preference, Object newValue) {
		// save settings change
		int alarmIndex = (Integer) newValue +1;
		camData.getSettings().put("alarmMaxBlockValue", CameraUtils.alarmSensitivityToValue(alarmIndex));

		// update summary to show current sensitivity level
		preference.setSummary(LiveFeedUtils.motionSensitivityToSummary(getContext(), alarmIndex));

		return true;
	}

	/**
	 * Stores the torch state string as given and derives the summary from that same string.
	 */
	private boolean handleTorchStateChange(BaseCameraSettings camData, Preference preference, Object newValue) {
		// save settings change
		String torchState = (String)newValue;
		camData.getSettings().put("torchState", torchState);

		// update summary
		preference.setSummary(CameraUtils.getTorchDescription(getContext(), torchState));

		return true;
	}

	/**
	 * Static, so everything it needs is passed in. The name goes to three places: the settings
	 * object, the name field of the Firestore document cameras/<cameraId>, and camName in the
	 * shared preferences file named by getCamStatePrefsName. The Firestore update is started
	 * without waiting for it, and the handler returns true at once.
	 */
	private static boolean handleCameraNameChange(BaseCameraSettings camData, String cameraId, Context context, Preference preference, Object newValue) {
		// save new camera name locally, to the database and to the camera state preferences
		String name = (String)newValue;
		camData.setName(name);
		preference.setSummary(name);
		FirebaseFirestore.getInstance().collection("cameras").document(cameraId).update("name", name);
		context.getSharedPreferences(CameraUtils.getCamStatePrefsName(cameraId), Context.MODE_PRIVATE).edit().putString("camName", name).apply();

		return true;
	}

	/**
	 * The third field of OverheatData goes through setSettingsUniBooleanFeature with the same (2,
	 * 1) pair that onCreatePreferences reads back, where it defaults to true.
	 */
	private static boolean handleOverheatChange(BaseCameraSettings camData, Preference preference, Object newValue) {
		// save settings change
		OverheatPreference.OverheatData overheatData = (OverheatPreference.OverheatData)newValue;
		camData.getSettings().put("overheatShow", overheatData.showTemp);
		camData.getSettings().put("overheatTemp", overheatData.tempValue);
		camData.setSettingsUniBooleanFeature(2, (byte)1, overheatData.sendChargingStateChanges);

		return true;
	}

	/**
	 * Both click handlers cast the host to CamPreferencesActivity, so this fragment must be hosted
	 * by that activity. Returning true marks the click as handled.
	 */
	private boolean handleEventDaysClick(Preference preference) {
		CamPreferencesActivity activity = (CamPreferencesActivity)requireActivity();
		activity.startCamPrefEventsDaysActivity();

		return true;
	}

	private boolean handleInfoClick(Preference preference) {
		CamPreferencesActivity activity = (CamPreferencesActivity)requireActivity();
		activity.startCamPrefInfoActivity();

		return true;
	}


	private boolean handleHomeDetectionChange(BaseCameraSettings camData, Preference preference, Object newValue) {
		// save settings change
		camData.getSettings().put("homeDetection", newValue);

		updateMotionDetectionSwitches();

		return true;
	}

	private boolean handleSchedulerOnChange(BaseCameraSettings camData, Preference preference, Object newValue) {
		// save settings change
		camData.getSettings().put("schedulerOn", newValue);

		updateMotionDetectionSwitches();

		return true;
	}

	/**
	 * Runs when the home detection switch is tapped; by then the switch has already applied the
	 * toggle, so isChecked is the new state. Turning it off needs no checks and returns false,
	 * leaving the click unhandled. Turning it on starts an asynchronous location settings check,
	 * or opens the permission activity when permissions are missing.
	 */
	private boolean handleLocationPermissionClick(Preference preference) {
		CamPreferencesActivity activity = (CamPreferencesActivity)requireActivity();

		if (!((SwitchPreferenceCompat)preference).isChecked()) {
			// switch is off - nothing to check
			return false;
		}

		// switch is on - check location permissions
		if (PermissionUtils.checkLocationAllPermissions(getActivity())) {
			// permissions available - check location settings
			ArrayList<LocationRequest> requests = new ArrayList<>();
			// The request list stays empty when no monitor request is available, and the settings
			// check is still made.
			LocationRequest locationRequest = CameraUtils.getMonitorLocationRequest();
			if (locationRequest != null)
				requests.add(locationRequest);
			// The result arrives later in handleLocationSettingsResult, and the permission
			// activity is opened only if the check fails.
			LocationServices.getSettingsClient(requireActivity())
					.checkLocationSettings(new LocationSettingsRequest.Builder().addAllLocationRequests(requests).build())
					.addOnCompleteListener(task -> handleLocationSettingsResult(task));
		}
		else {
			// need to ask for permissions first
			activity.startLocationPermissionActivity();
		}

		return true;
	}

	/**
	 * Uses getActivity rather than requireActivity because the task can finish after the fragment
	 * has left its activity. In that case nothing is shown.
	 */
	private void handleLocationSettingsResult(Task task) {
		CamPreferencesActivity activity = (CamPreferencesActivity)getActivity();
		if (!task.isSuccessful() && activity != null) {
			// location settings check failed - show the location permission activity
			activity.startLocationPermissionActivity();
		}
	}


	/**
	 * Returns before inflating anything when the view model lacks data, leaving an empty screen;
	 * onStart checks the same flag. Otherwise each preference is looked up by key, filled from
	 * camData and given a handler. Each handler's lambda captures the same camData, so all of them
	 * edit one settings object.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		Log2.rootTree.d("Creating CamPreferences fragment with initial values");

		// retrieve values from ViewModel shared across the fragments and activity
		viewModel = new ViewModelProvider(requireActivity()).get(CameraViewModel.class);
		if (viewModel.isMissingData()) {
			// this fragment cannot operate without camera data
			return;
		}
		setPreferencesFromResource(R.xml.cam_preferences, rootKey);

		Context context = requireContext();
		String userId = viewModel.getUserId();
		String cameraId = viewModel.getCameraId();
		BaseCameraSettings camData = viewModel.getCameraData();
		boolean isShared = viewModel.isShared();
		boolean isDemo = viewModel.isDemo();
		// Must be set before any handler can run, since changeBlockCounts and the torch dialog
		// read it.
		cameraVersionCode = viewModel.getCameraData().getAppCodeVersion();

		PreferenceCategory cameraCategory = findPreference("pref_category_camera");
		// Camera-related settings can be edited only while the camera is on and online and is not
		// shared.
		if (cameraCategory != null) cameraCategory.setEnabled(camData.isOnAndOnline() && !isShared);

		// camera switch preference - set values that may differ for other cameras
		ListPreference listPref = findPreference("pref_cam_no");
		// Entries and values come from the camerasList setting, sorted by CameraSwitchOptions.
		// Each value is the camera number as a string, which handleCameraNoChange parses back.
		if (listPref != null) {
			int cameraNo = camData.getSettingsInt("cameraNo", 0);
			int[] cameraNoList = CameraUtils.parseStringListToArrayInt(camData.getSettingsString("camerasList"));
			CameraUtils.CameraSwitchOptions switchOptions = new CameraUtils.CameraSwitchOptions(getContext(), cameraNoList);

			listPref.setTitle(switchOptions.getEntryForCameraNo(cameraNo));
			listPref.setEntries(switchOptions.sortedEntries);
			listPref.setEntryValues(switchOptions.sortedValues);
			listPref.setValue(Integer.toString(cameraNo));

			// disable some preferences if different camera is selected
			setCameraNoChanged(cameraNo != viewModel.getOriginalCameraNo());

			listPref.setOnPreferenceChangeListener((preference, newValue) -> handleCameraNoChange(camData, switchOptions, preference, newValue));
		}

		// image resolution preference - set values that may differ for other cameras
		listPref = findPreference("pref_cam_images_resolution");
		if (listPref != null) {
			String picSizes = camData.getSettingsString("cameraPictureSizes");
			// Sizes are pipe-separated, and the pipe is escaped because split takes a regular
			// expression. The raw size strings become the entry values, and their formatted text
			// becomes the entries.
			String[] picSizesArr = picSizes.split("\\|");
			listPref.setEntries(CameraUtils.getPictureSizesText(getContext(), picSizesArr));
			listPref.setEntryValues(picSizesArr);
			String picSize = camData.getSettingsString("cameraPictureSize");
			listPref.setValue(picSize);
			// getEntry returns the text for the current value. If cameraPictureSize is not among
			// the listed sizes, it returns null and the summary is cleared.
			listPref.setSummary(listPref.getEntry());

			listPref.setOnPreferenceChangeListener((preference, newValue) -> handlePictureSizeChange(camData, preference, newValue));
		}

		// video resolution preference - set values that may differ for other cameras
		listPref = findPreference("pref_cam_video_resolution");
		if (listPref != null) {
			String vidSizes = camData.getSettingsString("videoSizes");
			// The version check comes first, so an old camera shows the upgrade text even when it
			// lists video sizes. Neither disabled branch attaches a listener.
			if (cameraVersionCode < 158) {
				listPref.setSummary(getString(R.string.pref_cam_upgrade_cam));
				listPref.setEnabled(false);
			}
			else if (vidSizes == null || vidSizes.isEmpty()) {
				// video recording not supported
				listPref.setSummary(getString(R.string.pref_cam_unsupported));
				listPref.setEnabled(false);
			}
			else {
				String[] vidSizesArr = vidSizes.split("\\|");
				listPref.setEntries(CameraUtils.getVideoSizesText(vidSizesArr));
				listPref.setEntryValues(vidSizesArr);
				String vidSize = camData.getSettingsString("videoSize");
				listPref.setValue(vidSize);
				listPref.setSummary(listPref.getEntry());

				listPref.setOnPreferenceChangeListener((preference, newValue) -> handleVideoSizeChange(camData, preference, newValue));
			}
		}


		ZoomPreference zoomPreference = findPreference("pref_cam_zoom");
		if (zoomPreference != null) {
			// Two zoom models exist. Cameras with isZoomSupported report a ratio list plus an
			// index; others report zoomMax and a zoom value, with 100 as the lowest step.
			if (camData.isZoomSupported()) {
				// camera reports its zoom ratios
				int zoomIndex = camData.getSettingsInt("cameraZoom", 0);
				zoomPreference.setZoomValues(camData.getSettingsString("cameraZoomRatios"), zoomIndex, cameraId);
				zoomPreference.setSummary(CameraUtils.getZoomText(camData.getSettingsString("cameraZoomRatios"), zoomIndex));
				zoomPreference.setOnPreferenceChangeListener((preference, newValue) -> handleZoomChange(camData, preference, newValue));
			}
			else {
				// settings sent by old cameras - zoomMax and zoom value
				int zoomMax = camData.getSettingsInt("zoomMax", 100);
				if (zoomMax > 100) {
					// zoom is supported => add zoom values and summary
					int[] zoomRatios = new int[ (zoomMax-100)/5 + ((zoomMax-100)%5==0?0:1) +1];
					for (int i = 0; i < zoomRatios.length-1; i++) {
						zoomRatios[i] = 100 + i*5;
					}
					zoomRatios[zoomRatios.length-1] = zoomMax;
					int zoom = camData.getSettingsInt("zoom", 100);
					// binarySearch relies on the ascending order built above. For a zoom between
					// steps it returns -(insertion point) - 1, which is turned back into the
					// insertion point: zoom 107 gives -3, then index 2 (110). A zoom above zoomMax
					// gives an insertion point equal to the length, which is clamped to the last
					// step.
					int zoomIndex = Arrays.binarySearch(zoomRatios, zoom);
					if (zoomIndex < 0) {
						zoomIndex = MathUtils.clamp(-zoomIndex -1, 0, zoomRatios.length-1);
					}
					zoomPreference.setZoomValues(zoomRatios, zoomIndex, cameraId);
					// Only free-zoom cameras pass their stored zoom position to the preference.
					if (camData.isFreeZoom()) {
						zoomPreference.setZoomXY(camData.getZoomX(), camData.getZoomY());
					}
					zoomPreference.setSummary(CameraUtils.getZoomText(zoomRatios[zoomIndex]));
					zoomPreference.setOnPreferenceChangeListener((preference, newValue) -> handleZoomValueChange(camData, preference, newValue));
				} else {
					// zoom is not supported => display summary and disable settings
					zoomPreference.setSummary(R.string.pref_cam_no_zoom_summ);
					zoomPreference.setEnabled(false);
				}
			}
		}

		listPref = findPreference("pref_cam_night_vision");
		if (listPref != null) {
			String nightVision = camData.getSettingsString("nightVision");
			// Without a nightVision value, or below version 36, no listener is attached. The
			// enabled state is decided afterwards by setNightVisionEnabled, which repeats these
			// checks and adds the shared flag.
			if (nightVision == null || cameraVersionCode < 36) {
				// version < 36 did not support night vision
				listPref.setSummary(getString(R.string.pref_cam_upgrade_cam));
			}
			else {
				listPref.setValue(nightVision);
				listPref.setSummary(listPref.getEntry());

				listPref.setOnPreferenceChangeListener((preference, newValue) -> handleNightVisionChange(camData, preference, newValue));
			}
			setNightVisionEnabled(listPref, true);
		}

		TorchPreference torchPrefs = findPreference("pref_cam_torch");
		if (torchPrefs != null) {
			String torchState = camData.getSettingsString("torchState");
			// Three outcomes: upgrade text, unsupported text, or the full setup with a listener.
			// setTorchEnabled repeats the same checks and disables the first two cases.
			if (torchState == null || cameraVersionCode < 36) {
				// version < 36 did not support torch
				torchPrefs.setSummary(getString(R.string.pref_cam_upgrade_cam));
			}
			else if (!camData.getSettingsBoolean("torchSupported")) {
				// torch not supported by the camera - cannot configure
				torchPrefs.setSummary(getString(R.string.pref_cam_unsupported));
			}
			else {
				torchPrefs.setData(camData.getSettingsString("torchState"));
				torchPrefs.setSummary(CameraUtils.getTorchDescription(getContext(), torchState));

				torchPrefs.setOnPreferenceChangeListener((preference, newValue) -> handleTorchStateChange(camData, preference, newValue));
			}
			setTorchEnabled(torchPrefs, true);
		}

		PreferenceCategory moveCategory = findPreference("pref_category_move");
		if (moveCategory != null) moveCategory.setEnabled(camData.isOnAndOnline() && !isShared);

		SwitchPreferenceCompat motionSwitch = findPreference("pref_cam_motion_switch");
		if (motionSwitch != null) {
			// The switch follows isMotionTurnedOn. Its summary is filled later by
			// updateMotionDetectionSwitches.
			motionSwitch.setChecked(camData.isMotionTurnedOn());

			motionSwitch.setOnPreferenceChangeListener((preference, newValue) -> handleTurnedOnChange(camData, preference, newValue));
		}

		listPref = findPreference("pref_cam_record_method");
		if (listPref != null) {
			String vidSizes = camData.getSettingsString("videoSizes");
			// Needs both version 158 and an mdVideo key. Without video sizes the method cannot
			// switch to video, so the list is disabled.
			if (cameraVersionCode < 158 || !camData.hasSettingsKey("mdVideo")) {
				// version < 158 did not support video
				listPref.setSummary(getString(R.string.pref_cam_upgrade_cam));
				listPref.setEnabled(false);
			}
			else if (vidSizes == null || vidSizes.isEmpty()) {
				// video recording not supported
				listPref.setSummary(getString(R.string.pref_cam_unsupported));
				listPref.setEnabled(false);
			}
			else {
				boolean mdVideo = camData.getSettingsBoolean("mdVideo");
				// Index 0 of the entry values means pictures and index 1 video, the same mapping
				// handleMdVideoChange writes back.
				listPref.setValue((String) (mdVideo ? listPref.getEntryValues()[1] : listPref.getEntryValues()[0]));
				listPref.setSummary(listPref.getEntry());

				listPref.setOnPreferenceChangeListener((preference, newValue) -> handleMdVideoChange(camData, preference, newValue));
			}
		}


		SwitchPreferenceCompat homeDetectionSwitch = findPreference("pref_cam_home_detect");
		if (homeDetectionSwitch != null) {
			homeDetectionSwitch.setChecked(camData.isHomeDetection());

			// The switch has two listeners. The change listener saves the new state, and the click
			// listener then runs the location checks.
			homeDetectionSwitch.setOnPreferenceClickListener(preference -> handleLocationPermissionClick(preference));
			homeDetectionSwitch.setOnPreferenceChangeListener((preference, newValue) -> handleHomeDetectionChange(camData, preference, newValue));
		}

		ExtendedSwitchPreference schedulerSwitch = findPreference("pref_cam_scheduler_extended");
		if (schedulerSwitch != null) {
			schedulerSwitch.setChecked(camData.isSchedulerOn());

			schedulerSwitch.setOnPreferenceChangeListener((preference, newValue) -> handleSchedulerOnChange(camData, preference, newValue));
		}

		// Called once all three switches are set, so their summaries and enabled states start out
		// current.
		updateMotionDetectionSwitches();

		SensitivityPreference sensitivityPreference = findPreference("pref_cam_sensitivity");
		if (sensitivityPreference != null) {
			int sensitivity = camData.getMotionSensitivity();
			// The seek bar range 0..15 maps to sensitivity levels 1..16.
			sensitivityPreference.setMax(15);
			sensitivityPreference.setProgress(sensitivity-1);
			sensitivityPreference.setSummary(LiveFeedUtils.motionSensitivityToSummary(getContext(), sensitivity));
			sensitivityPreference.setOnPreferenceChangeListener((preference, newValue) -> handleMotionSensitivityChange(camData, preference, newValue));
		}

		SirenExtendedPreference sirenPreference = findPreference("pref_cam_siren");
		if (sirenPreference != null) {
			int siren = camData.getSiren();
			// A siren value of -1 or lower disables the entry. From 0 up, the switch shows on only
			// for positive values, so 0 reads as off.
			if (siren <= -1 || cameraVersionCode < 66) {
				// version < 66 did not support siren
				sirenPreference.setSummary(getString(R.string.pref_cam_upgrade_cam));
				sirenPreference.setEnabled(false);
			}
			else {
				String customSirenName = camData.getSirenCustomName();
				sirenPreference.setChecked(siren > 0);
				sirenPreference.setInitialValues(userId, cameraId, cameraVersionCode, siren, customSirenName);
				sirenPreference.setSummary(CameraUtils.getSirenDescription(getContext(), siren));

				sirenPreference.setOnPreferenceChangeListener((preference, newValue) -> handleSirenChange(camData, sirenPreference, preference, newValue));
			}
		}

		PreferenceCategory basicCategory = findPreference("pref_category_basics");
		// Unlike the camera and move categories, the basic category is enabled regardless of
		// camera state; the name entry is still disabled for shared cameras.
		if (basicCategory != null) basicCategory.setEnabled(true);

		EditTextPreference namePref = findPreference("pref_cam_name");
		if (namePref != null) {
			namePref.setSummary(camData.getName());
			namePref.setText(camData.getName());

			namePref.setOnPreferenceChangeListener((preference, newValue) -> handleCameraNameChange(camData, cameraId, context, preference, newValue));
			namePref.setEnabled(!isShared);
		}

		Preference pref = findPreference("pref_cam_share");
		if (pref != null) {
			// Demo cameras cannot be shared. Otherwise sharing is open only when the camera is not
			// itself shared.
			if (isDemo) {
				pref.setEnabled(false);
				pref.setSummary(getString(R.string.mon_cam_demo_not_available));
			}
			else {
				pref.setEnabled(!isShared);
			}
		}

		OverheatPreference overheatPreference = findPreference("pref_cam_overheat");
		if (overheatPreference != null) {
			int overheatTemp = camData.getOverheatTemp();
			// A temperature of Integer.MIN_VALUE, or a version below 44, disables the entry with
			// the upgrade text.
			if (overheatTemp <= Integer.MIN_VALUE || cameraVersionCode < 44) {
				// version < 44 did not support overheat protection
				overheatPreference.setSummary(getString(R.string.pref_cam_upgrade_cam));
				overheatPreference.setEnabled(false);
			}
			else {
				// Reads the same feature flag that handleOverheatChange writes, defaulting to
				// true.
				boolean sendChargeChanges = camData.getSettingsUniBooleanFeature(2, (byte) 1, true);
				overheatPreference.setInitialValues(camData.isOverHeatShow(), overheatTemp, sendChargeChanges, cameraVersionCode);

				overheatPreference.setOnPreferenceChangeListener((preference, newValue) -> handleOverheatChange(camData, preference, newValue));
				overheatPreference.setEnabled(!isShared && camData.isOnAndOnline());
			}
		}

		pref = findPreference("pref_cam_smarthome");
		if (pref != null) {
			if (cameraVersionCode < 121) {
				// version < 121 did not support smarthome
				pref.setSummary(getString(R.string.pref_cam_upgrade_cam));
				pref.setEnabled(false);
			}
			else {
				pref.setEnabled(!isShared && camData.isOnAndOnline());
			}
		}

		pref = findPreference("pref_cam_event_logs");
		if (pref != null) {
			// Checks run in a fixed order, demo first and then version, so a demo camera always
			// shows the demo text.
			if (isDemo) {
				pref.setEnabled(false);
				pref.setSummary(getString(R.string.mon_cam_demo_not_available));
			}
			else if (cameraVersionCode < 105) {
				// version < 105 cannot display event logs
				pref.setSummary(getString(R.string.pref_cam_upgrade_cam));
				pref.setEnabled(false);
			}
			else {
				pref.setOnPreferenceClickListener(preference -> handleEventDaysClick(preference));
				pref.setEnabled(!isShared);
			}
		}

		Preference connInfoPref = findPreference("pref_cam_conn_info");
		if (connInfoPref != null) {
			// Same order as the event logs entry, but the enabled branch here does not disable it
			// for shared cameras.
			if (isDemo) {
				connInfoPref.setEnabled(false);
				connInfoPref.setSummary(getString(R.string.mon_cam_demo_not_available));
			}
			else if (cameraVersionCode < 179) {
				// version < 179 cannot display connection info
				connInfoPref.setSummary(getString(R.string.pref_cam_upgrade_cam));
				connInfoPref.setEnabled(false);
			}
			else {
				connInfoPref.setOnPreferenceClickListener(preference -> handleInfoClick(preference));
			}
		}

		pref = findPreference("pref_cam_info");
		if (pref != null) {
			// The info entry is usable only when the camera has reported a status object.
			pref.setEnabled(camData.getStatus() != null);
		}
	}

	/**
	 * Enables the torch entry only if the camera reports a torch state, runs version 36 or later,
	 * supports the torch and is not shared; after that, mainSwitchOn decides. A null pref is
	 * ignored, so callers can pass a findPreference result directly.
	 */
	private void setTorchEnabled(Preference pref, boolean mainSwitchOn) {
		if (pref == null) {
			return;
		}

		BaseCameraSettings camData = viewModel.getCameraData();
		if (camData.getSettingsString("torchState") == null || camData.getAppCodeVersion() < 36
				|| !camData.getSettingsBoolean("torchSupported") || viewModel.isShared()) {
			// version < 36 did not support torch or it was not supported by the camera
			pref.setEnabled(false);
		} else {
			pref.setEnabled(mainSwitchOn);
		}
	}

	/**
	 * Same pattern as setTorchEnabled, without the torch support flag.
	 */
	private void setNightVisionEnabled(Preference pref, boolean mainSwitchOn) {
		if (pref == null) {
			return;
		}

		BaseCameraSettings camData = viewModel.getCameraData();
		if (camData.getSettingsString("nightVision") == null || camData.getAppCodeVersion() < 36
				|| viewModel.isShared()) {
			// version < 36 did not support night vision
			pref.setEnabled(false);
		} else {
			pref.setEnabled(mainSwitchOn);
		}
	}

	/**
	 * Recomputes the summaries and enabled states of the motion, home detection and scheduler
	 * entries from camData. The change handlers for these switches call it after writing their
	 * value, because one switch's state changes another's summary.
	 */
	private void updateMotionDetectionSwitches() {
		Context context = getContext();
		BaseCameraSettings camData = viewModel.getCameraData();

		// motion is on/of
		Preference pref = findPreference("pref_cam_motion_switch");
		if (pref != null) {
			// Only the first matching reason is shown, in this order: daily alarm limit, home
			// detection with devices at home (ignored for shared cameras), then the scheduler
			// being outside an active period. If none applies, the summary is cleared.
			if (camData.isMotionTurnedOn()) {
				if (camData.isMotionsDayLimitReached()) {
					// daily limit reached
					pref.setSummary(getString(R.string.pref_cam_motion_suspended_limit, AppConfig.getInstance().CAMERA_DAY_ALARMS_MOTION_OFF()));
				} else if (camData.isHomeDetection() && !camData.getAtHomeDevices().isEmpty() && !viewModel.isShared()) {
					// home detection is on and some devices are at home
					pref.setSummary(getString(R.string.pref_cam_motion_suspended_hd));
				} else if (camData.isSchedulerOn() && !CameraUtils.isCameraCurrentlyScheduled(camData.getUtcOffset(), camData.getStatusLong("td", 0L), camData.getSettingsString("schedulerData"))) {
					// scheduler is on and motion is stopped according to the current schedule
					pref.setSummary(getString(R.string.pref_cam_motion_suspended_sch));
				} else {
					pref.setSummary("");
				}
			} else {
				// The difference between the camera's td status and DeviceInfo.getTimeDeltaSecs is
				// added to the pause end, and the sum is treated as seconds. For example, first
				// 1,000,000 plus a difference of 20 gives 1,000,020 s, and the paused text appears
				// only if that instant is still in the future.
				long pausedTs = camData.motionDetectionPausedUntil().first
						+ (int)(camData.getStatusLong("td", 0L) - DeviceInfo.getTimeDeltaSecs());
				Date deviceDate = new Date( pausedTs * 1000L);
				if (deviceDate.getTime() > System.currentTimeMillis()) {
					// motion detection is paused until the given time
					pref.setSummary(getString(R.string.pref_cam_motion_paused, CameraUtils.formatTimeHm(deviceDate)));
				} else {
					pref.setSummary("");
				}
			}
		}

		// home detection
		SwitchPreferenceCompat homeDetectionSwitch = findPreference("pref_cam_home_detect");
		if (homeDetectionSwitch != null) {
			if (camData.getAppCodeVersion() < 62) {
				// version < 62 did not support home detection
				homeDetectionSwitch.setEnabled(false);
				homeDetectionSwitch.setSummary(getString(R.string.pref_cam_upgrade_cam));
			} else {
				// A missing geoAcc status returns Integer.MIN_VALUE, so it also takes this branch
				// and disables the switch with the denied text.
				if (camData.getStatusInt("geoAcc", Integer.MIN_VALUE) <= -2) {
					// location permission denied
					homeDetectionSwitch.setEnabled(false);
					homeDetectionSwitch.setSummary(getString(R.string.pref_cam_home_detect_denied));
				} else {
					homeDetectionSwitch.setEnabled(true);
					if (camData.isHomeDetection()) {
						// Devices at home take priority in the summary. The permission warning
						// appears only when no device is at home.
						if (!camData.getAtHomeDevices().isEmpty()) {
							homeDetectionSwitch.setSummary(getString(R.string.pref_cam_home_detect_summ, camData.getAtHomeDevices()));
						} else if (!PermissionUtils.checkLocationAllPermissions(context)) {
							// no devices at home and location permission not granted
							homeDetectionSwitch.setSummary(getString(R.string.pref_cam_home_detect_perm_missing));
						} else {
							homeDetectionSwitch.setSummary("");
						}
					} else {
						homeDetectionSwitch.setSummary("");
					}
				}
			}
		}

		// scheduler
		ExtendedSwitchPreference schedulerPreference = findPreference("pref_cam_scheduler_extended");
		// The summary builder needs a context, so a detached fragment leaves the scheduler entry
		// as it was.
		if (schedulerPreference != null && context != null) {
			String schedulerData = camData.getSettingsString("schedulerData");
			if (schedulerData == null) {
				// camera does not report scheduler data
				schedulerPreference.setEnabled(false);
				schedulerPreference.setSummary(getString(R.string.pref_cam_upgrade_cam));
			}
			else {
				schedulerPreference.setEnabled(!viewModel.isShared());
				if (camData.isSchedulerOn()) {
					schedulerPreference.setSummary(CameraUtils.getSchedulerCurrentStateSumm(
							context, camData.getUtcOffset(), camData.getStatusLong("td", 0L),
							schedulerData));
				} else {
					schedulerPreference.setSummary("");
				}
			}
		}
	}

	/**
	 * Apart from onStart, the lifecycle overrides here only log after calling super.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log2.rootTree.d("Preference fragment destroyed");
	}

	/**
	 * Opens this screen's own dialogs for the custom preference types and falls back to the
	 * default handling for any other type. It returns early without an activity, because every
	 * dialog is shown through the activity's fragment manager.
	 */
	@Override
	public void onDisplayPreferenceDialog(Preference preference) {
		if (getActivity() == null)
			return;

		DialogFragment dialogFragment = null;
		String dialogTag = null;
		if (preference instanceof SensitivityPreference) {
			dialogFragment = SeekBarPreferenceDialog.newInstance(preference.getKey());
			dialogFragment.setTargetFragment(this, 0);
			dialogTag = "SeekBarPreferenceDialog";
		}
		else if (preference instanceof ZoomPreference) {
			dialogFragment = ZoomPreferenceDialog.newInstance(preference.getKey());
			dialogFragment.setTargetFragment(this, 0);
			dialogTag = "ZoomPreferenceDialog";
		}
		else if (preference instanceof OverheatPreference) {
			dialogFragment = OverheatDialog.newInstance(preference.getKey());
			dialogFragment.setTargetFragment(this, 0);
			dialogTag = "OverheatPreferenceDialog";
		}
		else if (preference instanceof SirenExtendedPreference) {
			dialogFragment = SirenPreferenceDialog.newInstance(preference.getKey());
			dialogFragment.setTargetFragment(this, 0);
			dialogTag = "SirenPreferenceDialog";
		}
		else if (preference instanceof TorchPreference) {
			// The torch warning comes first unless it was already shown for this view model, the
			// camera is a demo, or the user set torchNoWarnAgain in the per-user shared
			// preferences. The activity can then reopen the dialog through
			// showTorchPreferencesDialog.
			if (!viewModel.wasTorchWarning() && !viewModel.isDemo() && !getActivity().getSharedPreferences(viewModel.getUserId(), Context.MODE_PRIVATE).getBoolean("torchNoWarnAgain", false)) {
				// show the torch warning first
				((CamPreferencesActivity)getActivity()).showTorchWarning();
				return;
			} else {
				dialogFragment = TorchPreferenceDialog.newInstance(preference.getKey(), cameraVersionCode, viewModel.getCameraId());
				dialogFragment.setTargetFragment(this, 0);
				dialogTag = "TorchPreferenceDialog";
			}
		}
		if (dialogFragment != null) {
			dialogFragment.show(getActivity().getSupportFragmentManager(), dialogTag);
		}
		else {
			super.onDisplayPreferenceDialog(preference);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log2.rootTree.d("Preference fragment paused");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log2.rootTree.d("Preference fragment resumed");
	}

	@Override
	public void onStart() {
		super.onStart();
		Log2.rootTree.d("Preference fragment started");
		// onStart can run even when onCreatePreferences returned early, so the same guard is
		// needed here.
		if (viewModel.isMissingData())
			return;

		// update app bar title
		((CamPreferencesActivity)requireActivity()).setTopAppBarDefault(R.string.pref_cam_title);

		// update motion switch to prevent it from showing outdated value
		updateMotionDetectionSwitches();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log2.rootTree.d("Preference fragment stopped");
	}

	/**
	 * Reopens the torch dialog through the preference manager's display listener, the same path a
	 * tap takes, so the warning check in onDisplayPreferenceDialog runs again. Nothing happens if
	 * the entry is missing or no listener is registered.
	 */
	public void showTorchPreferencesDialog() {
		TorchPreference torchSwitch = findPreference("pref_cam_torch");
		if (torchSwitch != null && getPreferenceManager().getOnDisplayPreferenceDialogListener() != null) {
			getPreferenceManager().getOnDisplayPreferenceDialogListener().onDisplayPreferenceDialog(torchSwitch);
		}
	}

	/**
	 * Static bridges let PreferenceListener reach the private click handlers.
	 */
	public static boolean onLocationPreferenceClick(CamPreferencesFragment fragment, Preference preference) {
		// Returns the handler's result unchanged, which is false when the switch is off.
		return fragment.handleLocationPermissionClick(preference);
	}

	/**
	 * Like the other bridges, this needs a fragment hosted by CamPreferencesActivity, because the
	 * handler casts its activity.
	 */
	public static boolean onEventsDaysPreferenceClick(CamPreferencesFragment fragment, Preference preference) {
		return fragment.handleEventDaysClick(preference);
	}

	public static boolean onAboutPreferenceClick(CamPreferencesFragment fragment, Preference preference) {
		return fragment.handleInfoClick(preference);
	}
}
