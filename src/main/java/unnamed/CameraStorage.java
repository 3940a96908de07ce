/*
 * Saves camera images and videos through FileStorage, then uploads or announces them. Small wide
 * and hot images go to Firebase Storage, alarms go to monitors through AlarmSender and optionally
 * to Google Drive through GDriveSender, and large images are uploaded per monitor on request.
 * Upload outcomes arrive asynchronously in task listeners, which post JSON messages through
 * NetWheel callables or write hot-image status through FirestoreCameraSender. The public
 * operations that touch FileStorage call fileStorage.update(context) before using it. The inner
 * MonitorVersions keeps, in shared preferences, the days since which all monitors reached given
 * app-code levels; these days pick the alarm delivery path and the database tag sent after disc
 * cleanup.
 */
package unnamed;

import androidx.preference.PreferenceManager;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import cz.renrotix.securitycamera.R;
import java.util.List;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.NetWheel;
import cz.renrotix.securitycamera.common.SCException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import static unnamed.CameraUtils.getTimeStampDayPart;
import static unnamed.CameraUtils.getUtcOffset;
import static unnamed.CameraUtils.jsonPut;

public class CameraStorage {
	private final FileStorage fileStorage;
	private final FirebaseStorage storage;
	private GDriveSender gDriveSender;
	/**
	 * Read only in the constructor from the "storedGDrive" preference. setStorageTypeGDrive writes
	 * that preference but not this field, so the GDrive branches of the delete methods follow the
	 * state at construction time.
	 */
	private final boolean everStoredGDrive;
	private final AlarmSender alarmSender;
	private final AppSettings gNotifier;
	private String cameraName;
	private CameraStates camStates;
	/**
	 * Timestamp of the last saved hot image that has a large version; onHotImageLargeStored
	 * reports it, and the small-only overload sets it to null.
	 */
	private String lastLargeHotImageTimestamp;
	private final FirestoreCameraSender firestoreCameraData;
	private final MonitorVersions monitorsVersions;
	private final Context context;

	public CameraStorage(Context context, CameraStates camStates, FirestoreCameraSender firestoreCameraData, String cameraName) {
		Log2.rootTree.d("Creating CameraStorage class");
		this.context = context;
		this.camStates = camStates;
		this.firestoreCameraData = firestoreCameraData;
		this.cameraName = cameraName;
		gNotifier = AppSettings.getInstance(context);
		fileStorage = FileStorage.getInstance(context);
		// MonitorVersions is an inner class whose constructor reads context and gNotifier, so it
		// must be created after both are assigned, and before AlarmSender, which receives it.
		monitorsVersions = new MonitorVersions();
		storage = FirebaseStorage.getInstance();
		alarmSender = new AlarmSender(context, monitorsVersions);
		// GDriveSender is created only when Google Drive storage was enabled earlier; otherwise
		// gDriveSender stays null until setStorageTypeGDrive, and every GDrive path checks for
		// null.
		everStoredGDrive = context.getSharedPreferences("cz.renrotix.securitycamera.config_hw", Context.MODE_PRIVATE).getBoolean("storedGDrive", false);
		if (everStoredGDrive) {
			gDriveSender = new GDriveSender(context, gNotifier.getCameraId(), cameraName, camStates);
		}
	}

	/**
	 * Stores small wide image in storage and sends info to monitors
	 */
	public void saveAndStoreWideImage(Bitmap wideBm) throws IOException {
		fileStorage.update(context);
		File file = fileStorage.saveWideImageS(context, wideBm);
		storeWideImageS(file.getAbsolutePath());
	}

	public void saveAndStoreAlarmImage(byte[] data, Bitmap bitmap, String timeStamp, AlarmDataCodec.ImageAlarmData alarmData, ImageBytesHolder smallImgHolder) {
		// Counting comes first because incAlarmCounter may reload monitor versions and clear the
		// WebRTC hold, and the hold flag read on the following lines must see that result. A null
		// result from FileStorage is logged and nothing is sent.
		incAlarmCounter();
		fileStorage.update(context);
		File[] files = fileStorage.saveAlarmImage(data, bitmap, timeStamp, alarmData, smallImgHolder, !monitorsVersions.isStoringWebRtcOnHold());
		if (files == null)  {
			Log2.logThrowable(new SCException("Cannot save alarm images to file"));
		} else {
			storeAlarmImage(files, timeStamp, alarmData);
		}
	}

	public void saveAndStoreAlarmVideo(byte[][] videoData, String timeStamp, AlarmDataCodec.VideoAlarmData alarmData) throws IOException {
		incAlarmCounter();
		fileStorage.update(context);
		File[] files = fileStorage.saveAlarmVideo(videoData, timeStamp, alarmData, !monitorsVersions.isStoringWebRtcOnHold());
		if (files == null) {
			Log2.logThrowable(new SCException("Cannot save video file!"));
		} else {
			storeAlarmVideo(files, timeStamp, alarmData);
		}
	}

	/**
	 * The hot files are copied into alarm storage under fileName, which then also serves as the
	 * alarm timestamp for monitors and GDrive.
	 */
	public void copyAndStoreAlarmImage(File hotFileLarge, File hotFileSmall, String fileName, AlarmDataCodec.ImageAlarmData alarmData) {
		incAlarmCounter();
		fileStorage.update(context);
		File[] files = fileStorage.saveAlarmImageFromHot(hotFileLarge, hotFileSmall, fileName, alarmData, !monitorsVersions.isStoringWebRtcOnHold());
		if (files == null) {
			Log2.logThrowable(new SCException("Cannot copy hot images to alarms"));
		} else {
			storeAlarmImage(files, fileName, alarmData);
		}
	}

	/**
	 * Counts the alarm for the current day and refreshes monitor state. Because && binds tighter
	 * than ||, versions are loaded synchronously when they were never loaded, or on the first
	 * alarm of a new day while not all monitors are 158+. Example: neverLoaded=false, newDay=true,
	 * storingRtdb158=null gives a reload; the same with storingRtdb158 set, or with newDay=false,
	 * gives none.
	 */
	private void incAlarmCounter() {
		boolean newDay = camStates.incDayAlarmsCounter(context);
		Log2.rootTree.d("+++ storeAlarmVideo, newDay=%1$s, isMonitorsVersionsNeverLoaded=%2$s, isAllMonitorsUpToDate=%3$s", newDay, monitorsVersions.monitorsVersionsNeverLoaded, monitorsVersions.isAllMonitorsUpToDate());
		if (monitorsVersions.isMonitorsVersionsNeverLoaded() || newDay && !monitorsVersions.isAllMonitorsUpToDate()) {
			monitorsVersions.loadMonitorVersionsSync();
		}
		// The WebRTC hold lasts at most until the first alarm of a following day.
		if (newDay && monitorsVersions.isStoringWebRtcOnHold()) {
			monitorsVersions.clearStoringWebRtcOnHold();
		}
	}

	/**
	 * Returns {large, small}; the large entry may be null, and then the alarm file size is left
	 * unchanged while the free-space check still runs. The timestamp is remembered so a later
	 * publishHotImageL can report which image it uploaded.
	 */
	public File[] saveAndStoreHotImage(byte[] dataLarge, Bitmap bitmapSmall, String timeStamp, ImageBytesHolder smallImgHolder) throws IOException {
		fileStorage.update(context);
		File hotFileL = fileStorage.saveHotImageL(context, dataLarge, smallImgHolder);
		if (hotFileL != null)
			camStates.setAlarmFileSize(hotFileL.length());
		camStates.checkDiscAlarmsRemaining(context, fileStorage.getAllDiscFreeBytes());
		this.lastLargeHotImageTimestamp = timeStamp;
		File hotFileS = fileStorage.saveHotImageS(context, bitmapSmall);
		storeHotImageS(hotFileS.getAbsolutePath(), timeStamp);
		return new File[] { hotFileL, hotFileS };
	}

	public void saveAndStoreHotImage(Bitmap bitmapSmall, String timeStamp) throws IOException {
		// With no large image for this timestamp, publishHotImageL only logs an error and still
		// uploads whatever large hot file is on disc.
		this.lastLargeHotImageTimestamp = null; // we only sends small image
		fileStorage.update(context);
		File hotFileS = fileStorage.saveHotImageS(context, bitmapSmall);
		storeHotImageS(hotFileS.getAbsolutePath(), timeStamp);
	}

	public File findAlarmImageL(String timeStamp) {
		fileStorage.update(context);
		return fileStorage.findAlarmImageLFile(timeStamp);
	}

	public File findAlarmImageS(String timeStamp) {
		fileStorage.update(context);
		return fileStorage.findAlarmImageSFile(timeStamp);
	}

	public File findAlarmVideo(String timeStamp) {
		fileStorage.update(context);
		return fileStorage.findAlarmVideoFile(timeStamp);
	}

	/**
	 * GDrive deletion is requested only when the local deletion reported at least one affected
	 * day. The context parameter shadows the field.
	 */
	public void deleteAlarmTimeStamps(Context context, JSONArray timeStamps, boolean withL) {
		fileStorage.update(context);
		List<String> deletedDays = fileStorage.deleteAlarmTimeStamps(timeStamps, withL);
		if (deletedDays.size() > 0 && everStoredGDrive && gDriveSender != null) {
			gDriveSender.deleteAlarmTimeStamps(timeStamps, withL);
		}
	}

	public void deleteWholeDays(Context context, JSONArray days) {
		fileStorage.update(context);
		fileStorage.deleteWholeDays(days);
		if (everStoredGDrive && gDriveSender != null) {
			gDriveSender.deleteWholeDays(days);
		}
	}

	/**
	 * Finds the greatest day by plain string comparison, which follows chronological order only
	 * for fixed-width day strings; for ["b","c","a"] dayMax becomes "c". A null or empty array
	 * returns before storage is touched.
	 */
	public void deleteWholeDaysOverLimit(Context context, JSONArray days) {
		if (days == null || days.length() == 0)
			return;
		String dayMax = days.optString(0);
		for (int i = 1; i < days.length(); i++) {
			String d = days.optString(i);
			if (d.compareTo(dayMax) > 0) {
				dayMax = d;
			}
		}
		fileStorage.update(context);
		fileStorage.deleteWholeDaysOverLimit(dayMax);
		if (everStoredGDrive && gDriveSender != null) {
			gDriveSender.deleteWholeDaysOverLimit(dayMax);
		}
	}

	/**
	 * makeSpace returns the first deleted day, or null when nothing was deleted; in that case no
	 * event is logged and no message is sent.
	 */
	public void makeFileDiscSpace() {
		fileStorage.update(context);
		String firstDeletedDay = fileStorage.makeSpace();
		if (firstDeletedDay == null)
			return;
		EventLogUploader logger = EventLogUploader.getInstance(context);
		logger.writeEvent((byte) 4, (byte) 5, new String[] { firstDeletedDay });

		// sends info about what was deleted to monitors
		JSONObject data = new JSONObject();
		jsonPut(data, "cameraId", gNotifier.getCameraId());
		jsonPut(data, "dayDeleted", firstDeletedDay);
		jsonPut(data, "location", "local");
		// The tag is "rt" when the deleted day is on or after either day recorded by
		// MonitorVersions; otherwise, including when neither day is known, it is "fs". The
		// comparison is by string, with the same fixed-width ordering rule.
		if ((monitorsVersions.storingRtdb158 != null &&  firstDeletedDay.compareTo(monitorsVersions.storingRtdb158) >=0) ||
				(monitorsVersions.storingRtdb != null &&  firstDeletedDay.compareTo(monitorsVersions.storingRtdb) >=0)) {
			jsonPut(data, "db", "rt");
		} else {
			jsonPut(data, "db", "fs");
		}
		NetWheel.getInstance(context).sendToCallable("afterLowDiscC", data, 120);
	}

	public void makeGDriveSpace() {
		if (gDriveSender == null)
			return;
		gDriveSender.makeSpace();
	}

	/**
	 * The local large file is preferred. When it is missing and GDrive is available, relatedVideo
	 * chooses between sending only the Drive file id, as gDriveLink, and downloading the image to
	 * a temporary file that is then uploaded like a local one. Without GDrive the monitor receives
	 * a "not exists" error.
	 */
	public void publishAlarmImageL(String userId, String timestamp, boolean relatedVideo) {
		fileStorage.update(context);
		File alarmFileL = fileStorage.findAlarmImageLFile(timestamp);
		if (alarmFileL == null) { // file not found locally, try GDrive
			Log2.logThrowable(new SCException("Full alarm image file not found. This should never happen since version 3.8.2.1, unless the drive where image was stored was unmounted."));
			if (gDriveSender == null) {
				sendFullAlarmImageError(userId, timestamp, context.getString(R.string.toast_img_download_noexists));
				Log2.rootTree.e("Requested large alarm image " + timestamp + " not exits");
			} else {
				if (relatedVideo) {
					gDriveSender.getDownloadAlarmId(timestamp)
							.addOnSuccessListener(fileId -> onAlarmImageIdReceived(userId, timestamp, fileId))
							.addOnFailureListener(e -> onAlarmImageIdFailed(timestamp, userId, e));
				} else {
					gDriveSender.downloadAlarmImg(timestamp)
							.addOnSuccessListener(alarmFile -> onAlarmImageDownloaded(userId, timestamp, alarmFile))
							.addOnFailureListener(e -> onAlarmImageDownloadFailed(timestamp, userId, e));
				}
			}
		} else {
			storeAlarmImageL(userId, timestamp, alarmFileL);
		}
	}

	/**
	 * addOnCompleteListener fires on both success and failure, so the temporary file is removed
	 * either way, while the listeners attached by storeAlarmImageL report the outcome to the
	 * monitor.
	 */
	private void onAlarmImageDownloaded(String userId, String timestamp, File tempAlarmFile) {
		Log2.rootTree.d("Downloaded large alarm image %s", timestamp);
		UploadTask storeTask = storeAlarmImageL(userId, timestamp, tempAlarmFile);
		storeTask
			.addOnCompleteListener(task -> deleteTempAlarmImage(tempAlarmFile, task));
	}

	private void onAlarmImageDownloadFailed(String timestamp, String userId, Exception ex) {
		// An SCException from the Drive side is reported as "image does not exist" and any other
		// exception as a generic download error; onAlarmImageIdFailed maps errors the same way.
		Log2.rootTree.e("Downloading large alarm image %1$s failed: %2$s", timestamp, PermissionUtils.getGoogleErrorMessage(ex));
		sendFullAlarmImageError(userId, timestamp, context.getString((ex instanceof SCException) ? R.string.toast_img_download_noexists : R.string.toast_img_download_error));
	}

	private void onAlarmImageIdReceived(String userId, String timestamp, String fileId) {
		Log2.rootTree.d("We have id for large alarm image %s", timestamp);
		sendFullAlarmImageSuccess(userId, timestamp, fileId);
	}

	private void onAlarmImageIdFailed(String timestamp, String userId, Exception ex) {
		Log2.rootTree.e("Getting id for large alarm image %1$s failed: %2$s", timestamp, PermissionUtils.getGoogleErrorMessage(ex));
		sendFullAlarmImageError(userId, timestamp, context.getString((ex instanceof SCException) ? R.string.toast_img_download_noexists : R.string.toast_img_download_error));
	}


	/**
	 * Uploads the current large hot file to a path built from owner, camera and requesting
	 * monitor, so each monitor has its own img_hot_l.jpg, which the next request for that monitor
	 * replaces. If the file is missing, the monitor gets an error, the problem is reported and
	 * nothing is uploaded.
	 */
	public void publishHotImageL(String userId) throws SCException {
		if (lastLargeHotImageTimestamp == null) {
			Log2.rootTree.e("We have no large image timestamp");
		}
		File hotFileL = fileStorage.getHotFileL(context);
		if (!hotFileL.exists()) {
			sendFullHotImageError(userId, context.getString(R.string.toast_img_download_noexists));
			ErrorReporter.report("requested large hot image not exits");
			return;
		}
		Uri uri = Uri.fromFile(hotFileL);
		StorageReference storageRef = storage.getReference()
				.child(gNotifier.getUserId())
				.child(gNotifier.getCameraId())
				.child(userId)
				.child("img_hot_l.jpg");
		Log2.rootTree.d("Storing large hot image to %s", storageRef.getPath());
		UploadTask uploadTask = storageRef.putFile(uri);
		uploadTask.addOnFailureListener(e -> onHotImageStoreFailed(userId, e));
		uploadTask.addOnSuccessListener(su -> onHotImageLargeStored(userId, su));
	}

	/**
	 * The timestamp is read from the field when the upload finishes, so a hot image saved between
	 * upload start and completion changes the reported value.
	 */
	private void onHotImageLargeStored(String userId, UploadTask.TaskSnapshot su) {
		Log2.rootTree.d("Large hot image stored");
		// sends large hot image info
		JSONObject data = new JSONObject();
		jsonPut(data, "objType", "fullHotImage");
		jsonPut(data, "ownerId", gNotifier.getUserId());
		jsonPut(data, "cameraId", gNotifier.getCameraId());
		jsonPut(data, "monitorId", userId);
		jsonPut(data, "timeStamp", lastLargeHotImageTimestamp);
		Log2.rootTree.d("Sending info -> monitor %s", userId);
		NetWheel.getInstance(context).sendToCallable("jsonForMonitorC", data);
	}

	private static void deleteTempAlarmImage(File alarmFile, Task task) {
		alarmFile.delete();
		Log2.rootTree.d("Temporary large alarm image deleted");
	}

	/**
	 * The object name comes from CameraUtils.getAlarmImageLFileName under owner, camera and
	 * monitor. The task is returned so callers can attach more listeners, as
	 * onAlarmImageDownloaded does for temporary-file cleanup.
	 */
	private UploadTask storeAlarmImageL(String userId, String timeStamp, File alarmFile) {
		Uri uri = Uri.fromFile(alarmFile);
		StorageReference storageRef = storage.getReference()
				.child(gNotifier.getUserId())
				.child(gNotifier.getCameraId())
				.child(userId)
				.child(CameraUtils.getAlarmImageLFileName(timeStamp));
		Log2.rootTree.d("Storing large alarm image to %s", storageRef.getPath());
		UploadTask uploadTask = storageRef.putFile(uri);
		uploadTask.addOnFailureListener(e -> onAlarmImageStoreFailed(userId, timeStamp, e));
		uploadTask.addOnSuccessListener(su -> onAlarmImageStored(userId, timeStamp, su));
		return uploadTask;
	}

	private void onAlarmImageStored(String userId, String timeStamp, UploadTask.TaskSnapshot su) {
		Log2.rootTree.d("Large alarm image stored");
		// sends large alarm image info
		sendFullAlarmImageSuccess(userId, timeStamp);
	}

	/**
	 * Uploads small wide image to storage
	 */
	private void storeWideImageS(String path) {
		// Without a user id or camera id nothing is uploaded and no message is sent. The remote
		// name is fixed, so each upload replaces the previous wide image.
		String ownerId = gNotifier.getUserId();
		String cameraId = gNotifier.getCameraId();
		if (ownerId == null || cameraId == null) {
			return;
		}
		Uri uri = Uri.fromFile(new File(path));
		StorageReference storageRef = FirebaseStorage.getInstance().getReference()
				.child(ownerId)
				.child(cameraId)
				.child("img_wide_s.jpg");
		Log2.rootTree.d("Storing wide image to %s", storageRef.getPath());
		UploadTask uploadTask = storageRef.putFile(uri);
		uploadTask.addOnFailureListener(CameraStorage::logWideImageStoreFailed);
		uploadTask.addOnSuccessListener(su -> onWideImageStored(ownerId, cameraId, su));
	}

	private void onWideImageStored(String ownerId, String cameraId, UploadTask.TaskSnapshot su) {
		Log2.rootTree.d("Wide image stored, thread %s", Thread.currentThread().getName());
		// sends info to monitors
		JSONObject data = new JSONObject();
		jsonPut(data, "objType", "wideImage");
		jsonPut(data, "ownerId", ownerId);
		jsonPut(data, "cameraId", cameraId);
		jsonPut(data, "excludeShared", true);
		// Sent through jsonForMonitorsC without a monitorId, unlike the per-monitor
		// jsonForMonitorC messages elsewhere in this class.
		NetWheel.getInstance(context).sendToCallable("jsonForMonitorsC", data);
	}

	/**
	 * Uploads small hot image to storage
	 */
	private void storeHotImageS(String path, String timeStamp) {
		// The remote object name is the local file's last path segment, so it follows
		// FileStorage's naming. Success writes the hot-image timestamp to the camera status rather
		// than messaging monitors.
		String ownerId = gNotifier.getUserId();
		String cameraId = gNotifier.getCameraId();
		if (ownerId == null || cameraId == null) {
			return;
		}
		Uri uri = Uri.fromFile(new File(path));
		StorageReference storageRef = FirebaseStorage.getInstance().getReference()
				.child(ownerId+"/"+cameraId+"/"+uri.getLastPathSegment());
		Log2.rootTree.d("Storing hot image to %s", storageRef.getPath());
		UploadTask uploadTask = storageRef.putFile(uri);
		uploadTask.addOnFailureListener(CameraStorage::logHotImageStoreFailed);
		uploadTask.addOnSuccessListener(su -> onHotImageStored(timeStamp, su));
	}

	private void onAlarmImageStoreFailed(String userId, String timeStamp, Exception ex) {
		Log2.rootTree.e(ex, "Storing of alarm image failed: %s", ex.getMessage());
		sendFullAlarmImageError(userId, timeStamp, context.getString(R.string.toast_img_download_error));
	}

	private void onHotImageStoreFailed(String userId, Exception ex) {
		Log2.rootTree.e(ex, "Storing of hot image failed: %s", ex.getMessage());
		sendFullHotImageError(userId, context.getString(R.string.toast_img_download_error));
	}

	/**
	 * files[0] sets the alarm size and feeds GDrive and may be null; files[1] is dereferenced
	 * unconditionally. Without the hold, AlarmSender gets the directory containing files[1];
	 * during the hold it gets that file's own path together with alarmData. The final flag false
	 * marks an image alarm.
	 */
	private void storeAlarmImage(File[] files, String timeStamp, AlarmDataCodec.ImageAlarmData alarmData) {

		if (files[0] != null) {
			camStates.setAlarmFileSize(files[0].length());
		}
		camStates.checkDiscAlarmsRemaining(context, fileStorage.getAllDiscFreeBytes());

		// sending to monitors:
		if (!monitorsVersions.isStoringWebRtcOnHold()) {
			alarmSender.send(timeStamp, files[1].getParentFile().getAbsolutePath(), false);
		} else {
			alarmSender.send(timeStamp, files[1].getAbsolutePath(), alarmData, false);
		}

		// storing to GDrive:
		if (alarmData.isStoreGDrive() && gDriveSender != null && files[0] != null) {
			gDriveSender.send(timeStamp, files[0].getAbsolutePath());
		}
	}

	/**
	 * Same flow as storeAlarmImage, but files[0] serves every role and the final flag true marks a
	 * video alarm.
	 */
	private void storeAlarmVideo(File[] files, String timeStamp, AlarmDataCodec.VideoAlarmData alarmData) {

		if (files[0] != null) {
			camStates.setAlarmFileSize(files[0].length());
		}
		camStates.checkDiscAlarmsRemaining(context, fileStorage.getAllDiscFreeBytes());

		// sending to monitors:
		if (!monitorsVersions.isStoringWebRtcOnHold()) {
			alarmSender.send(timeStamp, files[0].getParentFile().getAbsolutePath(), true);
		} else {
			alarmSender.send(timeStamp, files[0].getAbsolutePath(), alarmData, true);
		}

		// storing to GDrive:
		if (alarmData.isStoreGDrive() && gDriveSender != null && files[0] != null) {
			gDriveSender.send(timeStamp, files[0].getAbsolutePath());
		}
	}

	private void onHotImageStored(String timeStamp, UploadTask.TaskSnapshot su) {
		Log2.rootTree.d("Hot image stored, thread %s", Thread.currentThread().getName());
		storeHotImageData(timeStamp);
	}

	/**
	 * Stores hot image info in firestore
	 */
	private void storeHotImageData(String timeStamp) {
		Log2.rootTree.d("Storing hot images data with timestamp: %s", timeStamp);
		// The dotted keys address nested fields under status, and the UTC offset is sent together
		// with the timestamp in a single update.
		HashMap<String, Object> data = new HashMap<>(2);
		data.put("status.hotImage", timeStamp);
		data.put("status.utcOffset", getUtcOffset());
		firestoreCameraData.send(18, data);
	}

	private static void logHotImageStoreFailed(Exception ex) {
		Log2.rootTree.e("Storing of hotImage failed: %s", ex.getMessage());
	}

	private static void logWideImageStoreFailed(Exception ex) {
		Log2.rootTree.d("Storing of wide image failed: %s", ex.getMessage());
	}

	/**
	 * Persisting the flag makes later instances create GDriveSender in their constructor; this
	 * instance gets one now if it has none.
	 */
	public void setStorageTypeGDrive() {
		context.getSharedPreferences("cz.renrotix.securitycamera.config_hw", Context.MODE_PRIVATE)
				.edit()
				.putBoolean("storedGDrive", true)
				.apply();
		if (gDriveSender == null) {
			gDriveSender = new GDriveSender(context, gNotifier.getCameraId(), cameraName, camStates);
		}
	}

	/**
	 * Stops the senders
	 */
	public void finish() {
		if (alarmSender != null) {
			alarmSender.quit();
		}
		if (gDriveSender != null) {
			gDriveSender.quit();
		}
		if (camStates != null) {
			camStates = null;
		}
	}

	/**
	 * Keeps the Drive folder name in step with the camera name when GDrive is active.
	 */
	public void setCameraName(String cameraName) {
		this.cameraName = cameraName;
		if (gDriveSender != null) {
			gDriveSender.setCameraFolder(cameraName);
		}
	}

	private void sendFullAlarmImageError(String monitorId, String timeStamp, String errMsg) {
		// sends error
		JSONObject data = new JSONObject();
		jsonPut(data, "objType", "fullAlarmImageError");
		jsonPut(data, "cameraId", gNotifier.getCameraId());
		jsonPut(data, "monitorId", monitorId);
		jsonPut(data, "timeStamp", timeStamp);
		jsonPut(data, "errorMsg", errMsg);
		Log2.rootTree.d("Sending error info -> monitor %s", monitorId);
		NetWheel.getInstance(context).sendToCallable("jsonForMonitorC", data);
	}

	private void sendFullAlarmImageSuccess(String monitorId, String timeStamp) {
		sendFullAlarmImageSuccess(monitorId, timeStamp, null);
	}

	/**
	 * gDriveLink is added only on the Drive-id path; uploads from a local or downloaded file pass
	 * null and omit it.
	 */
	private void sendFullAlarmImageSuccess(String monitorId, String timeStamp, String gDriveId) {
		// sends large alarm image info
		JSONObject data = new JSONObject();
		jsonPut(data, "objType", "fullAlarmImage");
		jsonPut(data, "ownerId", gNotifier.getUserId());
		jsonPut(data, "cameraId", gNotifier.getCameraId());
		jsonPut(data, "monitorId", monitorId);
		jsonPut(data, "timeStamp", timeStamp);
		if (gDriveId != null)
			jsonPut(data, "gDriveLink", gDriveId);
		Log2.rootTree.d("Sending info -> monitor %s", monitorId);
		NetWheel.getInstance(context).sendToCallable("jsonForMonitorC", data);
	}

	private void sendFullHotImageError(String monitorId, String errMsg) {
		// sends error
		JSONObject data = new JSONObject();
		jsonPut(data, "objType", "fullHotImageError");
		jsonPut(data, "cameraId", gNotifier.getCameraId());
		jsonPut(data, "monitorId", monitorId);
		jsonPut(data, "errorMsg", errMsg);
		Log2.rootTree.d("Sending error info -> monitor %s", monitorId);
		NetWheel.getInstance(context).sendToCallable("jsonForMonitorC", data);
	}

	/*
	 * Class for loading & holding monitors versions info
	 */
	public class MonitorVersions {
		private boolean monitorsVersionsNeverLoaded;                  // true while monitors versions were never loaded
		private String storingRtdb;                          // day since which all monitors are version 103+
		private String storingRtdb158;                      // day since which all monitors are version 158+
		private boolean storingWebRtcOnHold;                 // true while storing via webrtc is on hold

		public MonitorVersions() {
			// The version days live in a preferences file named after the camera id, while the
			// WebRTC hold lives in the default preferences.
			SharedPreferences sharedPref = context.getSharedPreferences(gNotifier.getCameraId(), Context.MODE_PRIVATE);
			storingRtdb = sharedPref.getString("storingRtdb", null);
			storingRtdb158 = sharedPref.getString("storingRtdb158", null);
			// True only when neither day is stored, so after a restart with a stored day no reload
			// is forced.
			monitorsVersionsNeverLoaded = (storingRtdb == null && storingRtdb158 == null);
			storingWebRtcOnHold = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean("storingWebRtcOnHold", false);
		}

		public boolean isMonitorsVersionsNeverLoaded() {
			return monitorsVersionsNeverLoaded;
		}

		public boolean isStoringWebRtcOnHold() {
			return storingWebRtcOnHold;
		}

		private void clearStoringWebRtcOnHold() {
			PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().remove("storingWebRtcOnHold").apply();
			storingWebRtcOnHold = false;
		}

		/**
		 * Blocks the caller for up to 15 seconds, and Tasks.await throws on the main thread, so
		 * this must run on a worker thread. Any failure, including a timeout, is logged and leaves
		 * monitorsVersionsNeverLoaded set, so the next alarm retries. The 158 level is checked
		 * first and only the first level met stores the current day; storingRtdb is rewritten each
		 * time a reload meets only 103. If neither level is met, the flag is still cleared and
		 * nothing is stored.
		 */
		public void loadMonitorVersionsSync() {
			Log2.rootTree.d("+++ Loading monitor versions");
			JSONObject data = new JSONObject();
			jsonPut(data, "objType", "getMonitorsAppCodes");
			jsonPut(data, "cameraId", gNotifier.getCameraId());
			try {
				JSONObject reply = Tasks.await(NetWheel.getInstance(context).sendToCallable("sharings", data), 15L, TimeUnit.SECONDS);
				if (isAllVersionsEqualsOrHigher(reply.optJSONArray("own"), 158) && isAllVersionsEqualsOrHigher(reply.optJSONArray("shared"), 158)) {
					Log2.rootTree.d("+++ got all monitor versions 158+");
					SharedPreferences sharedPref = context.getSharedPreferences(gNotifier.getCameraId(), Context.MODE_PRIVATE);
					storingRtdb158 = getTimeStampDayPart();
					sharedPref.edit().putString("storingRtdb158", storingRtdb158).apply();
				} else if (isAllVersionsEqualsOrHigher(reply.optJSONArray("own"), 103) && isAllVersionsEqualsOrHigher(reply.optJSONArray("shared"), 103)) {
					Log2.rootTree.d("+++ got all monitor versions 103+");
					SharedPreferences sharedPref = context.getSharedPreferences(gNotifier.getCameraId(), Context.MODE_PRIVATE);
					storingRtdb = getTimeStampDayPart();
					sharedPref.edit().putString("storingRtdb", storingRtdb).apply();
				}
				monitorsVersionsNeverLoaded = false;
				Log2.rootTree.d("+++ monitors version loaded OK");
			} catch (Exception ex) {
				Log2.rootTree.e("Error getting monitors app codes: %s", ex.getMessage());
			}
		}

		/**
		 * A null list, meaning the key is absent, passes, as does an empty array; entries that are
		 * not objects are skipped. Only appCode modulo 1000 is compared: 2158 gives 158 and passes
		 * 158, 1102 gives 102 and fails 103, and a missing appCode reads 0 and fails.
		 */
		private boolean isAllVersionsEqualsOrHigher(JSONArray list, int version) {
			if (list == null)
				return true;
			JSONObject mon;
			for (int i = 0; i < list.length(); i++) {
				mon = list.optJSONObject(i);
				if (mon == null)
					continue;
				if (mon.optInt("appCode") % 1000 < version)
					return false;
			}
			return true;
		}

		public String getStoringRtdb158() {
			return storingRtdb158;
		}

		/**
		 * Only the 158 day counts, so monitors at 103+ still keep the new-day reload in
		 * incAlarmCounter running.
		 */
		public boolean isAllMonitorsUpToDate() {
			return storingRtdb158 != null;
		}
	}

}
