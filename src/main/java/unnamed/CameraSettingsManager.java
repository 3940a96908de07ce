/*
 * Keeps the camera's settings in memory and in SharedPreferences: app-wide options live in one
 * shared hardware config file, and per-lens settings (torch, picture and video size, zoom, focus,
 * motion-detection grid and mask) live in a separate file per camera vector. The constructor loads
 * app settings, optionally starts Firestore lookups for the camera name and smart-home status,
 * then enumerates cameras and loads the lens settings of the selected camera; most instance
 * getters assume that sequence succeeded. setCameraSettings applies a JSON object of changes,
 * first the lens part through setCamLensSettings and then app-wide keys, writing each to memory
 * and to an editor applied once, and reports what changed in a SettingsChanges. Static helpers
 * derive the reduced motion-detection image size and block grid, and move per-camera config files
 * left by older camera numbering schemes.
 */
package unnamed;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.core.math.MathUtils;

import androidx.core.util.Pair;

import android.graphics.Color;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.util.AndroidException;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import cz.renrotix.securitycamera.common.SCException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.webrtc.Camera2Enumerator;

/**
 * Holds one AppSettings and, once the camera list loads, one CamLensSettings for the selected
 * camera; both are changed in place by setters and by asynchronous Firestore callbacks, so a
 * reference obtained from getAppSettings sees later changes.
 */
public class CameraSettingsManager {

    private final AppSettings appSettings;
    private final Context context;

    /**
     * Guards the methods that index cameraVectors; it turns true only after the list loads and
     * cameraNo has been clamped into it.
     */
    private boolean cameraVectorsLoaded; //true if cameraList is already loaded

    /**
     * Set to cameraVectors[appSettings.cameraNo] by loadCamLensSettings and null before that,
     * which the zoom and torch getters check before use.
     */
    private CameraVector cameraVector; //information about camera capabilities (picture sizes, zoom...)
    private CameraVector[] cameraVectors; //information about all cameras

    //camera current settings
    private CamLensSettings camLensSettings;

    //consts
    public static final boolean CAN_USE_DISPLAY_AS_TORCH = true;
    /**
     * setSmallImageSize divides the fixed small-image width of 480 by the chosen entry: 480/1.333
     * rounds to 360, 480/1.5 to 320 and 480/1.778 to 270.
     */
    public static final double[] IMAGE_RATIOS = {1.0, 1.333, 1.5, 1.667, 1.778}; //image ratios used in small image (1.0 is 1:1, 1.778 is 16:9)
    public static final int MIN_VIDEO_PREVIEW_WIDTH = 320;
    public static final int MIN_VIDEO_PREVIEW_HEIGHT = 240;
    /**
     * getMaxAllowedVideoSize uses this width and MAX_VIDEO_PREVIEW_HEIGHT as the upper bound for
     * the default video preview size, and as the fallback size when no listed size fits.
     */
    public static final int MAX_VIDEO_PREVIEW_WIDTH = 1280;
    public static final int MAX_VIDEO_PREVIEW_HEIGHT = 720;

    /**
     * Each row lists counts that evenly divide the small-image height for its ratio at width 480
     * (480, 360, 320, 288, 270), which setBlockCount requires; row 0 also divides 480 and supplies
     * the horizontal default.
     */
    public static final int[][] BLOCK_COUNTS = { //block counts for various image ratios, indexed like IMAGE_RATIOS
        {1, 2, 3, 4, 5, 6, 8, 10, 12, 15, 16},
        {1, 2, 3, 4, 5, 6, 8, 9, 10, 12},
        {1, 2, 4, 5, 8, 10},
        {1, 2, 3, 4, 6, 8, 9},
        {1, 2, 3, 5, 6, 9}
    };
    /**
     * Example for ratio index 1 (4:3, 480x360): X is BLOCK_COUNTS[0][3] = 4 and Y is
     * BLOCK_COUNTS[1][2] = 3, giving 12 blocks of 120x120 pixels.
     */
    private static final int[] DEFAULT_BLOCK_COUNT = {3, 2, 2, 2, 2}; //default index into BLOCK_COUNTS for each image ratio

    //nested classes
    public static class AppSettings {
        /**
         * Defaults to the device model; replaced by the Firestore camera document's name field
         * when that differs from the local value.
         */
        public String cameraUserName; //user defined name
        public boolean canUseCamera2;
        public boolean captureToTexture;
        /**
         * Index into the loaded camera vector array, clamped by loadCameraList; it is a position
         * in that array, not a camera id.
         */
        public int cameraNo;

        public boolean motionTurnedOn;
        public boolean motionDetectionVideo;
        public String nightVision; //off, on, auto
        public boolean overheatShow;
        /**
         * -100 means unset; any other stored value is clamped to 40..80 when loaded.
         */
        public int overheatTemp;
        public boolean schedulerOn;
        public String schedulerDataStr;
        /**
         * Parsed form of schedulerDataStr; both are replaced together so they stay in step.
         */
        public int[][] schedulerDataArr;
        public boolean homeDetection;
        public int siren;
        public String sirenExt;
        /**
         * Rebuilt from its string form whenever ishr changes; getCameraSettings sends it back
         * through toString.
         */
        public LiveFeedUtils.BackupStorage imageStorageHiresData;
        public boolean timestampInImage;
        public int timestampColor;

        public boolean smartHomeActive;
        public String smartHomeString;
        public boolean smartHomeEnabled;
        /**
         * One string carries all three ip-cam flags, decoded into the three booleans below.
         */
        public String ipCamString;
        public boolean ipCamEnabled;
        public boolean ipCamPassword;
        public boolean ipCamExternalIP;
        public String liveFeedOptions;

        /**
         * Toggled through the third field of the uni string in setCameraSettings and stored under
         * cameraSendBattStates.
         */
        public boolean sendBatteryStateChanges;
    }
    /**
     * Per-lens state loaded from the camera's own config file by loadCamLensSettings; the block
     * fields all depend on smallImageSizeX and smallImageSizeY and must be recomputed when the
     * image ratio changes.
     */
    public static class CamLensSettings {
        public String torchState; //current torch state (on, on:1 (1 minute on), ...)
        public boolean torchCurrentlyOn; //telling if torch is currently on (not timeouted)
        public long torchOnUntil; //system time when the torch should go off. 0 if torch is disabled

        public String pictureSize; //user picture size
        public Point pictureSizePoint;
        public int focusDistance = -1; //focus distance, -1 for autofocus, otherwise 0 - min. focus distance

        public boolean meteringToCenter;

        public String videoSize; //video preview size
        public Point videoSizePoint;
        /**
         * Pipe-joined list such as 1280x720|640x480; setVideoSize accepts only an exact element of
         * it, and an empty value blocks switching to video motion detection.
         */
        public String videoSizesStr; //debugged video preview sizes

        /**
         * Never changed in this class, so every derived height, block count and block size is
         * computed against 480.
         */
        public int smallImageSizeX = 480; //size of resized image
        public int smallImageSizeY;
        /**
         * Starts at -1 so the first setSmallImageSize call always sees a different index and
         * computes smallImageSizeY.
         */
        public int imageRatio = -1; //actual image ratio index in IMAGE_RATIOS
        /**
         * Defaults to 1448 and is reset to 1448 when an update sends zero or less.
         */
        public int alarmMaxBlockValue;

        public int blockCountX;
        public int blockCountY;
        public int blockSizeX;
        public int blockSizeY;
        public int blockCountMinAlarmBlocks; //min. number of blocks that need to be crossed to be considered a hit
        public int blockCountMaxAlarmBlocks; //max. number of blocks that triggers an alarm
        public int blockCountNeighboring; //0 or 1
        /**
         * Built by CameraUtils.getBlockCountsList from imageRatio and refreshed whenever the grid
         * changes.
         */
        public String blockCountsListStr;
        public String maskedBlocks; //"01010" [i]x[j] -> i+j*blockCountX
        public int maskedBlocksCount; //number of set (1, true) maskedBlocks
    }
    /**
     * Flags filled while setCameraSettings runs; a flag goes true when its key was applied, and
     * torchChanged also goes true on a camera switch.
     */
    public static class SettingsChanges {
        public boolean cameraNoChanged;
        public boolean zoomChanged;
        public boolean torchChanged;
        public boolean focusChanged;
        public boolean pictureSizeChanged;
        public boolean videoSizeChanged;

        public boolean nighVisionChanged;
        public boolean recordingMethodChanged;
        public boolean meteringToCenterChanged;

        /**
         * Explicit false for every flag, the same as Java's default field values.
         */
        public SettingsChanges() {
            cameraNoChanged = false;
            zoomChanged = false;
            torchChanged = false;
            focusChanged = false;
            pictureSizeChanged = false;
            videoSizeChanged = false;

            nighVisionChanged = false;
            recordingMethodChanged = false;
            meteringToCenterChanged = false;
        }
        /**
         * Only the nine flags of this class count; app-wide keys such as turnedOn or siren set no
         * flag.
         */
        public boolean hasChanges() {
            return (cameraNoChanged || zoomChanged || torchChanged || focusChanged || pictureSizeChanged || videoSizeChanged ||
                    nighVisionChanged || recordingMethodChanged || meteringToCenterChanged);
        }
    }
    /**
     * Order matters: appSettings must exist before the Firestore listeners and loadCameraList read
     * it; with offlineSettings true no network lookups or audio/video tests run and only local
     * files are read.
     */
    public CameraSettingsManager(Context context, boolean offlineSettings) {
        this.context = context;
        cameraVectorsLoaded = false;
        cameraVector = null;
        appSettings = loadAppSettings(context);

        // Both lookups are asynchronous; their listeners may rewrite cameraUserName or
        // smartHomeActive after the constructor has returned.
        if (!offlineSettings) {
            updateCameraName();
            updateSmartHomeStatus();
        }

        Log2.rootTree.d("Camera config initialized");
        // Failures are caught inside loadCameraList, so the object can be built with
        // cameraVectorsLoaded false and camLensSettings null.
        loadCameraList(offlineSettings);
    }

    //static methods
    private static boolean checkTextureAllowed() {
        // Texture capture is allowed unconditionally; loadAppSettings copies this into
        // captureToTexture.
        return true;
    }
    /**
     * Builds a fresh AppSettings from the hardware config file, applying defaults and normalising
     * ranges; it reads no camera list, so it works before cameras are enumerated.
     */
    public static AppSettings loadAppSettings(Context context) {
        AppSettings res = new AppSettings();
        res.canUseCamera2 = canUseCamera2(context);
        res.captureToTexture = checkTextureAllowed();

        final SharedPreferences sharedPref = context.getSharedPreferences("cz.renrotix.securitycamera.config_hw", Context.MODE_PRIVATE);
        res.cameraNo = sharedPref.getInt("cameraNo", 0);

        res.motionTurnedOn = sharedPref.getBoolean("turnedOn", true);
        res.motionDetectionVideo = sharedPref.getBoolean("mdVideo", false);
        res.nightVision = sharedPref.getString("nightVision", "auto");
        // Anything other than on, off or auto falls back to auto, for example a stored empty
        // string.
        if (!"on".equals(res.nightVision) && !"off".equals(res.nightVision) && !"auto".equals(res.nightVision)) res.nightVision = "auto";
        res.overheatShow = sharedPref.getBoolean("overheatShow", false);
        try {
            res.overheatTemp = sharedPref.getInt("overheatTemp", -100);
        } catch (ClassCastException e) { //stored value may have another type
            res.overheatTemp = -100;
        }
        // Example: a stored 95 becomes 80 and 30 becomes 40, while the -100 sentinel passes
        // through unchanged.
        if (res.overheatTemp != -100) res.overheatTemp = MathUtils.clamp(res.overheatTemp, 40, 80);
        res.sendBatteryStateChanges = sharedPref.getBoolean("cameraSendBattStates", true);
        res.schedulerOn = sharedPref.getBoolean("schedulerOn", false);
        // The default holds seven entries, the first five with the pair 900 and 1700 and the last
        // two empty.
        res.schedulerDataStr = sharedPref.getString("schedulerData", "[[900, 1700],[900, 1700],[900, 1700],[900, 1700],[900, 1700],[],[]]");
        res.schedulerDataArr = CameraUtils.schedulerDataFromStrToArr(res.schedulerDataStr);
        res.homeDetection = sharedPref.getBoolean("homeDetection", false);
        res.siren = sharedPref.getInt("siren", 0);
        res.sirenExt = sharedPref.getString("sext", null);
        res.imageStorageHiresData = new LiveFeedUtils.BackupStorage(sharedPref.getString("ishr", "L,,C"));

        res.cameraUserName = sharedPref.getString("cameraName", Build.MODEL);
        res.timestampInImage = sharedPref.getBoolean("wrTs", false);
        res.timestampColor = sharedPref.getInt("tsC", Color.RED);

        res.smartHomeActive = sharedPref.getBoolean("smarthome", false);
        res.smartHomeString = sharedPref.getString("ga", "1");
        // Passes true as the last argument where the ip-cam checks below pass false.
        res.smartHomeEnabled = isSmartHomeEnabled(res.smartHomeString);
        res.ipCamString = sharedPref.getString("ip", "0");
        res.ipCamEnabled = isIpCamEnabled(res.ipCamString);
        res.ipCamPassword = isIpCamPassword(res.ipCamString);
        res.ipCamExternalIP = isIpCamExternalIp(res.ipCamString);
        res.liveFeedOptions = sharedPref.getString("lf", "AHD");

        return res;
    }

    /**
     * Changes block count when image ratio was changed due to picture size change
     * @param context
     * @param editor
     * @param camLensSettings
     * @param oldImageRatio
     */
    public static void changeBlockCountInterpolated(Context context, SharedPreferences.Editor editor, CamLensSettings camLensSettings, int oldImageRatio) throws SCException {
        // Rejects a new ratio outside IMAGE_RATIOS before any indexing; the grid is then left as
        // it was.
        if (camLensSettings.imageRatio < 0 || camLensSettings.imageRatio >= IMAGE_RATIOS.length) {
            ErrorReporter.report("Cannot interpolate block count, image ratio is out of bounds");
            return;
        }

        // Only the vertical count is interpolated and blockCountX is kept, since the width is 480
        // for every ratio and row 0 of BLOCK_COUNTS serves it.
        int newBlockCountY = CameraUtils.interpolateBlocksCount(oldImageRatio, camLensSettings.imageRatio, camLensSettings.blockCountY);
        // The mask is resampled from the old X by Y grid to X by newBlockCountY before the alarm
        // thresholds are rescaled, because those depend on the new masked count.
        String maskedBlocks = CameraUtils.interpolateMask(camLensSettings.blockCountX, camLensSettings.blockCountY, camLensSettings.blockCountX, newBlockCountY, camLensSettings.maskedBlocks);
        int newMaskedBlocksCount = CameraUtils.countMaskedBlocks(maskedBlocks);

        // Despite the names, oldMaxBlockCount is the usable block count of the new grid and
        // oldMinBlockCount that of the old grid.
        int oldMaxBlockCount = camLensSettings.blockCountX * newBlockCountY - newMaskedBlocksCount;
        int oldMinBlockCount = camLensSettings.blockCountX * camLensSettings.blockCountY - camLensSettings.maskedBlocksCount;
        // Thresholds are mapped linearly so 1 stays 1 and the old usable count maps to the new
        // one. Example: old 4x3 with no mask (12), new 4x4 with no mask (16), min 4 gives
        // round(3*15/11+1) = round(5.09) = 5.
        int blockCountMinAlarmBlocks = (camLensSettings.blockCountMinAlarmBlocks > 1) ?
                Math.round((camLensSettings.blockCountMinAlarmBlocks - 1) * (float)(oldMaxBlockCount - 1) / (float)(oldMinBlockCount - 1) + 1) :
                1;
        // A max of 1 or less becomes the whole new usable count; otherwise the same mapping
        // applies, so max 12 in the example above gives round(11*15/11+1) = 16.
        int blockCountMaxAlarmBlocks = (camLensSettings.blockCountMaxAlarmBlocks > 1) ?
                Math.round((camLensSettings.blockCountMaxAlarmBlocks - 1) * (float)(oldMaxBlockCount - 1) / (float)(oldMinBlockCount - 1) + 1) :
                oldMaxBlockCount;
        // setBlockCount re-checks divisibility and can throw SCException; it also clamps min and
        // max to the new usable count and queues the blockCount key on the editor, which the
        // caller must apply.
        setBlockCount(context, editor, camLensSettings, camLensSettings.blockCountX, newBlockCountY, blockCountMinAlarmBlocks, blockCountMaxAlarmBlocks, camLensSettings.blockCountNeighboring, maskedBlocks);
    }
    /**
     * Produces the same WxH form that the size strings in the config files and the settings map
     * use, e.g. 480x360.
     */
    public static String composeXYSizeString(int x, int y) {
        return x + "x" + y;
    }
    public static String composeXYSizeString(Point point) {
        return composeXYSizeString(point.x, point.y);
    }
    /**
     * Moves every entry of one preferences file into another, then empties the source; an empty
     * source leaves the target untouched, and a key already in the target is overwritten.
     */
    private static void copySharedPreferencesFile(Context context, String configFileCameraIdFrom, String configFileCameraIdTo) {
        Log2.rootTree.d("Changing camera config file %1$s to %2$s", configFileCameraIdFrom, configFileCameraIdTo);
        SharedPreferences configCameraFrom = context.getSharedPreferences(configFileCameraIdFrom, Context.MODE_PRIVATE);
        Map<String,?> keys = configCameraFrom.getAll();
        if (keys.isEmpty()) return; //empty, nothing to copy
        SharedPreferences configCameraTo = context.getSharedPreferences(configFileCameraIdTo, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = configCameraTo.edit();
        for(Map.Entry<String,?> entry : keys.entrySet()) {
            // Only Boolean, Float, Integer, Long and String values are copied; a value of any
            // other type, such as a string set, is lost when the source is cleared.
            if (entry.getValue().getClass().equals(Boolean.class)) editor.putBoolean(entry.getKey(), (Boolean)entry.getValue());
            else if (entry.getValue().getClass().equals(Float.class)) editor.putFloat(entry.getKey(), (Float)entry.getValue());
            else if (entry.getValue().getClass().equals(Integer.class)) editor.putInt(entry.getKey(), (Integer)entry.getValue());
            else if (entry.getValue().getClass().equals(Long.class)) editor.putLong(entry.getKey(), (Long)entry.getValue());
            else if (entry.getValue().getClass().equals(String.class)) editor.putString(entry.getKey(), (String)entry.getValue());
        }
        // Both apply calls are asynchronous writes; the source is cleared only after the target
        // edit has been queued.
        editor.apply();
        SharedPreferences.Editor editorFrom = configCameraFrom.edit();
        editorFrom.clear();
        editorFrom.apply();
    }
    /**
     * Matches on id and on focal length rounded to hundredths, so 4.256 and 4.26 both become 426;
     * returns the first matching index, or -1, also for a null array or id.
     */
    private static int findCameraVector(CameraVector[] cameraVectors, String cameraId, float focalLength) {
        if (cameraVectors == null || cameraId == null) return -1;
        int intFocalLength = Math.round(focalLength * 100f);
        for (int i = 0; i < cameraVectors.length; i++) {
            int intCamVectorFocalLength = Math.round(cameraVectors[i].focalLength * 100f);
            if (cameraId.equals(cameraVectors[i].id) && intCamVectorFocalLength == intFocalLength) return i;
        }
        return -1;
    }
    /**
     * Short WxH form used in logs, e.g. 4x3.
     */
    private static String getBlockCountStr(CamLensSettings camLensSettings) {
        return  camLensSettings.blockCountX + "x" + camLensSettings.blockCountY;
    }
    /**
     * Full form X, Y, min, max and neighboring joined by x, e.g. 4x3x1x12x0, which is what the
     * blockCount key stores and loadCamLensSettings parses back.
     */
    private static String getBlockCountWithAllProperties(CamLensSettings camLensSettings) {
        return  camLensSettings.blockCountX + "x" + camLensSettings.blockCountY + "x" + camLensSettings.blockCountMinAlarmBlocks + "x" + camLensSettings.blockCountMaxAlarmBlocks + "x" + camLensSettings.blockCountNeighboring;
    }
    /**
     * Current per-camera file name: config_camera_ plus the id, with labelled pid and focal-index
     * parts appended when pid is set or flIndex is not negative, so vectors sharing an id get
     * separate files.
     */
    private static String getCameraConfigName(CameraVector cameraVector) {
        String name = cameraVector.id;
        if (cameraVector.pid != null) {
            name = StringUtils.labelled(name, "pid").append(cameraVector.pid).toString();
        }
        if (cameraVector.flIndex >= 0) {
            name = StringUtils.labelled(name, "fl").append(cameraVector.flIndex).toString();
        }
        return ("config_camera_" + name);
    }
    /**
     * File naming for configs up to version 124, keyed by camera id only.
     */
    private static String getCameraConfigNamePre124(String cameraId) {
        return ("cz.renrotix.securitycamera.config_camera" + cameraId);
    }
    /**
     * The version-139 naming adds a focal label only for index 1 and up, so index 0 yields the
     * same name as getCameraConfigNamePre124.
     */
    private static String getCameraConfigNamePre139(String cameraId, int cameraFlIndex) {
        String res = "cz.renrotix.securitycamera.config_camera";
        res += new StringBuilder(cameraId).append(cameraFlIndex < 1 ? "" : StringUtils.labelled(cameraFlIndex, "fl")).toString();
        return res;
    }
    /**
     * Facing values in camera-list order, one per vector; the array must not be null.
     */
    public static int[] getCamerasFacings(CameraVector[] cameraVectors) {
        int[] facings = new int[cameraVectors.length];
        for (int i = 0; i < cameraVectors.length; i++) {
            facings[i] = cameraVectors[i].facing;
        }
        return facings;
    }
    /**
     * Pipe-joined facings, e.g. 1|0, sent as camerasList by getCameraSettings; it needs a loaded
     * list.
     */
    private String getCamerasFacingsStr() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cameraVectors.length; i++) {
            if (i > 0) sb.append("|");
            sb.append(cameraVectors[i].facing);
        }
        return sb.toString();
    }
    /**
     * Returns the first size in list order with both sides within 1280x720, so the order of the
     * given list decides the pick; when none fits, or the list is empty, it returns 1280x720
     * itself.
     */
    private static String getMaxAllowedVideoSize(List<Point> videoSizes) {
        // The limit string is built and split back into numbers, giving a Point of 1280 by 720.
        String[] sizeStr = (MAX_VIDEO_PREVIEW_WIDTH + "x" + MAX_VIDEO_PREVIEW_HEIGHT).split("x");
        int a = Integer.parseInt(sizeStr[0]);
        int b = Integer.parseInt(sizeStr[1]);
        Point maxAllowedSize = new Point(a, b);
        for (Point videoSize : videoSizes) {
            if (videoSize.x <= maxAllowedSize.x && videoSize.y <= maxAllowedSize.y) {
                return (videoSize.x + "x" + videoSize.y);
            }
        }
        return MAX_VIDEO_PREVIEW_WIDTH + "x" + MAX_VIDEO_PREVIEW_HEIGHT;
    }
    /**
     * Mask 1 at position 0 of the ip string; isIpCamPassword uses mask 2 and isIpCamExternalIp
     * mask 4 on the same string.
     */
    private static boolean isIpCamEnabled(String ipCamAppSettingsStr) {
        return CameraUtils.isBooleanFeatureInString(ipCamAppSettingsStr, 0, (byte) 1, false);
    }
    private static boolean isIpCamExternalIp(String ipCamAppSettingsStr) {
        return CameraUtils.isBooleanFeatureInString(ipCamAppSettingsStr, 0, (byte) 4, false);
    }
    private static boolean isIpCamPassword(String ipCamAppSettingsStr) {
        return CameraUtils.isBooleanFeatureInString(ipCamAppSettingsStr, 0, (byte) 2, false);
    }
    private static boolean isSmartHomeEnabled(String smartHomeAppSettingsStr) {
        return CameraUtils.isBooleanFeatureInString(smartHomeAppSettingsStr, 0, (byte) 1, true);
    }
    /**
     * Joins sizes as WxH separated by a pipe, e.g. 1920x1080|1280x720; loadCamLensSettings and
     * setPictureSize test a stored size against this string with contains.
     */
    private static String listSizeToString(List<Point> listPoint) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < listPoint.size(); i++) {
            Point point = listPoint.get(i);
            if (i > 0) sb.append('|');
            sb.append(point.x).append('x').append(point.y);
        }
        return sb.toString();
    }
    /**
     * Builds lens settings for one vector from its own config file, filling defaults and writing
     * back the chosen picture and video size when the stored one is missing or not offered; it
     * also moves the vector's shared zoomValues object to the stored zoom.
     */
    public static CamLensSettings loadCamLensSettings(Context context, AppSettings appSettings, CameraVector cameraVector) {
        Log2.rootTree.d("Loading camera settings static");
        CamLensSettings camLensSettings = new CamLensSettings();

        SharedPreferences camConfig = context.getSharedPreferences(getCameraConfigName(cameraVector), Context.MODE_PRIVATE);
        String torchCurrentSetting = camConfig.getString("torchState", "off");
        camLensSettings.torchState = torchCurrentSetting;
        camLensSettings.torchOnUntil = camConfig.getLong("torchOnUntil", 0L);
        // Only the first two characters are compared, so on and on:1 both count as currently on;
        // the stored value needs at least two characters for the substring call.
        camLensSettings.torchCurrentlyOn = "on".equals(torchCurrentSetting.substring(0, 2)); //on, on:1, ...

        camLensSettings.pictureSize = camConfig.getString("cameraPictureSize", "");
        // The default is the offered size whose pixel count is closest to 2,000,000, and it is
        // saved at once so the next load finds it.
        if (camLensSettings.pictureSize.isEmpty() || !listSizeToString(cameraVector.pictureSizes).contains(camLensSettings.pictureSize)) {
            camLensSettings.pictureSize = mpxToSize(cameraVector.pictureSizes, 2000000);
            camConfig.edit().putString("cameraPictureSize", camLensSettings.pictureSize).apply();
        }
        String[] pictureSize = camLensSettings.pictureSize.split("x");
        camLensSettings.pictureSizePoint =
                new Point(Integer.parseInt(pictureSize[0]), Integer.parseInt(pictureSize[1]));

        // Only preview sizes that MediaCodecTester reports as supported survive; if none do,
        // videoSizesStr is empty and video motion detection cannot be switched on.
        List<Point> debuggedVideoSizes = removeUndebuggedVideoSizes(context, cameraVector.videoPreviewSizes);
        camLensSettings.videoSizesStr = listSizeToString(debuggedVideoSizes);
        camLensSettings.videoSize = camConfig.getString("videoSize", "");
        // A stored size that is no longer offered falls back to getMaxAllowedVideoSize, and the
        // result is persisted.
        if (camLensSettings.videoSize.isEmpty() || !camLensSettings.videoSizesStr.contains(camLensSettings.videoSize)) {
            camLensSettings.videoSize = getMaxAllowedVideoSize(debuggedVideoSizes);
            camConfig.edit().putString("videoSize", camLensSettings.videoSize).apply();
        }
        String[] videoSizeSp = camLensSettings.videoSize.split("x");
        camLensSettings.videoSizePoint = new Point(Integer.parseInt(videoSizeSp[0]), Integer.parseInt(videoSizeSp[1]));

        // The small image follows whichever source motion detection uses. Example: if
        // getImageRatio yields index 1 for a 4000x3000 picture, smallImageSizeY becomes
        // round(480/1.333) = 360.
        if (appSettings.motionDetectionVideo) setSmallImageSize(camLensSettings, camLensSettings.videoSizePoint.x, camLensSettings.videoSizePoint.y);
        else setSmallImageSize(camLensSettings, camLensSettings.pictureSizePoint.x, camLensSettings.pictureSizePoint.y);

        camLensSettings.alarmMaxBlockValue = camConfig.getInt("alarmMaxBlockValue", 1448);
        String blockCountStr = camConfig.getString("blockCount", "");
        boolean blockSizeRecognized = false;
        // The stored form is XxY with optional min, max and neighboring; e.g. 4x3x2x10x1 gives a 4
        // by 3 grid, min 2, max 10 and neighboring 1.
        if (!blockCountStr.isEmpty()) {
            String[] blockCountA = blockCountStr.split("x");
            int bockCountX = Integer.parseInt(blockCountA[0]);
            int bockCountY = Integer.parseInt(blockCountA[1]);
            // A stored grid is kept only if both counts divide the current small image exactly; a
            // grid saved for another ratio, e.g. 4x4 against height 270, is replaced by the
            // default.
            if (camLensSettings.smallImageSizeX % bockCountX == 0 && camLensSettings.smallImageSizeY % bockCountY == 0) {
                camLensSettings.blockCountX = bockCountX;
                camLensSettings.blockCountY = bockCountY;
                camLensSettings.blockCountMinAlarmBlocks = blockCountA.length > 2 ? Integer.parseInt(blockCountA[2]) : 1;
                camLensSettings.blockCountMaxAlarmBlocks = blockCountA.length > 3 ? Integer.parseInt(blockCountA[3]) : camLensSettings.blockCountX*camLensSettings.blockCountY;
                camLensSettings.blockCountNeighboring = MathUtils.clamp(blockCountA.length > 4 ? Integer.parseInt(blockCountA[4]) : 0, 0, 1);
                blockSizeRecognized = true;
            }
        }
        if (!blockSizeRecognized) {
            // The default X always comes from row 0 and Y from the current ratio's row, e.g. 4 by
            // 3 for index 1 and 4 by 4 for index 2, with min 1 and max equal to all blocks.
            camLensSettings.blockCountX = CameraSettingsManager.BLOCK_COUNTS[0][CameraSettingsManager.DEFAULT_BLOCK_COUNT[0]];
            camLensSettings.blockCountY = CameraSettingsManager.BLOCK_COUNTS[camLensSettings.imageRatio][CameraSettingsManager.DEFAULT_BLOCK_COUNT[camLensSettings.imageRatio]];
            camLensSettings.blockCountMinAlarmBlocks = 1;
            camLensSettings.blockCountMaxAlarmBlocks = camLensSettings.blockCountX*camLensSettings.blockCountY;
            camLensSettings.blockCountNeighboring = 0;
        }
        // The division is exact because of the divisibility rule above: 480/4 = 120 and 360/3 =
        // 120.
        camLensSettings.blockSizeX = Math.round((float) camLensSettings.smallImageSizeX / camLensSettings.blockCountX);
        camLensSettings.blockSizeY = Math.round((float) camLensSettings.smallImageSizeY / camLensSettings.blockCountY);

        camLensSettings.maskedBlocks = camConfig.getString("maskedBlocks", "");
        // A mask whose length differs from X*Y, including a missing one, becomes all zeros, so no
        // block is masked.
        if (camLensSettings.maskedBlocks.length() != camLensSettings.blockCountX * camLensSettings.blockCountY) {
            char[] zeros = new char[camLensSettings.blockCountX * camLensSettings.blockCountY];
            Arrays.fill( zeros, '0' );
            camLensSettings.maskedBlocks = new String(zeros); //all is set to 0
        }
        camLensSettings.maskedBlocksCount = CameraUtils.countMaskedBlocks(camLensSettings.maskedBlocks);
        int allowedBlockCount = camLensSettings.blockCountX * camLensSettings.blockCountY - camLensSettings.maskedBlocksCount; //maximum number of allowed blocks
        // Min is clamped to 1..usable blocks and max to min..usable, so with 12 blocks and 3
        // masked a stored max of 12 becomes 9.
        camLensSettings.blockCountMinAlarmBlocks = MathUtils.clamp(camLensSettings.blockCountMinAlarmBlocks, 1, allowedBlockCount);
        camLensSettings.blockCountMaxAlarmBlocks = MathUtils.clamp(camLensSettings.blockCountMaxAlarmBlocks, camLensSettings.blockCountMinAlarmBlocks, allowedBlockCount);

        camLensSettings.blockCountsListStr = CameraUtils.getBlockCountsList(camLensSettings.imageRatio);

        // The vector's zoom object is shared and changed here, so loading a camera again restores
        // its stored zoom into that same object.
        ZoomValues zoomValues = cameraVector.zoomValues;
        // Free zoom reads zoom with default 100 and, only when panning is enabled, the offsets
        // zoomX and zoomY with default 50.
        if (zoomValues instanceof FreeZoomValues) {
            FreeZoomValues freeZoomValues = (FreeZoomValues) zoomValues;
            int newVal = camConfig.getInt("zoom", 100);
            freeZoomValues.setZoomValue(newVal);
            if (freeZoomValues.isFreeZoom()) freeZoomValues.setZoomXY(camConfig.getFloat("zoomX", 50.0F), camConfig.getFloat("zoomY", 50.0F));
        } else {
            StepZoomValues stepZoomValues = (StepZoomValues) zoomValues;
            int oldVal = camConfig.getInt("zoom", 0);
            if (oldVal >= 100) { //zoom value stored under the old key, migrate it to the zoom index
                // Example: a stored zoom of 200 with steps 100, 150, 200, 300 maps to index 2,
                // which is saved as cameraZoom while zoom is removed, so this conversion runs
                // once.
                stepZoomValues.setZoomValue(oldVal);
                camConfig.edit().remove("zoom").putInt("cameraZoom", stepZoomValues.getZoomIndex()).apply();
            } else {
                int zoomIndex = camConfig.getInt("cameraZoom", 0);
                stepZoomValues.setZoomIndex(zoomIndex);
            }
        }
        camLensSettings.focusDistance = camConfig.getInt("focus", -1);
        camLensSettings.meteringToCenter = camConfig.getBoolean("centerMetering", false);

        return camLensSettings;
    }
    /**
     * Returns the size whose area is nearest to mpx pixels, keeping the earlier one on a tie; for
     * 2,000,000, 1920x1080 (off by 73,600) beats 1600x1200 (off by 80,000). The list must not be
     * empty because get(0) runs first.
     */
    public static String mpxToSize(List<Point> listSizes, int mpx) {
        Point res = listSizes.get(0);
        int resMpx = Integer.MAX_VALUE;
        for (int i = 0; i < listSizes.size(); i++) {
            int calcMpx = Math.abs(mpx - listSizes.get(i).x * listSizes.get(i).y);
            if (calcMpx < resMpx) {
                res = listSizes.get(i);
                resMpx = calcMpx;
            }
        }
        return (res.x + "x" + res.y);
    }
    /**
     * Reads the raw stored index without clamping it against a camera list, unlike loadCameraList.
     */
    public static int readCameraNo(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences("cz.renrotix.securitycamera.config_hw", Context.MODE_PRIVATE);
        return sharedPref.getInt("cameraNo", 0);
    }
    /**
     * Keeps the camera's order and relies on Point.equals comparing x and y.
     */
    private static List<Point> removeUndebuggedVideoSizes(Context context, List<Point> videoPreviewSizes) {
        List<Point> debuggedSizes = new ArrayList<>();
        List<Point> resolutionsDebugged = MediaCodecTester.getSupportedResolutions(context);
        for (Point videoPreviewSize : videoPreviewSizes) {
            if (resolutionsDebugged.contains(videoPreviewSize)) debuggedSizes.add(videoPreviewSize);
        }
        return debuggedSizes;
    }
    /**
     * Applies a new grid, mask and thresholds to camLensSettings and queues the blockCount key on
     * the editor without applying it. Both counts must divide the small image size, else
     * SCException is thrown before anything changes. When the grid changes and no mask is given,
     * the old mask is resampled to the new grid.
     */
    private static void setBlockCount(Context context, SharedPreferences.Editor editor, CamLensSettings camLensSettings, int blockCountX, int blockCountY, int blockCountMinAlarmBlocks, int blockCountMaxAlarmBlocks, int blockCountNeighboring, String maskedBlocks) throws SCException {
        if (camLensSettings.smallImageSizeX % blockCountX != 0 || camLensSettings.smallImageSizeY % blockCountY != 0) {
            throw new SCException(new StringBuilder("Block count ").append(blockCountX).append("x").append(blockCountY).append(" not match small image size")
                    .append(camLensSettings.smallImageSizeX).append("x").append(camLensSettings.smallImageSizeY).toString());
        }
        // The old counts are captured before the fields are overwritten, since interpolateMask
        // needs the old grid.
        int prevBlockCountX = camLensSettings.blockCountX;
        int prevBlockCountY = camLensSettings.blockCountY;
        if (prevBlockCountX != blockCountX || camLensSettings.blockCountY != blockCountY) {
            //transform maskedBlock string to blockCount
            camLensSettings.blockCountX = blockCountX;
            camLensSettings.blockCountY = blockCountY;
            // The counts list depends only on imageRatio but is refreshed together with the grid.
            camLensSettings.blockCountsListStr = CameraUtils.getBlockCountsList(camLensSettings.imageRatio);
            if (maskedBlocks == null || maskedBlocks.isEmpty()) {
                maskedBlocks = CameraUtils.interpolateMask(prevBlockCountX, prevBlockCountY, camLensSettings.blockCountX, camLensSettings.blockCountY, camLensSettings.maskedBlocks);
            }
        }
        // A null or empty mask with an unchanged grid leaves the current mask and its count as
        // they are.
        if (maskedBlocks != null && !maskedBlocks.isEmpty()) {
            setMaskedBlocks(context, editor, camLensSettings, maskedBlocks); //updates camLensSettings.maskedBlocks and camLensSettings.maskedBlocksCount
        }
        // Clamping uses the mask count just updated, so a mask covering more blocks lowers the
        // thresholds. Example: 4x3 with 5 masked allows 7, so min 9 becomes 7 and max 12 becomes
        // 7.
        int allowedBlockCount = camLensSettings.blockCountX * camLensSettings.blockCountY - camLensSettings.maskedBlocksCount; //maximum number of allowed blocks
        camLensSettings.blockCountMinAlarmBlocks = MathUtils.clamp(blockCountMinAlarmBlocks, 1, allowedBlockCount);
        camLensSettings.blockCountMaxAlarmBlocks = MathUtils.clamp(blockCountMaxAlarmBlocks, camLensSettings.blockCountMinAlarmBlocks, allowedBlockCount);
        camLensSettings.blockCountNeighboring = MathUtils.clamp(blockCountNeighboring, 0, 1);
        camLensSettings.blockSizeX = Math.round((float) camLensSettings.smallImageSizeX / camLensSettings.blockCountX);
        camLensSettings.blockSizeY = Math.round((float) camLensSettings.smallImageSizeY / camLensSettings.blockCountY);
        String blockCountStr = getBlockCountWithAllProperties(camLensSettings);
        editor.putString("blockCount", blockCountStr);
        Log2.rootTree.d("New block count %s", blockCountStr);
    }
    /**
     * Parses the blockCount string of an update and passes it with the mask to setBlockCount; an
     * empty string keeps the current grid and thresholds. A number parse error or a grid that does
     * not divide the small image is logged and changes nothing.
     */
    private void setBlockCountStrAndMaskedBlocks(SharedPreferences.Editor editor, String blockCountStr, String maskedBlocks) {
        try {
            int blockCountX = camLensSettings.blockCountX;
            int blockCountY = camLensSettings.blockCountY;
            int blockCountMinAlarmBlocks = camLensSettings.blockCountMinAlarmBlocks;
            int blockCountMaxAlarmBlocks = camLensSettings.blockCountMaxAlarmBlocks;
            int blockCountNeighboring = camLensSettings.blockCountNeighboring;
            if (blockCountStr != null && !blockCountStr.isEmpty()) { //if string is empty, current block count is kept
                String[] blockCountStrA = blockCountStr.split("x");
                blockCountX = Integer.parseInt(blockCountStrA[0]);
                blockCountY = Integer.parseInt(blockCountStrA[1]);
                // Omitted fields default as in loadCamLensSettings, min 1 and max X*Y, while a
                // missing neighboring keeps the current value.
                blockCountMinAlarmBlocks = blockCountStrA.length > 2 ? Integer.parseInt(blockCountStrA[2]) : 1;
                blockCountMaxAlarmBlocks = blockCountStrA.length > 3 ? Integer.parseInt(blockCountStrA[3]) : blockCountX * blockCountY;
                blockCountNeighboring = blockCountStrA.length > 4 ? Integer.parseInt(blockCountStrA[4]) : blockCountNeighboring;
            }
            setBlockCount(editor, blockCountX, blockCountY, blockCountMinAlarmBlocks, blockCountMaxAlarmBlocks, blockCountNeighboring, maskedBlocks);
        } catch (NumberFormatException e) {
            Log2.rootTree.e(e, "Error parsing %s to block counts", blockCountStr);
        } catch (SCException e) {
            Log2.rootTree.e(e, "Error setting block count: %s", e.getMessage());
        }
    }
    /**
     * Stores a mask string of 0 and 1 characters, one per block, and queues it on the editor; an
     * identical mask returns early without logging an event.
     */
    private static void setMaskedBlocks(Context context, SharedPreferences.Editor editor, CamLensSettings camLensSettings, String maskedBlocks) {
        if (camLensSettings.maskedBlocks.equals(maskedBlocks)) return;
        // A wrong-length mask is replaced by all zeros, e.g. a 12-character mask sent for a 4x4
        // grid yields 16 zeros.
        if (maskedBlocks.length() != camLensSettings.blockCountX * camLensSettings.blockCountY) {
            Log2.rootTree.e("Cannot set mask of length %1$d for block count %2$s, settings default", maskedBlocks.length(), getBlockCountStr(camLensSettings));
            char[] zeros = new char[camLensSettings.blockCountX * camLensSettings.blockCountY];
            Arrays.fill( zeros, '0' );
            maskedBlocks = new String(zeros); //all is set to 0
        }
        camLensSettings.maskedBlocks = maskedBlocks;
        EventLogUploader.getInstance(context).writeEvent((byte) 3, (byte) 13);
        // maskedBlocksCount must follow every mask change because the threshold clamps depend on
        // it.
        camLensSettings.maskedBlocksCount = CameraUtils.countMaskedBlocks(camLensSettings.maskedBlocks);
        Log2.rootTree.d("New masked blocks %s", camLensSettings.maskedBlocks);
        editor.putString("maskedBlocks", camLensSettings.maskedBlocks);
    }
    /**
     * Accepts only a non-empty size present in the vector's offered list, updates the point and
     * the string, and queues cameraPictureSize; any failure, including a parse error, is logged
     * and returns false with the settings untouched.
     */
    private static boolean setPictureSize(SharedPreferences.Editor editor, CameraVector cameraVector, CamLensSettings camLensSettings, String pictureSize) {
        try {
            if (pictureSize.isEmpty()) throw new SCException("empty size");
            if (!listSizeToString(cameraVector.pictureSizes).contains(pictureSize)) throw new SCException("invalid size " + pictureSize);
            String[] pictureSizeSp = pictureSize.split("x");
            camLensSettings.pictureSizePoint = new Point(Integer.parseInt(pictureSizeSp[0]), Integer.parseInt(pictureSizeSp[1]));
            camLensSettings.pictureSize = pictureSize;
            editor.putString("cameraPictureSize", pictureSize);
            Log2.rootTree.d("New camera picture size %s", pictureSize);
            return true;
        }
        catch (Throwable t) {
            Log2.rootTree.e(t, "Error setting new picture size");
            return false;
        }
    }
    /**
     * Instance wrapper that refuses while the camera list is not loaded.
     */
    private boolean setPictureSize(SharedPreferences.Editor editor, String pictureSize) {
        try {
            if (!cameraVectorsLoaded) throw new SCException("Camera list is not loaded");
            return setPictureSize(editor, cameraVector, camLensSettings, pictureSize);
        }
        catch (Throwable t) {
            Log2.rootTree.e(t, "Error setting new picture size");
            return false;
        }
    }
    /**
     * Recomputes the small-image height only when the ratio index changes; the width stays.
     * Example: going from index 1 (height 360) to index 4 gives round(480/1.778) = 270. Callers
     * compare imageRatio before and after to decide whether the grid must be interpolated.
     */
    public static void setSmallImageSize(CamLensSettings camLensSettings, int picX, int picY) {
        int imageRatio = CameraUtils.getImageRatio(picX, picY);
        if (camLensSettings.imageRatio != imageRatio) {
            camLensSettings.imageRatio = imageRatio;
            camLensSettings.smallImageSizeY = (int)Math.round(camLensSettings.smallImageSizeX / IMAGE_RATIOS[camLensSettings.imageRatio]);
            Log2.rootTree.d("Small image size set to %1$s, image ratio %2$.2f", composeXYSizeString(camLensSettings.smallImageSizeX, camLensSettings.smallImageSizeY), IMAGE_RATIOS[camLensSettings.imageRatio]);
        }
    }
    /**
     * Validates against the split list of confirmed sizes with an exact element match, then
     * updates the point and string and queues the videoSize key; failures are logged and return
     * false.
     */
    private boolean setVideoSize(SharedPreferences.Editor editor, String videoSize) {
        try {
            if (!cameraVectorsLoaded) throw new SCException("Camera list is not loaded");
            if (videoSize.isEmpty()) throw new SCException("video empty size");
            // split takes a regular expression, so the pipe is escaped; unescaped it would split
            // between every character.
            ArrayList<String> videoSizesStr = new ArrayList<>(Arrays.asList(camLensSettings.videoSizesStr.split("\\|")));
            if (!videoSizesStr.contains(videoSize)) throw new SCException("invalid size " + videoSize);
            String[] videoSizeSp = videoSize.split("x");
            this.camLensSettings.videoSizePoint = new Point(Integer.parseInt(videoSizeSp[0]), Integer.parseInt(videoSizeSp[1]));
            this.camLensSettings.videoSize = videoSize;
            editor.putString("videoSize", videoSize);
            Log2.rootTree.d("New camera video size %s", videoSize);
            return true;
        }
        catch (Throwable t) {
            Log2.rootTree.e(t, "Error setting new picture size");
            return false;
        }
    }

    /**
     * Tests audio/video synchronization
     */
    private void testAudioVideoSync() {
        Log2.rootTree.d("Starting audio video tests");
        MediaCodecTester mediaCodecTester = new MediaCodecTester(context);
        // The callback runs per tested size with its position and the total; each time it sends a
        // heartbeat and a progress intent through the local broadcast manager.
        mediaCodecTester.testAudioVideoSync(context, getAllVideoPreviewSizes(), (index, total) -> {
            final LocalBroadcastManager lb = LocalBroadcastManager.getInstance(context);
            lb.sendBroadcast(new Intent("cz.renrotix.securitycamera.broadcastServiceThreadHeartbeat"));
            lb.sendBroadcast(new Intent("cz.renrotix.securitycamera.audioVideoTesting").putExtra("audioVideoTestProgress", index).putExtra("audioVideoTestTotal", total));
            Log2.rootTree.d("Passed audio video test %1$d/%2$d", index, total);
        });
        // Sent after testAudioVideoSync returns and, unlike the progress intents on the same
        // action, it carries no extras.
        Intent msgPassedTesting = new Intent("cz.renrotix.securitycamera.audioVideoTesting");
        LocalBroadcastManager.getInstance(context).sendBroadcast(msgPassedTesting);
        Log2.rootTree.d("Audio video tests finished");
    }
    /**
     * Writes turnedOn plus fixed on and online flags, the user id and the app code into the
     * camera's smarthome document; the merge option keeps the document's other fields. Nothing is
     * sent unless smart home is both active and enabled and both ids are known.
     */
    private void updataSmarthomeHomeGraph() {
        // This local appSettings is the common singleton, while this.appSettings is the camera's
        // own AppSettings; both are used below.
        cz.renrotix.securitycamera.common.AppSettings appSettings = cz.renrotix.securitycamera.common.AppSettings.getInstance(context);
        if (this.appSettings.smartHomeActive && this.appSettings.smartHomeEnabled) {
            String userUID = appSettings.getUserId();
            String cameraUID = appSettings.getCameraId();
            if (userUID == null || cameraUID == null) return;
            Map<String, Object> dtGraph = new HashMap<>(3);
            dtGraph.put("turnedOn", this.appSettings.motionTurnedOn);
            dtGraph.put("on", true);
            dtGraph.put("online", true);
            dtGraph.put("userId", userUID);
            dtGraph.put("appCode", appSettings.getAppVersionCode());
            Log2.rootTree.d("Storing new turnedOn value to smarthome db");
            FirebaseFirestore.getInstance().collection("smarthome").document(cameraUID).set(dtGraph, SetOptions.merge());
        }
    }
    /**
     * Fetches the camera document once; when its name field differs from the local name, memory
     * and the config file both take the remote value. Nothing happens without a camera id, and
     * only a success listener is attached.
     */
    private void updateCameraName() {
        String cameraUID = cz.renrotix.securitycamera.common.AppSettings.getInstance(context).getCameraId();
        if (cameraUID == null) return;
        FirebaseFirestore.getInstance().collection("cameras").document(cameraUID).get().addOnSuccessListener(documentSnapshot -> {
            Log2.rootTree.d("Camera document loaded to check for camera name");
            if (documentSnapshot.contains("name")) {
                String newName = documentSnapshot.getString("name");
                if (!appSettings.cameraUserName.equals(newName)) {
                    appSettings.cameraUserName = newName;
                    context.getSharedPreferences("cz.renrotix.securitycamera.config_hw", Context.MODE_PRIVATE).edit()
                            .putString("cameraName", appSettings.cameraUserName)
                            .apply();
                }
            }
        });
    }
    /**
     * Smart home counts as active exactly when the user document has a gaRefreshToken field;
     * setSmartHomeActive persists that and may push the graph update.
     */
    private void updateSmartHomeStatus() {
        String userUID = cz.renrotix.securitycamera.common.AppSettings.getInstance(context).getUserId();
        if (userUID == null) return;
        FirebaseFirestore.getInstance().collection("users").document(userUID).get().addOnSuccessListener(documentSnapshot -> {
            boolean smartHomeActive = documentSnapshot.contains("gaRefreshToken");
            Log2.rootTree.d("User document loaded to check for smartHome status: %s", smartHomeActive);
            setSmartHomeActive(smartHomeActive);
        });
    }
    /**
     * Runs at most one migration: versions up to 124 take upgradeFrom124 only, and versions 125 to
     * 139 take upgradeFrom139 only on Android Q or later. Without camera2 nothing changes, and any
     * error is logged instead of thrown.
     */
    public static void upgradeConfigFiles(Context context, int prevConfigVersion) {
        try {
            if (!canUseCamera2(context)) return; //not using camera2, nothing to change
            if (prevConfigVersion <= 124) upgradeFrom124(context);
            else if (prevConfigVersion <= 139 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) upgradeFrom139(context);
        } catch (Throwable t) {
            Log2.rootTree.e(t, "Error occurred during upgrade of camera config files: %s", t.getMessage());
        }
    }
    /**
     * Copies old per-id files to the new per-vector names and rewrites cameraNo from an index in
     * the old list to an index in the new one.
     */
    private static void upgradeFrom124(Context context) throws AndroidException {
        String[] preCameraVectors = Camera2Controller.getPre124CameraList(context);
        SharedPreferences prefsConfigHw = context.getSharedPreferences("cz.renrotix.securitycamera.config_hw", Context.MODE_PRIVATE);

        //pre 124 version
        boolean apparentlyNotPre124 = !prefsConfigHw.contains("cameraNo") && context.getSharedPreferences("cz.renrotix.securitycamera.config_camera" + preCameraVectors[0], Context.MODE_PRIVATE).getAll().isEmpty();
        if (apparentlyNotPre124) return;

        CameraVector[] cameraVectors = Camera2Controller.getCameraVectors(context);
        if (preCameraVectors.length == cameraVectors.length) return; //same camera count, nothing to change

        //copy camera settings to new location
        for (String cameraId : preCameraVectors) {
            for (CameraVector cameraVector : cameraVectors) {
                // Each old file goes to the first new vector with the same id that has a pid or a
                // non-negative focal index; the copy clears the source, so later vectors with that
                // id get nothing from it.
                if (cameraId.equals(cameraVector.id) && (cameraVector.pid != null || cameraVector.flIndex >= 0)) {
                    copySharedPreferencesFile(context, getCameraConfigNamePre124(cameraId), getCameraConfigName(cameraVector));
                    break;
                }
            }
        }

        //now transform cameraId to index
        int oldCameraNo = prefsConfigHw.getInt("cameraNo", 0);
        oldCameraNo = MathUtils.clamp(oldCameraNo, 0, preCameraVectors.length - 1); //keep in bounds
        // Example: old ids 0 and 1 with cameraNo 1 give id 1; if the first new vector with id 1
        // sits at index 2, cameraNo becomes 2. With no match the stored value stays.
        String oldCameraId = preCameraVectors[oldCameraNo];
        int actualCameraNo = 0;
        for (int i = 0; i < cameraVectors.length; i++) {
            if (oldCameraId.equals(cameraVectors[i].id)) {
                actualCameraNo = i;
                Log2.rootTree.d("Changing cameraNo from %1$d to %2$d", oldCameraNo, actualCameraNo);
                prefsConfigHw.edit().putInt("cameraNo", actualCameraNo).apply();
                break;
            }
        }
    }
    /**
     * The old list pairs each camera id with its focal lengths, and an old file name carries the
     * position of a focal length within its id. Each old file is copied to the new vector with the
     * same id and focal length rounded to hundredths, skipping pairs whose names already agree.
     */
    private static void upgradeFrom139(Context context) throws AndroidException {
        List<Pair<String, float[]>> preCameraVectors = Camera2Controller.getPre139CameraList(context);
        SharedPreferences prefsConfigHw = context.getSharedPreferences("cz.renrotix.securitycamera.config_hw", Context.MODE_PRIVATE);

        //pre 139 version
        boolean apparentlyNotPre139 = !prefsConfigHw.contains("cameraNo") &&
                context.getSharedPreferences(getCameraConfigNamePre139(preCameraVectors.get(0).first, 0), Context.MODE_PRIVATE).getAll().isEmpty();
        if (apparentlyNotPre139) return;

        CameraVector[] cameraVectors = Camera2Controller.getCameraVectors(context);
        //copy camera settings to new location
        for (Pair<String, float[]> cameraId : preCameraVectors) {
            String cameraIdStr = cameraId.first;
            float[] focalLengths = cameraId.second;
            for (int i = 0; i < focalLengths.length; i++) {
                int cameraVectorIndex = findCameraVector(cameraVectors, cameraIdStr, focalLengths[i]);
                if (cameraVectorIndex >= 0) {
                    CameraVector cameraVector = cameraVectors[cameraVectorIndex];
                    String oldConfig = getCameraConfigNamePre139(cameraIdStr, i); //i is previous position index of camera with the same cameraIdStr
                    String newConfig = getCameraConfigName(cameraVector);
                    if (!oldConfig.equals(newConfig)) copySharedPreferencesFile(context, oldConfig, newConfig);
                }
            }
        }
        // The old cameraNo counted focal lengths across the whole old list, so it is clamped to
        // their total minus one and then located by walking running offsets.
        int oldCameraNo = prefsConfigHw.getInt("cameraNo", 0);
        int preCamerasSum = 0;
        for (int i = 0; i < preCameraVectors.size(); i++) {
            preCamerasSum += preCameraVectors.get(i).second.length;
        }
        oldCameraNo = MathUtils.clamp(oldCameraNo, 0, preCamerasSum - 1);
        int i = 0;
        // Example: old list id 0 with 4.2 and 6.0, id 1 with 3.1, and cameraNo 2; offset 0 covers
        // 0..1 and offset 2 covers 2, so focal length 3.1 of id 1 is looked up in the new list.
        for (Pair<String, float[]> cameraInf : preCameraVectors) {
            float[] cameraFls = cameraInf.second;
            if (oldCameraNo < i + cameraFls.length) {
                float fl = cameraFls[oldCameraNo - i];
                int actualCameraNo = findCameraVector(cameraVectors, cameraInf.first, fl);
                if (actualCameraNo >= 0) {
                    Log2.rootTree.d("Changing cameraNo from %1$d to %2$d", oldCameraNo, actualCameraNo);
                    prefsConfigHw.edit().putInt("cameraNo", actualCameraNo).apply();
                }
                // The walk ends at the first block containing the index, whether or not a new
                // match was found; without a match the stored value stays.
                return;
            }
            i = i + cameraFls.length;
        }
    }

    /**
     * Delegates to the WebRTC Camera2Enumerator check; loadAppSettings stores the result in
     * AppSettings.
     */
    public static boolean canUseCamera2(Context context) {
        return Camera2Enumerator.isSupported(context);
    }
    public boolean canCaptureToTexture() {
        return appSettings.captureToTexture;
    }
    public boolean canUseCamera2() {
        return appSettings.canUseCamera2;
    }
    public int getAlarmMaxBlockValue() {
        return camLensSettings.alarmMaxBlockValue;
    }
    public LiveFeedUtils.BackupStorage getAlarmStorage() {
        return appSettings.imageStorageHiresData;
    }
    /**
     * Union of preview sizes over all cameras without duplicates, sorted by CameraSizeComparator;
     * empty before the camera list loads.
     */
    public List<Point> getAllVideoPreviewSizes() {
        List<Point> resCameraList = new ArrayList<>();
        if (cameraVectors == null) return resCameraList;
        for (CameraVector cameraVector : cameraVectors) {
            for (Point point : cameraVector.videoPreviewSizes) {
                if (!resCameraList.contains(point)) resCameraList.add(point);
            }
        }
        Collections.sort(resCameraList, new CameraUtils.CameraSizeComparator());
        return resCameraList;
    }
    public AppSettings getAppSettings() {
        //returns direct reference
        return appSettings;
    }
    public int[] getCamerasFacings() {
        return getCamerasFacings(cameraVectors);
    }
    /**
     * Counts every block of the grid, masked ones included.
     */
    public int getBlockCount() {
        return camLensSettings.blockCountX * camLensSettings.blockCountY;
    }
    public String getBlockCountStr() {
        return getBlockCountStr(camLensSettings);
    }
    private String getBlockCountWithAllProperties() {
        return getBlockCountWithAllProperties(camLensSettings);
    }
    public int getBlockCountMaxAlarmBlocks() {
        return camLensSettings.blockCountMaxAlarmBlocks;
    }
    public int getBlockCountMinAlarmBlocks() {
        return camLensSettings.blockCountMinAlarmBlocks;
    }
    public int getBlockCountNeighboring() {
        return camLensSettings.blockCountNeighboring;
    }
    public Point getBlockCountPoint() {
        return new Point(camLensSettings.blockCountX, camLensSettings.blockCountY);
    }
    /**
     * Swaps the axes for portrait use, as getSmallImageSizePortrait and getBlockCountStrPortrait
     * also do.
     */
    public Point getBlockCountPointPortrait() {
        return new Point(camLensSettings.blockCountY, camLensSettings.blockCountX);
    }
    public int getBlockCountX() {
        return camLensSettings.blockCountX;
    }
    public int getBlockCountY() {
        return camLensSettings.blockCountY;
    }
    /**
     * Pixels per block, e.g. 120 times 120 = 14400 for the default 4:3 grid.
     */
    public int getBlockSize() {
        return camLensSettings.blockSizeX * camLensSettings.blockSizeY;
    }
    public int getBlockSizeX() {
        return camLensSettings.blockSizeX;
    }
    public int getBlockSizeY() {
        return camLensSettings.blockSizeY;
    }
    /**
     * Like the other lookups of cameraVectors by cameraNo, this needs a loaded list.
     */
    public int getCameraFacing() {
        return cameraVectors[appSettings.cameraNo].facing;
    } //front, back...
    public int getCameraNo() {
        return appSettings.cameraNo;
    }
    /**
     * Reports and returns null when the list is missing.
     */
    public String getCameraNoId() throws SCException {
        if (cameraVectors != null) {
            return cameraVectors[appSettings.cameraNo].id;
        } else {
            ErrorReporter.report("Camera list not loaded");
            return null;
        }
    }
    /**
     * Name of the selected camera's own config file, used for writes outside loadCamLensSettings.
     */
    private String getCameraConfigName() {
        return getCameraConfigName(cameraVectors[appSettings.cameraNo]);
    }
    /**
     * Snapshot of the current settings, mostly under the same keys setCameraSettings reads.
     * Returns null after reporting when no camera is selected.
     */
    public Map<String, Object> getCameraSettings() {
        if (!cameraVectorsLoaded || (cameraVector == null)) {
            ErrorReporter.report("Asking getCameraSettings when camera list not loaded");
            return null;
        }
        Map<String, Object> cameraSettings = new HashMap<>();
        cameraSettings.put("cameraNo", appSettings.cameraNo);
        cameraSettings.put("camerasList", getCamerasFacingsStr());
        cameraSettings.put("turnedOn", appSettings.motionTurnedOn);
        cameraSettings.put("mdVideo", appSettings.motionDetectionVideo);
        cameraSettings.put("smallImageSize", getSmallImageSize());
        // Free-zoom cameras report zoom and zoomMax, plus offsets only when panning is on;
        // step-zoom cameras report the index, the max index and the ratio list instead.
        if (cameraVector.zoomValues instanceof FreeZoomValues) {
            FreeZoomValues freeZoomValues = (FreeZoomValues) cameraVector.zoomValues;
            cameraSettings.put("zoom", freeZoomValues.getZoomValue());
            cameraSettings.put("zoomMax", freeZoomValues.getZoomMaxValue());
            if (freeZoomValues.isFreeZoom()) {
                cameraSettings.put("zoomX", freeZoomValues.getZoomX());
                cameraSettings.put("zoomY", freeZoomValues.getZoomY());
            }
        }
        else  {
            StepZoomValues stepZoomValues = (StepZoomValues)cameraVector.zoomValues;
            cameraSettings.put("cameraZoomSupported", stepZoomValues.isZoomSupported());
            cameraSettings.put("cameraZoom", stepZoomValues.getZoomIndex());
            cameraSettings.put("cameraZoomMax", stepZoomValues.getMaxIndex());
            cameraSettings.put("cameraZoomRatios", stepZoomValues.getZoomRatiosStr());
        }
        // Cameras without a hardware torch still report support when the vector can use the
        // display as torch.
        cameraSettings.put("torchSupported", cameraVector.torchHwSupported || cameraVector.isUsingDisplayAsTorch());
        cameraSettings.put("torchState", camLensSettings.torchState);
        cameraSettings.put("cameraPictureSize", camLensSettings.pictureSize);
        cameraSettings.put("cameraPictureSizes", listSizeToString(cameraVector.pictureSizes));
        cameraSettings.put("videoSize", camLensSettings.videoSize);
        cameraSettings.put("videoSizes", camLensSettings.videoSizesStr);
        cameraSettings.put("alarmMaxBlockValue", camLensSettings.alarmMaxBlockValue);
        cameraSettings.put("blockCount", getBlockCountWithAllProperties());
        cameraSettings.put("blockCountsList", camLensSettings.blockCountsListStr);
        cameraSettings.put("maskedBlocks", camLensSettings.maskedBlocks);
        cameraSettings.put("nightVision", appSettings.nightVision);
        cameraSettings.put("overheatShow", appSettings.overheatShow);
        cameraSettings.put("overheatTemp", appSettings.overheatTemp);
        cameraSettings.put("schedulerOn", appSettings.schedulerOn);
        cameraSettings.put("schedulerData", appSettings.schedulerDataStr);
        cameraSettings.put("homeDetection", appSettings.homeDetection);
        cameraSettings.put("siren", appSettings.siren);
        if (appSettings.sirenExt != null) cameraSettings.put("sext", appSettings.sirenExt);
        cameraSettings.put("ishr", appSettings.imageStorageHiresData.toString());
        // Focus keys are sent only with camera2 and a positive minimum focus distance; focuM is
        // that distance, the upper bound applied to focus.
        if (appSettings.canUseCamera2 && cameraVector.isManualFocusSupported()) {
            cameraSettings.put("focuM", cameraVector.focusMinDistance);
            cameraSettings.put("focus", camLensSettings.focusDistance);
        }
        cameraSettings.put("wrTs", appSettings.timestampInImage);
        cameraSettings.put("tsC", appSettings.timestampColor);
        cameraSettings.put("ga", appSettings.smartHomeString);
        cameraSettings.put("ip", appSettings.ipCamString);
        cameraSettings.put("lf", appSettings.liveFeedOptions);
        // uni packs three fields separated by semicolons, the metering area count, center metering
        // and battery state sending, e.g. 1;0;1; setCameraSettings reads the second and third
        // back.
        cameraSettings.put("uni", (new StringBuilder()).append(cameraVector.meteringAreas).append(camLensSettings.meteringToCenter ? ";1" : ";0").append(appSettings.sendBatteryStateChanges ? ";1" : ";0").toString());
        return cameraSettings;
    }
    public String getCameraUserName() {
        return appSettings.cameraUserName;
    } //custom camera name set in settings
    public CameraVector getCameraVector() {
        return cameraVector;
    }
    /**
     * An out-of-range number is reported and gives null; the list must be loaded.
     */
    public CameraVector getCameraVector(int cameraNo) {
        if (cameraNo < 0 || cameraNo >= cameraVectors.length) {
            ErrorReporter.report("Wrong cameraNo for getting camera vector");
            return null;
        }
        return cameraVectors[cameraNo];
    }
    public int getCamerasCount() {
        if (cameraVectors == null) return 0;
        return cameraVectors.length;
    }
    /**
     * Returns the first index whose facing equals the given value, or -1 when none does.
     */
    public int getFirstCameraFacingDirection(int facingDirection) {
        for (int i = 0; i < cameraVectors.length; i++) {
            if (cameraVectors[i].facing == facingDirection) return i;
        }
        return -1;
    }
    public int getFocusDistance() {
        //may be -1 for autofocus, or manual focus with coordinates 0 - min. focus distance
        return camLensSettings.focusDistance;
    }
    public String getLiveFeedOptions() {
        return appSettings.liveFeedOptions;
    }
    public String getNightVision() {
        return appSettings.nightVision;
    }
    public int getOverheatTemp() {
        return appSettings.overheatTemp;
    }
    public Point getPictureSize() {
        return camLensSettings.pictureSizePoint;
    }
    /**
     * Width over height, e.g. 4000x3000 gives 1.333.
     */
    public float getPictureSizeRatio() {
        return (float) camLensSettings.pictureSizePoint.x / (float) camLensSettings.pictureSizePoint.y;
    }
    public List<Point> getPictureSizes() {
        return cameraVectors[appSettings.cameraNo].pictureSizes;
    }
    private void setSmallImageSize(int width, int height) {
        setSmallImageSize(camLensSettings, width, height);
    }
    public int[][] getSchedulerDataArr() {
        return appSettings.schedulerDataArr;
    }
    public int getSensorOrientation() {
        return cameraVectors[appSettings.cameraNo].sensorOrientation;
    }
    public int getSiren() {
        return appSettings.siren;
    }
    public String getSirenExt() {
        return appSettings.sirenExt;
    }
    public String getSmallImageSize() {
        return composeXYSizeString(camLensSettings.smallImageSizeX, camLensSettings.smallImageSizeY);
    }
    public String getSmallImageSizePortrait() {
        return composeXYSizeString(camLensSettings.smallImageSizeY, camLensSettings.smallImageSizeX);
    }
    public String getBlockCountStrPortrait() {
        return camLensSettings.blockCountY + "x" + camLensSettings.blockCountX;
    }
    public int getSmallImageX() {
        return camLensSettings.smallImageSizeX;
    }
    public int getSmallImageY() {
        return camLensSettings.smallImageSizeY;
    }
    public int getTimestampColor() {
        return appSettings.timestampColor;
    }
    public long getTorchOnUntil() {
        return camLensSettings.torchOnUntil;
    }
    public String getTorchState() {
        return camLensSettings.torchState == null ? "off" : camLensSettings.torchState;
    }
    public Point getVideoSize() {
        return camLensSettings.videoSizePoint;
    }
    public ZoomValues getZoom() {
        return cameraVector == null ? null : cameraVector.zoomValues;
    }
    /**
     * Without a selected camera the zoom defaults are 100 for value and max and 50 for both
     * offsets, the same centre that step zoom always returns.
     */
    public int getZoomMax() {
        return cameraVector == null ? 100 : cameraVector.zoomValues.getZoomMaxValue();
    }
    public int getZoomValue() {
        return cameraVector == null ? 100 : cameraVector.zoomValues.getZoomValue();
    }
    public float getZoomX() {
        return cameraVector == null ? 50 : cameraVector.zoomValues instanceof FreeZoomValues ? cameraVector.zoomValues.getZoomX() : 50;
    }
    public float getZoomY() {
        return cameraVector == null ? 50 : cameraVector.zoomValues instanceof FreeZoomValues ? cameraVector.zoomValues.getZoomY() : 50;
    }
    public boolean isCameraVectorsLoaded() {
        if (!cameraVectorsLoaded) Log2.rootTree.e("Camera list not loaded!");
        return cameraVectorsLoaded;
    }
    public boolean isCameraZoomSupported() {
        return (cameraVector != null && cameraVector.zoomValues.isZoomSupported());
    } //true if camera zoom supported, false when there is no camera vector
    public boolean isFreeZoom() {
        return (cameraVector != null && cameraVector.zoomValues.isFreeZoom());
    }
    public boolean isHomeDetection() {
        return appSettings.homeDetection;
    }
    public boolean isIpCamEnabled() {
        return appSettings.ipCamEnabled;
    }
    public boolean isIpCamExternalIP() {
        return appSettings.ipCamExternalIP;
    }
    public boolean isIpCamPassword() {
        return appSettings.ipCamPassword;
    }
    public boolean isManualFocus() {
        return camLensSettings.focusDistance >= 0;
    }
    public boolean isManualFocusSupported() {
        return (cameraVector != null && cameraVector.isManualFocusSupported());
    }
    /**
     * Positions beyond the mask string count as unmasked; the character 1 marks a masked block.
     */
    public boolean isMaskedBlock(int blockNo) {
        return (blockNo < camLensSettings.maskedBlocks.length() && camLensSettings.maskedBlocks.charAt(blockNo) == '1');
    }
    /**
     * Example: in a 4x3 grid, x 1 and y 2 map to 1 + 2*4 = 9.
     */
    public boolean isMaskedBlock(int x, int y) {
        //block index is x + y*blockCountX
        return isMaskedBlock(x + y*camLensSettings.blockCountX);
    }
    public boolean isMeteringToCenter() {
        return camLensSettings.meteringToCenter;
    }
    public boolean isMotionDetectionVideo() {
        return appSettings.motionDetectionVideo;
    }
    public boolean isMotionTurnedOn() {
        return appSettings.motionTurnedOn;
    }
    public boolean isSchedulerOn() {
        return appSettings.schedulerOn;
    }
    public boolean isSmartHomeActiveAndEnabled() {
        return appSettings.smartHomeActive && appSettings.smartHomeEnabled;
    }
    /**
     * True when alarm storage is not cloud, or when both config switches are set and the account
     * is not paid; setCameraSettings compares it before and after an ishr change.
     */
    public boolean isStoreNotFb(Context context) {
        return  !getAlarmStorage().isCloud() ||
                (
                        AppConfig.getInstance().CAMERA_STORE_MEDIA_NOT_FB()
                        && AppConfig.getInstance().CAMERA_STORE_MEDIA_NOT_FB_EXCEPTION()
                        && !cz.renrotix.securitycamera.common.AppSettings.getInstance(context).isPaidAccount()
                );
    }

    public boolean isTimestampInImage() {
        return appSettings.timestampInImage;
    }
    public boolean isTorchCurrentlyOn() {
        return camLensSettings.torchCurrentlyOn;
    }
    public boolean isTorchHwSupported() {
        return cameraVector != null && cameraVector.torchHwSupported;
    }
    /**
     * With the scheduler off only motionTurnedOn matters; otherwise CameraUtils must also find the
     * current time inside schedulerDataArr.
     */
    public boolean isTurnedOnAndScheduled() {
        return appSettings.motionTurnedOn && (!appSettings.schedulerOn || CameraUtils.isCurrentlyScheduled(appSettings.schedulerDataArr));
    }
    /**
     * True only for a selected camera without a hardware torch whose own display-torch check
     * passes.
     */
    public boolean isUsingDisplayAsTorch() {
        return (cameraVector != null && !cameraVector.torchHwSupported && cameraVector.isUsingDisplayAsTorch());
    }

    /**
     * Returns camera2 vectors when allowed and camera1 vectors otherwise; an empty result is
     * reported and gives null, which the instance loader ends up treating as a load failure.
     */
    public static CameraVector[] loadCameraList(Context context, AppSettings appSettings) throws Exception {
        CameraVector[] res = null;
        if (appSettings.canUseCamera2) res = Camera2Controller.getCameraVectors(context);
        else res = CameraCapturer1.getCameraVectors();
        if (res.length != 0) return res;
        ErrorReporter.report("GetCameraVectors returned no cameras");
        return null;
    }

    /**
     * Loads the list once and later calls return at once. On success it clamps cameraNo, runs the
     * audio/video test unless offline, then loads lens settings; any throwable leaves the flag
     * false.
     */
    public void loadCameraList(boolean offlineSettings) {
        if (cameraVectorsLoaded) return;
        try {
            cameraVectors = loadCameraList(context, appSettings);
            appSettings.cameraNo = MathUtils.clamp(appSettings.cameraNo, 0, cameraVectors.length-1); //keep camera no within the camera list
            cameraVectorsLoaded = true;
            Log2.rootTree.d("Camera list loaded with %d cameras", cameraVectors.length);
            if (!offlineSettings) testAudioVideoSync();
            loadCamLensSettings();
        } catch (Throwable throwable) {
            Log2.rootTree.e(throwable, "Error loading camera list: %s", throwable.getMessage());
            cameraVectorsLoaded = false;
        }
    }
    /**
     * cameraVector is reassigned before loading, so getCameraSettings, used for the log line,
     * describes the new camera.
     */
    private void loadCamLensSettings() {
        if (!cameraVectorsLoaded) {
            Log2.rootTree.e("Cannot load camera settings, cameraList is not loaded");
            return;
        }
        cameraVector = cameraVectors[appSettings.cameraNo];
        camLensSettings = loadCamLensSettings(context, appSettings, cameraVector);
        Log2.rootTree.d("New camera settings loaded: %s", CameraUtils.mapToString(getCameraSettings()));
    }
    /**
     * Timed torch states longer than on, such as on:1, are stored as off in the selected camera's
     * file, so the next load of that file reads off; a plain on stays stored and memory keeps the
     * current value.
     */
    public void rewriteTimedTorchOffBeforeStop() {
        String torchCurrentSetting = getTorchState();
        Log2.rootTree.d("+++ rewriteTimedTorchOffBeforeStop, torchState: %s", torchCurrentSetting);
        if ("on".equals(torchCurrentSetting.substring(0, 2)) && torchCurrentSetting.length() > 2) {
            //store torchState off to camera config file
            Log2.rootTree.d("+++ rewriteTimedTorchOffBeforeStop, writing config to cam %d", getCameraNo());
            context.getSharedPreferences(getCameraConfigName(), Context.MODE_PRIVATE)
                    .edit()
                    .putString("torchState", "off")
                    .apply();
            //camLensSettings.torchState is left unchanged
        }
    }
    /**
     * Applies one update object. Lens keys go first through setCamLensSettings, only when a camera
     * is selected, and may switch the camera; then each app-wide key present updates memory, is
     * queued on a single editor and logged as an event. The editor is applied only if some key
     * counted as a change, and the smart-home graph is pushed last.
     */
    public SettingsChanges setCameraSettings(JSONObject jsonVals) {
        SettingsChanges settingsChanges = new SettingsChanges();
        if (cameraVectorsLoaded && (cameraVector != null)) setCamLensSettings(jsonVals, settingsChanges);
        SharedPreferences.Editor configHwSettingsEditor = context.getSharedPreferences("cz.renrotix.securitycamera.config_hw", Context.MODE_PRIVATE).edit();
        boolean anyChange = false;
        boolean updateSmartHomeHomeGraph = false;
        if (jsonVals.has("turnedOn")) {
            anyChange = true;
            updateSmartHomeHomeGraph = true;
            appSettings.motionTurnedOn = jsonVals.optBoolean("turnedOn");
            configHwSettingsEditor.putBoolean("turnedOn", appSettings.motionTurnedOn);
            EventLogUploader.getInstance(context).writeEvent((byte) 3, (byte) 15, new String[]{appSettings.motionTurnedOn ? "1" : "0"});
        }
        // Video motion detection can only be chosen when at least one confirmed video size exists.
        // It is skipped while camLensSettings is not loaded.
        if (jsonVals.has("mdVideo") && camLensSettings != null && !camLensSettings.videoSizesStr.isEmpty()) {
            anyChange = true;
            appSettings.motionDetectionVideo = jsonVals.optBoolean("mdVideo");
            configHwSettingsEditor.putBoolean("mdVideo", appSettings.motionDetectionVideo);
            EventLogUploader.getInstance(context).writeEvent((byte) 3, (byte) 34, new String[]{appSettings.motionDetectionVideo ? "1" : "0"});
            settingsChanges.recordingMethodChanged = true;
        }
        if (jsonVals.has("nightVision")) {
            anyChange = true;
            appSettings.nightVision = jsonVals.optString("nightVision");
            configHwSettingsEditor.putString("nightVision", appSettings.nightVision);
            EventLogUploader.getInstance(context).writeEvent((byte) 3, (byte) 16, new String[]{appSettings.nightVision});
            settingsChanges.nighVisionChanged = true;
        }
        if (jsonVals.has("overheatShow")) {
            anyChange = true;
            appSettings.overheatShow = jsonVals.optBoolean("overheatShow", false);
            configHwSettingsEditor.putBoolean("overheatShow", appSettings.overheatShow);
        }
        if (jsonVals.has("overheatTemp")) {
            anyChange = true;
            // A non-numeric value stores -100, the unset sentinel; the 40..80 clamp happens on the
            // next loadAppSettings.
            appSettings.overheatTemp = jsonVals.optInt("overheatTemp", -100);
            configHwSettingsEditor.putInt("overheatTemp", appSettings.overheatTemp);
            EventLogUploader.getInstance(context).writeEvent((byte) 3, (byte) 17, new String[]{Integer.toString(appSettings.overheatTemp)});
        }
        if (jsonVals.has("schedulerOn")) {
            anyChange = true;
            appSettings.schedulerOn = jsonVals.optBoolean("schedulerOn");
            configHwSettingsEditor.putBoolean("schedulerOn", appSettings.schedulerOn);
            EventLogUploader.getInstance(context).writeEvent((byte) 3, (byte) 18, new String[]{appSettings.schedulerOn ? "1" : "0"});
        }
        if (jsonVals.has("schedulerData")) {
            anyChange = true;
            appSettings.schedulerDataStr = jsonVals.optString("schedulerData");
            appSettings.schedulerDataArr = CameraUtils.schedulerDataFromStrToArr(appSettings.schedulerDataStr);
            configHwSettingsEditor.putString("schedulerData", appSettings.schedulerDataStr);
            EventLogUploader.getInstance(context).writeEvent((byte) 3, (byte) 19);
        }
        if (jsonVals.has("homeDetection")) {
            anyChange = true;
            appSettings.homeDetection = jsonVals.optBoolean("homeDetection");
            configHwSettingsEditor.putBoolean("homeDetection", appSettings.homeDetection);
            EventLogUploader.getInstance(context).writeEvent((byte) 3, (byte) 20, new String[]{appSettings.homeDetection ? "1" : "0"});
        }
        // siren and sext share one event, logged with the siren number even when only sext was
        // sent.
        if (jsonVals.has("siren") || jsonVals.has("sext")) {
            anyChange = true;
            if (jsonVals.has("siren")) {
                appSettings.siren = jsonVals.optInt("siren", 0);
                configHwSettingsEditor.putInt("siren", appSettings.siren);
            }
            if (jsonVals.has("sext")) {
                String prevSirenExt = appSettings.sirenExt;
                appSettings.sirenExt = jsonVals.optString("sext");
                configHwSettingsEditor.putString("sext", appSettings.sirenExt);

                // A non-null sext starts a download of that file from the camera's Siren folder in
                // cloud storage to the local siren file.
                if (appSettings.sirenExt != null) {
                    cz.renrotix.securitycamera.common.AppSettings commonSettings = cz.renrotix.securitycamera.common.AppSettings.getInstance(context);
                    String userUID = commonSettings.getUserId();
                    String cameraUID = commonSettings.getCameraId();
                    CloudStorage.getInstance().getRootReference().child(userUID).child(cameraUID).child("Siren").child(appSettings.sirenExt).getFile(CameraUtils.getSirenCameraFile(context, appSettings.sirenExt));
                }
                // The previous local file is deleted only when the name actually changed.
                if (prevSirenExt != null && !prevSirenExt.equals(appSettings.sirenExt)) {
                    CameraUtils.getSirenCameraFile(context, prevSirenExt).delete();
                }
            }
            EventLogUploader.getInstance(context).writeEvent((byte) 3, (byte) 21, new String[]{Integer.toString(appSettings.siren)});
        }
        if (jsonVals.has("ishr")) {
            anyChange = true;
            // Captured before the storage string changes, so the check below sees whether the
            // result flipped; that flip matters only for video motion detection.
            boolean isActuallyStoreNotFb = isStoreNotFb(context);
            String newValStr = jsonVals.optString("ishr", "L,,C");
            configHwSettingsEditor.putString("ishr", newValStr);
            appSettings.imageStorageHiresData = new LiveFeedUtils.BackupStorage(newValStr);
            EventLogUploader.getInstance(context).writeEvent((byte) 3, (byte) 22, new String[]{newValStr});

            if (isStoreNotFb(context) != isActuallyStoreNotFb && appSettings.motionDetectionVideo) {
                settingsChanges.recordingMethodChanged = true;
            }
        }
        // A name equal to the current one is not counted as a change and logs no event.
        if (jsonVals.has("name")) {
            String newCameraName = jsonVals.optString("name", Build.MODEL);
            if (!newCameraName.equals(appSettings.cameraUserName)) {
                anyChange = true;
                // Stores newCameraName both in memory and in the config file.
                appSettings.cameraUserName = newCameraName;
                configHwSettingsEditor.putString("cameraName", appSettings.cameraUserName);
                EventLogUploader.getInstance(context).writeEvent((byte) 3, (byte) 23, new String[]{appSettings.cameraUserName});
            }
        }
        if (jsonVals.has("wrTs")) {
            anyChange = true;
            appSettings.timestampInImage = jsonVals.optBoolean("wrTs");
            configHwSettingsEditor.putBoolean("wrTs", appSettings.timestampInImage);
            EventLogUploader.getInstance(context).writeEvent((byte) 3, (byte) 24, new String[]{appSettings.timestampInImage ? "1" : "0"});
        }
        if (jsonVals.has("tsC")) {
            anyChange = true;
            appSettings.timestampColor = jsonVals.optInt("tsC", Color.RED);
            configHwSettingsEditor.putInt("tsC", appSettings.timestampColor);
            EventLogUploader.getInstance(context).writeEvent((byte) 3, (byte) 25, new String[]{Integer.toString(appSettings.timestampColor)});
        }
        if (jsonVals.has("ga")) {
            anyChange = true;
            // Holds the combined active and enabled state before the change; the graph is pushed
            // only on a transition to true.
            boolean prevSmartHomeEnabled = isSmartHomeActiveAndEnabled();
            String prevSmartHomeString = appSettings.smartHomeString;
            appSettings.smartHomeString = jsonVals.optString("ga");
            configHwSettingsEditor.putString("ga", appSettings.smartHomeString);
            boolean prevSmartHomeEnabledBool = appSettings.smartHomeEnabled;
            appSettings.smartHomeEnabled = isSmartHomeEnabled(appSettings.smartHomeString);
            if (prevSmartHomeEnabledBool != appSettings.smartHomeEnabled) EventLogUploader.getInstance(context).writeEvent((byte) 3, (byte) 26, new String[]{appSettings.smartHomeEnabled ? "1" : "0"});
            // Mask 2 of the smart-home string is compared before and after so its event fires only
            // on a change.
            boolean prevPassword = CameraUtils.isBooleanFeatureInString(prevSmartHomeString, 0, (byte) 2, false);
            boolean curNewPassword = CameraUtils.isBooleanFeatureInString(appSettings.smartHomeString, 0, (byte) 2, false);
            if (prevPassword != curNewPassword) EventLogUploader.getInstance(context).writeEvent((byte) 3, (byte) 27, new String[]{curNewPassword ? "1" : "0"});

            if (isSmartHomeActiveAndEnabled() && !prevSmartHomeEnabled) updateSmartHomeHomeGraph = true;
        }
        if (jsonVals.has("ip")) {
            anyChange = true;
            appSettings.ipCamString = jsonVals.optString("ip");
            configHwSettingsEditor.putString("ip", appSettings.ipCamString);
            boolean prevIpCamEnabled = appSettings.ipCamEnabled;
            appSettings.ipCamEnabled = CameraUtils.isBooleanFeatureInString(appSettings.ipCamString, 0, (byte) 1, false);
            if (prevIpCamEnabled != appSettings.ipCamEnabled) EventLogUploader.getInstance(context).writeEvent((byte) 3, (byte) 28, new String[]{appSettings.ipCamEnabled ? "1" : "0"});
            boolean prevPasswordEnabled = appSettings.ipCamPassword;
            appSettings.ipCamPassword = CameraUtils.isBooleanFeatureInString(appSettings.ipCamString, 0, (byte) 2, false);
            if (prevPasswordEnabled != appSettings.ipCamPassword) EventLogUploader.getInstance(context).writeEvent((byte) 3, (byte) 29, new String[]{appSettings.ipCamPassword ? "1" : "0"});
            boolean prevExternalIpEnabled = appSettings.ipCamExternalIP;
            appSettings.ipCamExternalIP = CameraUtils.isBooleanFeatureInString(appSettings.ipCamString, 0, (byte) 4, false);
            if (prevExternalIpEnabled != appSettings.ipCamExternalIP)
                EventLogUploader.getInstance(context).writeEvent((byte) 3, (byte) 31, new String[]{appSettings.ipCamExternalIP ? "1" : "0"});
        }
        if (jsonVals.has("lf")) {
            anyChange = true;
            appSettings.liveFeedOptions = jsonVals.optString("lf", "AHD");
            configHwSettingsEditor.putString("lf", appSettings.liveFeedOptions);
            EventLogUploader.getInstance(context).writeEvent((byte) 3, (byte) 33, new String[]{appSettings.liveFeedOptions});
        }
        // Only the third uni field is read here; the second, center metering, is handled in
        // setCamLensSettings. A change is applied in memory and persisted under
        // cameraSendBattStates.
        if (jsonVals.has("uni")) {
            String[] uniParametersStr = jsonVals.optString("uni").split(";");
            if (uniParametersStr.length >= 3) {
                boolean newSendBattStates = CameraUtils.isBooleanFeatureInString(uniParametersStr[2], 0, (byte) 1, true);
                if (newSendBattStates != appSettings.sendBatteryStateChanges) {
                    anyChange = true;
                    setSendBatteryChargingStates(newSendBattStates);
                    configHwSettingsEditor.putBoolean("cameraSendBattStates", newSendBattStates);
                }
            }
        }
        // All app-wide keys share this one asynchronous write.
        if (anyChange) configHwSettingsEditor.apply();
        if (updateSmartHomeHomeGraph) updataSmarthomeHomeGraph();
        return settingsChanges;
    }
    /**
     * A cameraNo key that changes the camera switches the torch off, persists the index and
     * reloads lens settings, and any other lens key in the same object is ignored; without
     * cameraNo, each lens key is applied to the selected camera and queued on its file's editor,
     * applied once at the end. An SCException from grid interpolation is logged and ends the
     * method before editor.apply runs.
     */
    private void setCamLensSettings(JSONObject jsonVals, SettingsChanges settingsChanges) {
        try {
            if (jsonVals.has("cameraNo")) {
                int cameraNo = MathUtils.clamp(jsonVals.optInt("cameraNo"), 0, cameraVectors.length - 1);
                if (cameraNo != appSettings.cameraNo) {
                    setTorchIsCurrentlyOn(false); //when switching camera, switch off torch for current camera
                    // Runs while cameraNo still points at the old camera, so the old camera's file
                    // receives the off state.
                    rewriteTimedTorchOffBeforeStop();
                    appSettings.cameraNo = cameraNo;
                    context.getSharedPreferences("cz.renrotix.securitycamera.config_hw", Context.MODE_PRIVATE).edit().putInt("cameraNo", appSettings.cameraNo).apply();
                    Log2.rootTree.d("New camera no. set %s", appSettings.cameraNo);
                    EventLogUploader.getInstance(context).writeEvent((byte) 3, (byte) 32, new String[]{Integer.toString(cameraVectors[appSettings.cameraNo].facing), Integer.toString(CameraUtils.getCameraFacingOrderNo(getCamerasFacings(), appSettings.cameraNo))});
                    settingsChanges.cameraNoChanged = true;

                    loadCamLensSettings(); //reloads also camera dependent settings
                    settingsChanges.torchChanged = true;
                }
            }
            else { //check camera settings
                SharedPreferences.Editor editor = context.getSharedPreferences(getCameraConfigName(), Context.MODE_PRIVATE).edit();
                // Zoom keys take effect only when the selected camera supports zoom; free zoom
                // takes zoom and offsets, step zoom takes cameraZoom as an index.
                if (cameraVector.zoomValues instanceof FreeZoomValues && cameraVector.zoomValues.isZoomSupported()) {
                    if (jsonVals.has("zoom") || jsonVals.has("zoomX") || jsonVals.has("zoomY")) {
                        FreeZoomValues freeZoomValues = (FreeZoomValues)cameraVector.zoomValues;
                        if (jsonVals.has("zoom")) {
                            freeZoomValues.setZoomValue(jsonVals.optInt("zoom"));
                            editor.putInt("zoom", freeZoomValues.getZoomValue());
                            EventLogUploader.getInstance(context).writeEvent((byte) 3, (byte) 9, new String[]{Integer.toString(freeZoomValues.getZoomValue())});
                        }
                        if (jsonVals.has("zoomX") || jsonVals.has("zoomY")) {
                            // A missing offset keeps its current value; setZoomXY then clamps both
                            // for the current zoom.
                            freeZoomValues.setZoomXY((float)jsonVals.optDouble("zoomX", freeZoomValues.getZoomX()), (float)jsonVals.optDouble("zoomY", freeZoomValues.getZoomY()));
                            editor.putFloat("zoomX", freeZoomValues.getZoomX());
                            editor.putFloat("zoomY", freeZoomValues.getZoomY());
                        }
                        settingsChanges.zoomChanged = true;
                    }
                } else if (cameraVector.zoomValues instanceof StepZoomValues && cameraVector.zoomValues.isZoomSupported()) {
                    if (jsonVals.has("cameraZoom")) {
                        StepZoomValues stepZoomValues = (StepZoomValues)cameraVector.zoomValues;
                        stepZoomValues.setZoomIndex(jsonVals.optInt("cameraZoom"));
                        editor.putInt("cameraZoom", stepZoomValues.getZoomIndex());
                        EventLogUploader.getInstance(context).writeEvent((byte) 3, (byte) 9, new String[]{Integer.toString(stepZoomValues.getZoomValue())});
                        settingsChanges.zoomChanged = true;
                    }
                }
                // Only cameras with a hardware torch or a display torch accept torch states.
                if (jsonVals.has("torchState") && (cameraVector.torchHwSupported || cameraVector.isUsingDisplayAsTorch())) {
                    camLensSettings.torchState = jsonVals.optString("torchState");
                    editor.putString("torchState", camLensSettings.torchState);
                    if (camLensSettings.torchState.startsWith("on")) {
                        //get number of minutes to light torch on
                        int torchTimeout = CameraUtils.getTorchMinutes(camLensSettings.torchState);
                        if (torchTimeout > 0) {
                            // Example: 5 minutes gives now plus 300,000 ms. A state without
                            // minutes leaves any earlier torchOnUntil in place.
                            camLensSettings.torchOnUntil = torchTimeout * 60*1000L + System.currentTimeMillis();
                            editor.putLong("torchOnUntil", camLensSettings.torchOnUntil);
                        }
                    }
                    EventLogUploader.getInstance(context).writeEvent((byte) 3, (byte) 10, new String[]{camLensSettings.torchState});
                    settingsChanges.torchChanged = true;
                }
                if (jsonVals.has("focus")) {
                    camLensSettings.focusDistance = jsonVals.optInt("focus", -1);
                    // Any value other than -1 is clamped to 0..focusMinDistance, so 50 becomes 10
                    // when that distance is 10; -1 keeps autofocus.
                    if (camLensSettings.focusDistance != -1) camLensSettings.focusDistance = MathUtils.clamp(camLensSettings.focusDistance, 0, cameraVector.focusMinDistance);
                    editor.putInt("focus", camLensSettings.focusDistance);
                    settingsChanges.focusChanged = true;
                    EventLogUploader.getInstance(context).writeEvent((byte) 3, (byte) 11, new String[]{Integer.toString(camLensSettings.focusDistance)});
                }
                if (jsonVals.has("cameraPictureSize")) {
                    if (setPictureSize(editor, jsonVals.optString("cameraPictureSize"))) {
                        settingsChanges.pictureSizeChanged = true;
                        EventLogUploader.getInstance(context).writeEvent((byte) 3, (byte) 12, new String[]{camLensSettings.pictureSize});
                        // The grid follows a picture change here only when pictures drive motion
                        // detection and no mdVideo key is in the same update; otherwise the
                        // mdVideo branch below picks the source and adjusts once.
                        if (!appSettings.motionDetectionVideo && !jsonVals.has("mdVideo")) {
                            int prevImageRatio = camLensSettings.imageRatio;
                            setSmallImageSize(camLensSettings.pictureSizePoint.x, camLensSettings.pictureSizePoint.y);
                            if (prevImageRatio != camLensSettings.imageRatio) changeBlockCountInterpolated(editor, prevImageRatio); //if imageRatio is changed, adjust blockCount
                        }
                    }
                }
                if (jsonVals.has("videoSize")) {
                    if (setVideoSize(editor, jsonVals.optString("videoSize"))) {
                        settingsChanges.videoSizeChanged = true;
                        EventLogUploader.getInstance(context).writeEvent((byte) 3, (byte) 35, new String[]{camLensSettings.videoSize});
                        // Same rule as for pictures, applied when video drives motion detection.
                        if (appSettings.motionDetectionVideo && !jsonVals.has("mdVideo")) {
                            int prevImageRatio = camLensSettings.imageRatio;
                            setSmallImageSize(camLensSettings.videoSizePoint.x, camLensSettings.videoSizePoint.y);
                            if (prevImageRatio != camLensSettings.imageRatio) changeBlockCountInterpolated(editor, prevImageRatio); //if imageRatio is changed, adjust blockCount
                        }
                    }
                }
                // appSettings.motionDetectionVideo is updated later in setCameraSettings, so this
                // branch reads the requested mode from the JSON instead.
                if (jsonVals.has("mdVideo")) {
                    //video or picture may be used for motion detection -> set small image x,y, adjust block counts up or down
                    int prevImageRatio = camLensSettings.imageRatio;
                    if (jsonVals.optBoolean("mdVideo")) setSmallImageSize(camLensSettings.videoSizePoint.x, camLensSettings.videoSizePoint.y);
                    else setSmallImageSize(camLensSettings.pictureSizePoint.x, camLensSettings.pictureSizePoint.y);
                    if (prevImageRatio != camLensSettings.imageRatio) changeBlockCountInterpolated(editor, prevImageRatio); //if imageRatio is changed, adjust blockCount
                }
                if (jsonVals.has("blockCount") || jsonVals.has("maskedBlocks")) {
                    // optString returns an empty string for a missing key, so sending only
                    // maskedBlocks keeps the grid, and sending only blockCount lets setBlockCount
                    // resample the mask when the grid changes.
                    setBlockCountStrAndMaskedBlocks(editor, jsonVals.optString("blockCount"), jsonVals.optString("maskedBlocks"));
                }
                if (jsonVals.has("alarmMaxBlockValue")) {
                    // Zero, negative or non-numeric values fall back to 1448.
                    camLensSettings.alarmMaxBlockValue = jsonVals.optInt("alarmMaxBlockValue");
                    if (camLensSettings.alarmMaxBlockValue <= 0) camLensSettings.alarmMaxBlockValue = 1448;
                    editor.putInt("alarmMaxBlockValue", camLensSettings.alarmMaxBlockValue);
                    EventLogUploader.getInstance(context).writeEvent((byte) 3, (byte) 14, new String[]{Integer.toString(camLensSettings.alarmMaxBlockValue)});
                }
                if (jsonVals.has("uni")) {
                    String[] uniParametersStr = jsonVals.optString("uni").split(";");
                    if (uniParametersStr.length > 1) {
                        // Any second field other than 0 asks for center metering.
                        boolean newMeteringToCenter = !"0".equals(uniParametersStr[1]);
                        //disabling center metering is always allowed, enabling it needs metering areas
                        if (newMeteringToCenter != camLensSettings.meteringToCenter && (!newMeteringToCenter || cameraVector.meteringAreas > 0)) {
                            camLensSettings.meteringToCenter = newMeteringToCenter;
                            settingsChanges.meteringToCenterChanged = true;
                            editor.putBoolean("centerMetering", camLensSettings.meteringToCenter);
                            EventLogUploader.getInstance(context).writeEvent((byte) 3, (byte) 36, new String[]{camLensSettings.meteringToCenter ? "1" : "0"});
                        }
                    }
                }
                editor.apply();
            }
        } catch (SCException e) {
            Log2.rootTree.e(e, "Error while setting camera: %s", e.getMessage());
        }
    }
    /**
     * These instance forms pass this object's context and camLensSettings to the static versions.
     */
    private void changeBlockCountInterpolated(SharedPreferences.Editor editor, int oldImageRatio) throws SCException {
        changeBlockCountInterpolated(context, editor, camLensSettings, oldImageRatio);
    }
    private void setBlockCount(SharedPreferences.Editor editor, int blockCountX, int blockCountY, int blockCountMinAlarmBlocks, int blockCountMaxAlarmBlocks, int blockCountNeighboring, String maskedBlocks) throws SCException {
        setBlockCount(context, editor, camLensSettings, blockCountX, blockCountY, blockCountMinAlarmBlocks, blockCountMaxAlarmBlocks, blockCountNeighboring, maskedBlocks);
    }
    /**
     * Changes only memory; the turnedOn key in the config file keeps its value.
     */
    public void setPauseMotionDetection() {
        appSettings.motionTurnedOn = false;
    }
    public void setUnpauseMotionDetection() {
        appSettings.motionTurnedOn = true;
    }
    /**
     * Updates memory and logs an event; persisting is left to the caller, as setCameraSettings
     * does.
     */
    public void setSendBatteryChargingStates(boolean sendBatteryStateChanges) {
        appSettings.sendBatteryStateChanges = sendBatteryStateChanges;
        EventLogUploader.getInstance(context).writeEvent((byte) 3, (byte) 37, new String[]{appSettings.sendBatteryStateChanges ? "1" : "0"});
    }
    /**
     * No-op when the value is unchanged; otherwise persists the flag and pushes the graph update
     * on a transition to active and enabled.
     */
    public void setSmartHomeActive(boolean smartHomeActive) {
        if (smartHomeActive != appSettings.smartHomeActive) {
            boolean smartHomeEnabled = isSmartHomeActiveAndEnabled();
            appSettings.smartHomeActive = smartHomeActive;
            context.getSharedPreferences("cz.renrotix.securitycamera.config_hw", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("smarthome", appSettings.smartHomeActive)
                    .apply();
            if (isSmartHomeActiveAndEnabled() && !smartHomeEnabled) updataSmarthomeHomeGraph();
        }
    }
    /**
     * Records the on state; setDisplayAsTorchShining receives true only when the display serves as
     * torch and turnOn is true, and false otherwise.
     */
    public void setTorchIsCurrentlyOn(boolean turnOn) {
        camLensSettings.torchCurrentlyOn = turnOn;
        //if display is used as torch, update its shining state
        Log2.rootTree.d("+++ CamStates.setDisplayAsTorchShining, isUsingDisplayAsTorch=%1$s, turnOn=%2$s", isUsingDisplayAsTorch(), turnOn);
        CameraStates.setDisplayAsTorchShining(context, isUsingDisplayAsTorch() && turnOn);
    }

    /**
     * Resets the selected camera's torch to off in memory and in its file and clears torchOnUntil
     * and the on flag, for torch-capable cameras only.
     */
    public void setTorchTimeouted() {
        if (cameraVector != null && (cameraVector.torchHwSupported || cameraVector.isUsingDisplayAsTorch())) {
            SharedPreferences.Editor editor = context.getSharedPreferences(getCameraConfigName(), Context.MODE_PRIVATE).edit();
            camLensSettings.torchState = "off";
            editor.putString("torchState", "off").apply();
            camLensSettings.torchOnUntil = 0;
            camLensSettings.torchCurrentlyOn = false;
        }
    }

    /**
     * Description of one selectable camera or lens whose fields are final, though its zoomValues
     * object is changed by loading and updates; id, pid and flIndex together name its config file.
     */
    public static class CameraVector {
        public final String id;
        public final String pid; //physical id
        public final int flIndex;
        public final int facing; //camera facing (front, back...)
        public final float focalLength;
        public final int focalLengthNormalized;
        public final boolean torchHwSupported;
        public final List<Point> pictureSizes;
        public final ZoomValues zoomValues;
        public final int focusMinDistance;
        public final List<Point> videoPreviewSizes;
        public final int sensorOrientation;
        public final int meteringAreas;

        public CameraVector(String idStr, String pid, int flIndex, int facing, float focalLength, int focalLengthNormalized, boolean torchHwSupported, List<Point> pictureSizes, ZoomValues zoomValues, int focusMinDistance, List<Point> videoPreviewSizes, int sensorOrientation, int meteringAreas) {
            this.id = idStr;
            this.pid = pid;
            this.flIndex = flIndex;
            this.facing = facing;
            this.focalLength = focalLength;
            this.focalLengthNormalized = focalLengthNormalized;
            this.torchHwSupported = torchHwSupported;
            this.pictureSizes = pictureSizes;
            this.zoomValues = zoomValues;
            this.focusMinDistance = focusMinDistance;
            this.videoPreviewSizes = videoPreviewSizes;
            this.sensorOrientation = sensorOrientation;
            this.meteringAreas = meteringAreas;
        }
        /**
         * Plain id when there is no physical id and flIndex is -1; otherwise e.g.
         * cameraId:0;physicalId:;focalIndex:1, with an empty physical id part when pid is null.
         */
        public String getWebRtcName() {
            if ((pid == null) && (flIndex == -1)) return id;
            StringBuilder sb = new StringBuilder("cameraId:").append(id);
            sb.append(";physicalId:").append((pid == null) ? "" : pid);
            sb.append(";focalIndex:").append(flIndex);
            return sb.toString();
        }

        public boolean isManualFocusSupported() {
            return focusMinDistance > 0;
        }

        public boolean isUsingDisplayAsTorch() {
            return (facing == 1 && !torchHwSupported);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("id").append('=').append(id).append(',');
            sb.append("pid").append('=').append(pid).append(',');
            sb.append("facing").append('=').append(facing).append(',');
            sb.append("focalIndex").append('=').append(flIndex).append(',');
            // The focalLength label shows the normalized integer, not the float field.
            sb.append("focalLength").append('=').append(focalLengthNormalized);
            return sb.toString();
        }

    }
    /**
     * Common view over free and stepped zoom; zoomSupported and freeZoom are fixed at
     * construction. Zoom values start at 100, and offsets lie in 0..100 with 50 as the centre.
     */
    public static abstract class ZoomValues {
        private final boolean zoomSupported;
        private final boolean freeZoom;

        public ZoomValues(boolean zoomSupported, boolean freeZoom) {
            this.zoomSupported = zoomSupported;
            this.freeZoom = freeZoom;
        }
        public abstract int getZoomMaxValue();
        public abstract int getZoomValue();
        public abstract float getZoomX();
        public abstract float getZoomY();
        public abstract void setZoomValue(int zoomValue);
        public abstract void setZoomValues(int zoomValue, float zoomX, float zoomY);
        public abstract void setZoomXY(float zoomX, float zoomY);

        /**
         * Shallow copy through Object.clone; both subclasses implement Cloneable, so the catch
         * path is not reached for them, and a cloned StepZoomValues shares zoomsList with the
         * original.
         */
        @Override
        public ZoomValues clone(){
            try {
                return (ZoomValues) super.clone();
            } catch (CloneNotSupportedException e) {
                androidx.core.util.Preconditions.checkState(false, "unreachable"); //this should never happen
                return null;
            }
        }

        public boolean isFreeZoom() {
            return freeZoom;
        }
        public boolean isZoomSupported() {
            return zoomSupported;
        }
    }
    /**
     * Continuous zoom between 100 and zoomMax, with a pan offset when freeZoom is true; the
     * no-argument form is unsupported zoom with a maximum of 100.
     */
    public static class FreeZoomValues extends ZoomValues implements Cloneable {

        private final int zoomMax;
        private int zoom = 100;
        private float zoomX = 50;
        private float zoomY = 50;

        public FreeZoomValues() {
            super(false, false);
            this.zoomMax = 100;
        }
        public FreeZoomValues(int zoomMax, boolean freeZoom) {
            super(true, freeZoom);
            this.zoomMax = zoomMax;
        }
        @Override
        public FreeZoomValues clone() {
            return (FreeZoomValues)super.clone();
        }
        @Override
        public int getZoomMaxValue() {
            return zoomMax;
        }
        @Override
        public int getZoomValue() {
            return zoom;
        }
        @Override
        public float getZoomX() {
            return zoomX;
        }
        @Override
        public float getZoomY() {
            return zoomY;
        }
        @Override
        public void setZoomValue(int zoomValue) {
            // Example: with zoomMax 400, 50 becomes 100 and 900 becomes 400; the existing offsets
            // are then clamped again for the new zoom.
            zoom = MathUtils.clamp(zoomValue, 100, zoomMax);
            setZoomXY(zoomX, zoomY); //when zoom is changed, offset must be validated again
        }
        @Override
        public void setZoomValues(int zoomValue, float zoomX, float zoomY) {
            zoom = MathUtils.clamp(zoomValue, 100, zoomMax);
            setZoomXY(zoomX, zoomY); //when zoom is changed, offset must be validated again
        }
        @Override
        public void setZoomXY(float setZoomX, float setZoomY) {
            // Unsupported or non-panning zoom keeps both offsets at their initial 50.
            if (!isZoomSupported() || !isFreeZoom()) return;
            float universalDisplayFactor = 5000.0f/zoom; //keeps the zoomed area inside the image
            // The bound is 5000/zoom: at 100 it is 50, forcing the centre, at 200 offsets span
            // 25..75, and at 400 they span 12.5..87.5.
            zoomX = MathUtils.clamp(setZoomX, universalDisplayFactor, 100 - universalDisplayFactor);
            zoomY = MathUtils.clamp(setZoomY, universalDisplayFactor, 100 - universalDisplayFactor);
        }
    }
    /**
     * Zoom restricted to the values in zoomsList and addressed by index, with maxIndex capping the
     * usable part of the list; setZoomValue needs zoomsList sorted ascending.
     */
    public static class StepZoomValues extends ZoomValues implements Cloneable {
        public final List<Integer> zoomsList;
        private int zoomIndex;
        private int maxIndex;
        public final String zoomRatiosStr;

        public StepZoomValues() {
            super(false, false);
            this.zoomsList = new ArrayList<>(1);
            this.zoomsList.add(100);
            this.zoomIndex = 0;
            this.maxIndex = 0;
            zoomRatiosStr = "100";
        }
        /**
         * The list is copied, so later changes to the caller's list do not reach it, and the index
         * starts at 0.
         */
        public StepZoomValues(List<Integer> zoomsList, int maxZoomIndex) {
            super(true, false);
            this.zoomsList = new ArrayList<>(zoomsList.size());
            this.zoomsList.addAll(zoomsList);
            this.maxIndex = MathUtils.clamp(maxZoomIndex, 0, zoomsList.size()-1);
            this.zoomIndex = 0;
            zoomRatiosStr = CameraUtils.listIntToString(this.zoomsList);
        }
        @Override
        public StepZoomValues clone() {
            return (StepZoomValues)super.clone();
        }

        public int getMaxIndex() {
            return maxIndex;
        }
        public int getZoomIndex() {
            return zoomIndex;
        }
        @Override
        public int getZoomMaxValue() {
            return zoomsList.get(maxIndex);
        }
        public String getZoomRatiosStr() {
            return zoomRatiosStr;
        }
        @Override
        public int getZoomValue() {
            // The index is clamped again on read, so it never goes past maxIndex.
            return zoomsList.get(MathUtils.clamp(zoomIndex, 0, maxIndex));
        }
        @Override
        public float getZoomX() {
            return 50;
        }
        @Override
        public float getZoomY() {
            return 50;
        }
        public void setZoomIndex(int zoomIndex) {
            this.zoomIndex = MathUtils.clamp(zoomIndex, 0, maxIndex);
        }
        /**
         * Lowering the cap pulls the current index down with it.
         */
        public void setZoomMaxIndex(int maxIndex) {
            this.maxIndex = MathUtils.clamp(maxIndex, 0, zoomsList.size()-1);
            if (zoomIndex > this.maxIndex) zoomIndex = this.maxIndex;
        }
        @Override
        public void setZoomValue(int zoomValue) {
            if (!isZoomSupported()) return;
            zoomValue = MathUtils.clamp(zoomValue, 100, zoomsList.get(maxIndex));
            int index = Collections.binarySearch(zoomsList, zoomValue); //searches on sorted list
            // A value not in the list gives its insertion point, i.e. the next larger step.
            // Example: steps 100, 150, 200, 300 and 170 give -3, then 2, so 200; with maxIndex 1
            // the index stops at 1.
            if (index < 0) index = -index - 1;
            this.zoomIndex = index > maxIndex ? maxIndex : index;
        }
        @Override
        public void setZoomValues(int zoomValue, float zoomX, float zoomY) {
            setZoomValue(zoomValue);
        }
        @Override
        public void setZoomXY(float zoomX, float zoomY) {
            // zoom is always centered
        }
    }
}
