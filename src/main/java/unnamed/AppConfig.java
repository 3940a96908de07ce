package unnamed;

import android.graphics.Color;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The app's tunable constants. Each value is read through Firebase Remote Config under its own name,
 * with the default below until a fetched value is activated (fetchFirebaseConstants).
 */
public final class AppConfig {

    /**
     * Only the number of digits is checked, not whether it is a real date or time; matches() needs
     * the whole string to fit.
     */
    public static final Pattern PATTERN_DAY_TIMESTAMP = Pattern.compile("\\d{8}");
    public static final Pattern PATTERN_TIME_TIMESTAMP = Pattern.compile("\\d{6}");
    /**
     * A day stamp and a time stamp joined by an underscore, e.g. "20180822_153000".
     */
    public static final Pattern PATTERN_TIMESTAMP = Pattern.compile("\\d{8}_\\d{6}");
    /** Event log files: "20180822.log" and the kept "20180822k.log". */
    public static final Pattern EVENT_LOG_FILE_PATTERN = Pattern.compile("\\d{8}k?\\.log");

    /**
     * Parallel to COLOR_PICKER_COLOR_NAMES: colour i is named by name i, so both arrays must
     * change together.
     */
    public static final int[] COLOR_PICKER_COLORS = {
            Color.WHITE, Color.LTGRAY, Color.GRAY, Color.DKGRAY, Color.BLACK,
            Color.RED, 0xFFFF8800, Color.YELLOW, Color.GREEN, 0xFF008800,
            Color.CYAN, Color.BLUE, 0xFF000088, Color.MAGENTA, 0xFF880088};
    public static final String[] COLOR_PICKER_COLOR_NAMES = {
            "White", "Light gray", "Gray", "Dark gray", "Black",
            "Red", "Orange", "Yellow", "Green", "Dark green",
            "Cyan", "Blue", "Dark blue", "Magenta", "Purple"};
    /** One colour per event group 0..4 (camera, settings, states, alarms, battery). */
    public static final int[] EVENT_GROUP_COLORS = {0xFF1E88E5, 0xFF43A047, 0xFFFB8C00, 0xFFE53935, 0xFF8E24AA};

    /**
     * Created lazily under the class lock taken by getInstance.
     */
    private static AppConfig instance;
    private final Map<String, Object> defaults = new HashMap<>();
    private FirebaseRemoteConfig configWithDefaults;

    /**
     * Each key must equal its accessor's name and the string passed to i, l, b, f or s. A key with
     * no default here reads Remote Config's static value.
     */
    private AppConfig() {
        d("CAMERA_MOTION_INTERVAL", 1000);
        d("CAMERA_SLOW_MOTION_INTERVAL", 3000);
        d("CAMERA_DAY_ALARMS_TRESHOLD_SLOW", 500);
        d("CAMERA_DAY_ALARMS_MOTION_OFF", 2000);
        d("CAMERA_NIGHT_INCREASE_SENSITIVITY_LEVEL", 2);
        d("CAMERA_BATTERY_NOTIFY_MIN_PERIOD", 30 * 60 * 1000);
        d("CAMERA_OVERHEAT_NOTIF_INTERVAL", 30 * 60 * 1000);
        d("CAMERA_FIRESTORE_FAILURE_INTERVAL", 60 * 1000);
        // 12 * 60 * 60 * 1000 = 43,200,000 ms, i.e. 12 hours. These products are computed as int,
        // so a larger one needs the L suffix, as on the disc space line.
        d("CAMERA_REFRESH_FB_CONFIG_PERIOD", 12 * 60 * 60 * 1000);
        d("CAMERA_WATCH_DOG_INTERVAL", 60 * 1000);
        d("CAMERA_EVENT_LOGS_HISTORY_DAYS", 30);
        d("CAMERA_STATES_LOGS_HISTORY_DAYS", 7);
        d("INTERNAL_COMM_LOG_HISOTRY_DAYS", 7);
        d("CAMERA_STORE_MEDIA_NOT_FB", false);
        d("CAMERA_STORE_MEDIA_NOT_FB_EXCEPTION", false);
        d("DEFAULT_NOTIF_INTERVAL", 2);
        // 200 * 1024 * 1024 = 209,715,200 bytes; the L keeps the product a long.
        d("DISC_SPACE_REQUIRED", 200L * 1024 * 1024);
        d("DO_NOT_SHOW_ADS", false);
        d("ALERTS_BOTTOM_AD_COLLAPSIBLE", false);
        d("HD_VIDEO_LIMIT_FREE", 10);
        d("HD_VIDEO_LIMIT_NOADS", 100);
        d("HOME_RADIUS_IN_METERS", 150);
        d("HOT_IMAGE_PERIOD", 5 * 60 * 1000);
        d("INTERSTITIAL_AD_MIN_TIME", 5000L);
        d("INTERSTITIAL_PUNISH_DELAY", 10000L);
        d("JPEG_SMALL_COMPRESS_QUALITY", 80);
        d("LIGHT_DETECTION_SHOT_DAY_INTERVAL_SEC", 600);
        d("LIGHT_DETECTION_SHOT_NIGHT_INTERVAL_SEC", 120);
        d("MIN_IMAGES_INFO_LOW_SPACE", 500);
        d("MIN_IMAGES_REMAIN_CLEAR", 100);
        d("MONITOR_TIMEOUT_LARGE_IMAGE", 30 * 1000);
        d("MONITOR_TIMEOUT_SETTING", 30 * 1000);
        d("PURCHASE_NOADS1Y_ALARMS_HISTORY", 30);
        d("SERVICE_THREAD_RESTART_HISTORY", 5);
        d("SERVICE_THREAD_RESTART_PERIOD", 600);
        d("TORCH_MOTION_DETECTION_SHOT_SEC", 10);
        d("UNSUPPORTED_CAMERA_VERSION", 100);
        d("VIBRATION_LONG_PRESS", 50L);
        d("VIDEO_INTERSTITIAL_AD_PERIOD", 3);
        d("VIDEO_QUALITY_ALERTS_BASE", "{\"w\":640,\"h\":360,\"r\":10,\"kf\":2,\"bpp\":0.1,\"ar\":8000}"); // keys MotionCapturer2 reads
        d("VIDEO_QUALITY_ALERTS_HIGH", "{\"w\":1280,\"h\":720,\"r\":15,\"kf\":2,\"bpp\":0.1,\"ar\":8000}");
        d("VIDEO_QUALITY_BPP_HLS_RTSP", 0.15);
        d("WEBRTC_BITS_PER_PIXEL", 0.1);
        d("WEBRTC_RECORD_BITS_PER_PIXEL", 0.15);
        d("WEBRTC_DATA_ALARMS_ENABLED", true);
        d("WEBRTC_DATA_ALARMS_TIMEOUT", 10000);
        d("WEBRTC_DEFAULT_WIDTH", 640);
        d("WEBRTC_DEFAULT_HEIGHT", 480);
        d("WEBRTC_DEFAULT_FPS", 15);
        d("WEBRTC_HD_WIDTH", 1280);
        d("WEBRTC_HD_HEIGHT", 720);
        d("WEBRTC_HD_FPS", 20);
        d("WEBRTC_DEFAULT_MAX_DURATION_MINUTES", 5);
        d("WEBRTC_NOADS1Y01_MAX_DURATION_MINUTES", 30);
        d("WEBRTC_HEARTBEAT_INTERVAL", 5000);
        d("WEBRTC_HEARTBEAT_INTERVAL_75", 20000);
        d("WEBRTC_NO_HEARTBEAT_TIMEOUT", 20000);
        d("WEBRTC_NO_HEARTBEAT_TIMEOUT_75", 60000);
        d("WEBRTC_NO_INITIAL_HEARTBEAT_TIMEOUT", 40000);
        d("WEBRTC_SESSION_TIMEOUT_WARNING_SECONDS", 30);
        d("WEBRTC_STILL_ICES_TIMEOUT", 5000);
        d("WIFI_RECONNECT_INTERVAL", 60);
    }

    /**
     * A later call with the same key replaces the earlier default.
     */
    private void d(String key, Object value) {
        defaults.put(key, value);
    }

    public static synchronized AppConfig getInstance() {
        if (instance == null) instance = new AppConfig();
        return instance;
    }

    /** The Remote Config instance, given this class's defaults the first time it is seen. */
    private synchronized FirebaseRemoteConfig remoteConfig() {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // Defaults are set once per Remote Config instance; if getInstance hands out another
        // object, that object gets them too.
        if (config != configWithDefaults) {
            // This returns a Task, so a read made right after it may not see these defaults yet.
            config.setDefaultsAsync(defaults);
            configWithDefaults = config;
        }
        return config;
    }

    private int i(String key) {
        // Truncates to int: a fetched 3,000,000,000 becomes -1,294,967,296. Values read through i
        // must stay within int range.
        return (int) remoteConfig().getLong(key);
    }

    private long l(String key) {
        return remoteConfig().getLong(key);
    }

    private boolean b(String key) {
        return remoteConfig().getBoolean(key);
    }

    private double f(String key) {
        return remoteConfig().getDouble(key);
    }

    private String s(String key) {
        return remoteConfig().getString(key);
    }

    /** Fetches the constants from the server and activates them for the next reads. */
    public void fetchFirebaseConstants() {
        // Fetch and activation run in the background; reads before completion get the values that
        // were active until then. The result is only logged.
        remoteConfig().fetchAndActivate().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Log2.rootTree.d("Remote config fetched, updated %s", task.getResult());
            } else {
                Log2.rootTree.e("Remote config fetch failed: %s", CameraUtils.getErrorMessage(task));
            }
        });
    }

    /**
     * Every accessor reads Remote Config on each call, so new values show up after an activation
     * without any restart.
     */
    public int CAMERA_MOTION_INTERVAL() { return i("CAMERA_MOTION_INTERVAL"); }
    public int CAMERA_SLOW_MOTION_INTERVAL() { return i("CAMERA_SLOW_MOTION_INTERVAL"); }
    public int CAMERA_DAY_ALARMS_TRESHOLD_SLOW() { return i("CAMERA_DAY_ALARMS_TRESHOLD_SLOW"); }
    public int CAMERA_DAY_ALARMS_MOTION_OFF() { return i("CAMERA_DAY_ALARMS_MOTION_OFF"); }
    public int CAMERA_NIGHT_INCREASE_SENSITIVITY_LEVEL() { return i("CAMERA_NIGHT_INCREASE_SENSITIVITY_LEVEL"); }
    public int CAMERA_BATTERY_NOTIFY_MIN_PERIOD() { return i("CAMERA_BATTERY_NOTIFY_MIN_PERIOD"); }
    public int CAMERA_OVERHEAT_NOTIF_INTERVAL() { return i("CAMERA_OVERHEAT_NOTIF_INTERVAL"); }
    public int CAMERA_FIRESTORE_FAILURE_INTERVAL() { return i("CAMERA_FIRESTORE_FAILURE_INTERVAL"); }
    public int CAMERA_REFRESH_FB_CONFIG_PERIOD() { return i("CAMERA_REFRESH_FB_CONFIG_PERIOD"); }
    public int CAMERA_WATCH_DOG_INTERVAL() { return i("CAMERA_WATCH_DOG_INTERVAL"); }
    public int CAMERA_EVENT_LOGS_HISTORY_DAYS() { return i("CAMERA_EVENT_LOGS_HISTORY_DAYS"); }
    public int CAMERA_STATES_LOGS_HISTORY_DAYS() { return i("CAMERA_STATES_LOGS_HISTORY_DAYS"); }
    public int INTERNAL_COMM_LOG_HISOTRY_DAYS() { return i("INTERNAL_COMM_LOG_HISOTRY_DAYS"); }
    public boolean CAMERA_STORE_MEDIA_NOT_FB() { return b("CAMERA_STORE_MEDIA_NOT_FB"); }
    public boolean CAMERA_STORE_MEDIA_NOT_FB_EXCEPTION() { return b("CAMERA_STORE_MEDIA_NOT_FB_EXCEPTION"); }
    public int DEFAULT_NOTIF_INTERVAL() { return i("DEFAULT_NOTIF_INTERVAL"); }
    public long DISC_SPACE_REQUIRED() { return l("DISC_SPACE_REQUIRED"); }
    public boolean DO_NOT_SHOW_ADS() { return b("DO_NOT_SHOW_ADS"); }
    public boolean ALERTS_BOTTOM_AD_COLLAPSIBLE() { return b("ALERTS_BOTTOM_AD_COLLAPSIBLE"); }
    public int HD_VIDEO_LIMIT_FREE() { return i("HD_VIDEO_LIMIT_FREE"); }
    public int HD_VIDEO_LIMIT_NOADS() { return i("HD_VIDEO_LIMIT_NOADS"); }
    public int HOME_RADIUS_IN_METERS() { return i("HOME_RADIUS_IN_METERS"); }
    public int HOT_IMAGE_PERIOD() { return i("HOT_IMAGE_PERIOD"); }
    public long INTERSTITIAL_AD_MIN_TIME() { return l("INTERSTITIAL_AD_MIN_TIME"); }
    public long INTERSTITIAL_PUNISH_DELAY() { return l("INTERSTITIAL_PUNISH_DELAY"); }
    public int JPEG_SMALL_COMPRESS_QUALITY() { return i("JPEG_SMALL_COMPRESS_QUALITY"); }
    public int LIGHT_DETECTION_SHOT_DAY_INTERVAL_SEC() { return i("LIGHT_DETECTION_SHOT_DAY_INTERVAL_SEC"); }
    public int LIGHT_DETECTION_SHOT_NIGHT_INTERVAL_SEC() { return i("LIGHT_DETECTION_SHOT_NIGHT_INTERVAL_SEC"); }
    public int MIN_IMAGES_INFO_LOW_SPACE() { return i("MIN_IMAGES_INFO_LOW_SPACE"); }
    public int MIN_IMAGES_REMAIN_CLEAR() { return i("MIN_IMAGES_REMAIN_CLEAR"); }
    public int MONITOR_TIMEOUT_LARGE_IMAGE() { return i("MONITOR_TIMEOUT_LARGE_IMAGE"); }
    public int MONITOR_TIMEOUT_SETTING() { return i("MONITOR_TIMEOUT_SETTING"); }
    public int PURCHASE_NOADS1Y_ALARMS_HISTORY() { return i("PURCHASE_NOADS1Y_ALARMS_HISTORY"); }
    public int SERVICE_THREAD_RESTART_HISTORY() { return i("SERVICE_THREAD_RESTART_HISTORY"); }
    public int SERVICE_THREAD_RESTART_PERIOD() { return i("SERVICE_THREAD_RESTART_PERIOD"); }
    public int TORCH_MOTION_DETECTION_SHOT_SEC() { return i("TORCH_MOTION_DETECTION_SHOT_SEC"); }
    public int UNSUPPORTED_CAMERA_VERSION() { return i("UNSUPPORTED_CAMERA_VERSION"); }
    public long VIBRATION_LONG_PRESS() { return l("VIBRATION_LONG_PRESS"); }
    public int VIDEO_INTERSTITIAL_AD_PERIOD() { return i("VIDEO_INTERSTITIAL_AD_PERIOD"); }
    public String VIDEO_QUALITY_ALERTS_BASE() { return s("VIDEO_QUALITY_ALERTS_BASE"); }
    public String VIDEO_QUALITY_ALERTS_HIGH() { return s("VIDEO_QUALITY_ALERTS_HIGH"); }
    /**
     * Narrowed to float for the callers; 0.15 becomes the nearest float.
     */
    public float VIDEO_QUALITY_BPP_HLS_RTSP() { return (float) f("VIDEO_QUALITY_BPP_HLS_RTSP"); }
    public double WEBRTC_BITS_PER_PIXEL() { return f("WEBRTC_BITS_PER_PIXEL"); }
    public double WEBRTC_RECORD_BITS_PER_PIXEL() { return f("WEBRTC_RECORD_BITS_PER_PIXEL"); }
    public boolean WEBRTC_DATA_ALARMS_ENABLED() { return b("WEBRTC_DATA_ALARMS_ENABLED"); }
    public int WEBRTC_DATA_ALARMS_TIMEOUT() { return i("WEBRTC_DATA_ALARMS_TIMEOUT"); }
    public int WEBRTC_DEFAULT_WIDTH() { return i("WEBRTC_DEFAULT_WIDTH"); }
    public int WEBRTC_DEFAULT_HEIGHT() { return i("WEBRTC_DEFAULT_HEIGHT"); }
    public int WEBRTC_DEFAULT_FPS() { return i("WEBRTC_DEFAULT_FPS"); }
    public int WEBRTC_HD_WIDTH() { return i("WEBRTC_HD_WIDTH"); }
    public int WEBRTC_HD_HEIGHT() { return i("WEBRTC_HD_HEIGHT"); }
    public int WEBRTC_HD_FPS() { return i("WEBRTC_HD_FPS"); }
    public int WEBRTC_DEFAULT_MAX_DURATION_MINUTES() { return i("WEBRTC_DEFAULT_MAX_DURATION_MINUTES"); }
    public int WEBRTC_NOADS1Y01_MAX_DURATION_MINUTES() { return i("WEBRTC_NOADS1Y01_MAX_DURATION_MINUTES"); }
    public int WEBRTC_HEARTBEAT_INTERVAL() { return i("WEBRTC_HEARTBEAT_INTERVAL"); }
    public int WEBRTC_HEARTBEAT_INTERVAL_75() { return i("WEBRTC_HEARTBEAT_INTERVAL_75"); }
    public int WEBRTC_NO_HEARTBEAT_TIMEOUT() { return i("WEBRTC_NO_HEARTBEAT_TIMEOUT"); }
    public int WEBRTC_NO_HEARTBEAT_TIMEOUT_75() { return i("WEBRTC_NO_HEARTBEAT_TIMEOUT_75"); }
    public int WEBRTC_NO_INITIAL_HEARTBEAT_TIMEOUT() { return i("WEBRTC_NO_INITIAL_HEARTBEAT_TIMEOUT"); }
    public int WEBRTC_SESSION_TIMEOUT_WARNING_SECONDS() { return i("WEBRTC_SESSION_TIMEOUT_WARNING_SECONDS"); }
    public int WEBRTC_STILL_ICES_TIMEOUT() { return i("WEBRTC_STILL_ICES_TIMEOUT"); }
    public int WIFI_RECONNECT_INTERVAL() { return i("WIFI_RECONNECT_INTERVAL"); }
}
