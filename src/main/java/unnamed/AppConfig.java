/*
 * Builds a map of defaults keyed by parameter name once, in the constructor of a lazily created
 * singleton, and hands that map to the Firebase Remote Config instance the first time the instance
 * is used. Every typed getter reads its key from Remote Config on each call, so a value activated
 * by fetchFirebaseConstants is seen by the next call without keeping any cached copy here. Integer
 * getters read the stored number as a long and narrow it, and the float getter narrows a double.
 * The regex patterns and colour tables are plain static constants that Remote Config does not
 * touch.
 */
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
     * These patterns check only digit counts, not whether the digits form a real day or time; for
     * example, "12345678_123456" fits PATTERN_TIMESTAMP.
     */
    public static final Pattern PATTERN_DAY_TIMESTAMP = Pattern.compile("\\d{8}");
    public static final Pattern PATTERN_TIME_TIMESTAMP = Pattern.compile("\\d{6}");
    public static final Pattern PATTERN_TIMESTAMP = Pattern.compile("\\d{8}_\\d{6}");
    /** Event log files: "20180822.log" and the kept "20180822k.log". */
    public static final Pattern EVENT_LOG_FILE_PATTERN = Pattern.compile("\\d{8}k?\\.log");

    /**
     * Parallel to COLOR_PICKER_COLOR_NAMES: the name at an index labels the colour at the same
     * index, so both arrays must keep their 15 entries in the same order.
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
     * Created on the first getInstance call, which is guarded by the class lock.
     */
    private static AppConfig instance;
    /**
     * Keys are the same literal strings that the getters read, so a getter whose key is absent
     * from this map gets no default from here.
     */
    private final Map<String, Object> defaults = new HashMap<>();
    /**
     * The Remote Config instance that last received the defaults. It is compared by identity, so
     * if getInstance ever returns a different instance, that instance is given the defaults too.
     */
    private FirebaseRemoteConfig configWithDefaults;

    /**
     * Values are boxed as Integer, Long, Boolean, Double or String. The L suffix changes only the
     * boxed type, because the typed getters choose how to read each key. Products are computed at
     * compile time: 30 * 60 * 1000 is 1,800,000 ms and 12 * 60 * 60 * 1000 is 43,200,000 ms, both
     * well inside int range.
     */
    private AppConfig() {
        setDefault("CAMERA_MOTION_INTERVAL", 1000);
        setDefault("CAMERA_SLOW_MOTION_INTERVAL", 3000);
        setDefault("CAMERA_DAY_ALARMS_TRESHOLD_SLOW", 500);
        setDefault("CAMERA_DAY_ALARMS_MOTION_OFF", 2000);
        setDefault("CAMERA_NIGHT_INCREASE_SENSITIVITY_LEVEL", 2);
        setDefault("CAMERA_BATTERY_NOTIFY_MIN_PERIOD", 30 * 60 * 1000);
        setDefault("CAMERA_OVERHEAT_NOTIF_INTERVAL", 30 * 60 * 1000);
        setDefault("CAMERA_FIRESTORE_FAILURE_INTERVAL", 60 * 1000);
        setDefault("CAMERA_REFRESH_FB_CONFIG_PERIOD", 12 * 60 * 60 * 1000);
        setDefault("CAMERA_WATCH_DOG_INTERVAL", 60 * 1000);
        setDefault("CAMERA_EVENT_LOGS_HISTORY_DAYS", 30);
        setDefault("CAMERA_STATES_LOGS_HISTORY_DAYS", 7);
        setDefault("INTERNAL_COMM_LOG_HISOTRY_DAYS", 7);
        setDefault("CAMERA_STORE_MEDIA_NOT_FB", false);
        setDefault("CAMERA_STORE_MEDIA_NOT_FB_EXCEPTION", false);
        setDefault("DEFAULT_NOTIF_INTERVAL", 2);
        // Computed in long arithmetic because of the L, giving 209,715,200 bytes.
        setDefault("DISC_SPACE_REQUIRED", 200L * 1024 * 1024);
        setDefault("DO_NOT_SHOW_ADS", false);
        setDefault("ALERTS_BOTTOM_AD_COLLAPSIBLE", false);
        setDefault("HD_VIDEO_LIMIT_FREE", 10);
        setDefault("HD_VIDEO_LIMIT_NOADS", 100);
        setDefault("HOME_RADIUS_IN_METERS", 150);
        setDefault("HOT_IMAGE_PERIOD", 5 * 60 * 1000);
        setDefault("INTERSTITIAL_AD_MIN_TIME", 5000L);
        setDefault("INTERSTITIAL_PUNISH_DELAY", 10000L);
        setDefault("JPEG_SMALL_COMPRESS_QUALITY", 80);
        setDefault("LIGHT_DETECTION_SHOT_DAY_INTERVAL_SEC", 600);
        setDefault("LIGHT_DETECTION_SHOT_NIGHT_INTERVAL_SEC", 120);
        setDefault("MIN_IMAGES_INFO_LOW_SPACE", 500);
        setDefault("MIN_IMAGES_REMAIN_CLEAR", 100);
        setDefault("MONITOR_TIMEOUT_LARGE_IMAGE", 30 * 1000);
        setDefault("MONITOR_TIMEOUT_SETTING", 30 * 1000);
        setDefault("PURCHASE_NOADS1Y_ALARMS_HISTORY", 30);
        setDefault("SERVICE_THREAD_RESTART_HISTORY", 5);
        setDefault("SERVICE_THREAD_RESTART_PERIOD", 600);
        setDefault("TORCH_MOTION_DETECTION_SHOT_SEC", 10);
        setDefault("UNSUPPORTED_CAMERA_VERSION", 100);
        setDefault("VIBRATION_LONG_PRESS", 50L);
        setDefault("VIDEO_INTERSTITIAL_AD_PERIOD", 3);
        // Kept as a JSON string; getString returns it unparsed.
        setDefault("VIDEO_QUALITY_ALERTS_BASE", "{\"w\":640,\"h\":360,\"r\":10,\"kf\":2,\"bpp\":0.1,\"ar\":8000}"); // keys MotionCapturer2 reads
        setDefault("VIDEO_QUALITY_ALERTS_HIGH", "{\"w\":1280,\"h\":720,\"r\":15,\"kf\":2,\"bpp\":0.1,\"ar\":8000}");
        setDefault("VIDEO_QUALITY_BPP_HLS_RTSP", 0.15);
        setDefault("WEBRTC_BITS_PER_PIXEL", 0.1);
        setDefault("WEBRTC_RECORD_BITS_PER_PIXEL", 0.15);
        setDefault("WEBRTC_DATA_ALARMS_ENABLED", true);
        setDefault("WEBRTC_DATA_ALARMS_TIMEOUT", 10000);
        setDefault("WEBRTC_DEFAULT_WIDTH", 640);
        setDefault("WEBRTC_DEFAULT_HEIGHT", 480);
        setDefault("WEBRTC_DEFAULT_FPS", 15);
        setDefault("WEBRTC_HD_WIDTH", 1280);
        setDefault("WEBRTC_HD_HEIGHT", 720);
        setDefault("WEBRTC_HD_FPS", 20);
        setDefault("WEBRTC_DEFAULT_MAX_DURATION_MINUTES", 5);
        setDefault("WEBRTC_NOADS1Y01_MAX_DURATION_MINUTES", 30);
        setDefault("WEBRTC_HEARTBEAT_INTERVAL", 5000);
        setDefault("WEBRTC_HEARTBEAT_INTERVAL_75", 20000);
        setDefault("WEBRTC_NO_HEARTBEAT_TIMEOUT", 20000);
        setDefault("WEBRTC_NO_HEARTBEAT_TIMEOUT_75", 60000);
        setDefault("WEBRTC_NO_INITIAL_HEARTBEAT_TIMEOUT", 40000);
        setDefault("WEBRTC_SESSION_TIMEOUT_WARNING_SECONDS", 30);
        setDefault("WEBRTC_STILL_ICES_TIMEOUT", 5000);
        setDefault("WIFI_RECONNECT_INTERVAL", 60);
    }

    /**
     * A second call with the same key replaces the earlier value.
     */
    private void setDefault(String key, Object value) {
        defaults.put(key, value);
    }

    /**
     * Synchronized so that two threads racing on first use cannot build two instances with two
     * default maps.
     */
    public static synchronized AppConfig getInstance() {
        if (instance == null) instance = new AppConfig();
        return instance;
    }

    /** The Remote Config instance, given this class's defaults the first time it is seen. */
    private synchronized FirebaseRemoteConfig remoteConfig() {
        // getInstance is asked again on every read, and the defaults are pushed only when the
        // returned instance differs from the one seen before. The task returned by
        // setDefaultsAsync is not awaited here.
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        if (config != configWithDefaults) {
            config.setDefaultsAsync(defaults);
            configWithDefaults = config;
        }
        return config;
    }

    private int getInt(String key) {
        // Remote Config keeps whole numbers as longs, and the cast keeps only the low 32 bits: a
        // fetched 2,147,483,648 would come back as -2,147,483,648.
        return (int) remoteConfig().getLong(key);
    }

    private long getLong(String key) {
        return remoteConfig().getLong(key);
    }

    private boolean getBoolean(String key) {
        return remoteConfig().getBoolean(key);
    }

    private double getDouble(String key) {
        return remoteConfig().getDouble(key);
    }

    private String getString(String key) {
        return remoteConfig().getString(key);
    }

    /** Fetches the constants from the server and activates them for the next reads. */
    public void fetchFirebaseConstants() {
        // fetchAndActivate runs asynchronously. The listener only logs, and the task's result is
        // true when newly fetched values were activated.
        remoteConfig().fetchAndActivate().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Log2.rootTree.d("Remote config fetched, updated %s", task.getResult());
            } else {
                Log2.rootTree.e("Remote config fetch failed: %s", CameraUtils.getErrorMessage(task));
            }
        });
    }

    /**
     * Each getter goes through the synchronized remoteConfig, so every call takes the instance
     * lock and reads Remote Config afresh rather than a cached field.
     */
    public int CAMERA_MOTION_INTERVAL() { return getInt("CAMERA_MOTION_INTERVAL"); }
    public int CAMERA_SLOW_MOTION_INTERVAL() { return getInt("CAMERA_SLOW_MOTION_INTERVAL"); }
    public int CAMERA_DAY_ALARMS_TRESHOLD_SLOW() { return getInt("CAMERA_DAY_ALARMS_TRESHOLD_SLOW"); }
    public int CAMERA_DAY_ALARMS_MOTION_OFF() { return getInt("CAMERA_DAY_ALARMS_MOTION_OFF"); }
    public int CAMERA_NIGHT_INCREASE_SENSITIVITY_LEVEL() { return getInt("CAMERA_NIGHT_INCREASE_SENSITIVITY_LEVEL"); }
    public int CAMERA_BATTERY_NOTIFY_MIN_PERIOD() { return getInt("CAMERA_BATTERY_NOTIFY_MIN_PERIOD"); }
    public int CAMERA_OVERHEAT_NOTIF_INTERVAL() { return getInt("CAMERA_OVERHEAT_NOTIF_INTERVAL"); }
    public int CAMERA_FIRESTORE_FAILURE_INTERVAL() { return getInt("CAMERA_FIRESTORE_FAILURE_INTERVAL"); }
    public int CAMERA_REFRESH_FB_CONFIG_PERIOD() { return getInt("CAMERA_REFRESH_FB_CONFIG_PERIOD"); }
    public int CAMERA_WATCH_DOG_INTERVAL() { return getInt("CAMERA_WATCH_DOG_INTERVAL"); }
    public int CAMERA_EVENT_LOGS_HISTORY_DAYS() { return getInt("CAMERA_EVENT_LOGS_HISTORY_DAYS"); }
    public int CAMERA_STATES_LOGS_HISTORY_DAYS() { return getInt("CAMERA_STATES_LOGS_HISTORY_DAYS"); }
    public int INTERNAL_COMM_LOG_HISOTRY_DAYS() { return getInt("INTERNAL_COMM_LOG_HISOTRY_DAYS"); }
    public boolean CAMERA_STORE_MEDIA_NOT_FB() { return getBoolean("CAMERA_STORE_MEDIA_NOT_FB"); }
    public boolean CAMERA_STORE_MEDIA_NOT_FB_EXCEPTION() { return getBoolean("CAMERA_STORE_MEDIA_NOT_FB_EXCEPTION"); }
    public int DEFAULT_NOTIF_INTERVAL() { return getInt("DEFAULT_NOTIF_INTERVAL"); }
    /**
     * Read as a long because the disk space in bytes is kept in long form here.
     */
    public long DISC_SPACE_REQUIRED() { return getLong("DISC_SPACE_REQUIRED"); }
    public boolean DO_NOT_SHOW_ADS() { return getBoolean("DO_NOT_SHOW_ADS"); }
    public boolean ALERTS_BOTTOM_AD_COLLAPSIBLE() { return getBoolean("ALERTS_BOTTOM_AD_COLLAPSIBLE"); }
    public int HD_VIDEO_LIMIT_FREE() { return getInt("HD_VIDEO_LIMIT_FREE"); }
    public int HD_VIDEO_LIMIT_NOADS() { return getInt("HD_VIDEO_LIMIT_NOADS"); }
    public int HOME_RADIUS_IN_METERS() { return getInt("HOME_RADIUS_IN_METERS"); }
    public int HOT_IMAGE_PERIOD() { return getInt("HOT_IMAGE_PERIOD"); }
    public long INTERSTITIAL_AD_MIN_TIME() { return getLong("INTERSTITIAL_AD_MIN_TIME"); }
    public long INTERSTITIAL_PUNISH_DELAY() { return getLong("INTERSTITIAL_PUNISH_DELAY"); }
    public int JPEG_SMALL_COMPRESS_QUALITY() { return getInt("JPEG_SMALL_COMPRESS_QUALITY"); }
    public int LIGHT_DETECTION_SHOT_DAY_INTERVAL_SEC() { return getInt("LIGHT_DETECTION_SHOT_DAY_INTERVAL_SEC"); }
    public int LIGHT_DETECTION_SHOT_NIGHT_INTERVAL_SEC() { return getInt("LIGHT_DETECTION_SHOT_NIGHT_INTERVAL_SEC"); }
    public int MIN_IMAGES_INFO_LOW_SPACE() { return getInt("MIN_IMAGES_INFO_LOW_SPACE"); }
    public int MIN_IMAGES_REMAIN_CLEAR() { return getInt("MIN_IMAGES_REMAIN_CLEAR"); }
    public int MONITOR_TIMEOUT_LARGE_IMAGE() { return getInt("MONITOR_TIMEOUT_LARGE_IMAGE"); }
    public int MONITOR_TIMEOUT_SETTING() { return getInt("MONITOR_TIMEOUT_SETTING"); }
    public int PURCHASE_NOADS1Y_ALARMS_HISTORY() { return getInt("PURCHASE_NOADS1Y_ALARMS_HISTORY"); }
    public int SERVICE_THREAD_RESTART_HISTORY() { return getInt("SERVICE_THREAD_RESTART_HISTORY"); }
    public int SERVICE_THREAD_RESTART_PERIOD() { return getInt("SERVICE_THREAD_RESTART_PERIOD"); }
    public int TORCH_MOTION_DETECTION_SHOT_SEC() { return getInt("TORCH_MOTION_DETECTION_SHOT_SEC"); }
    public int UNSUPPORTED_CAMERA_VERSION() { return getInt("UNSUPPORTED_CAMERA_VERSION"); }
    public long VIBRATION_LONG_PRESS() { return getLong("VIBRATION_LONG_PRESS"); }
    public int VIDEO_INTERSTITIAL_AD_PERIOD() { return getInt("VIDEO_INTERSTITIAL_AD_PERIOD"); }
    public String VIDEO_QUALITY_ALERTS_BASE() { return getString("VIDEO_QUALITY_ALERTS_BASE"); }
    public String VIDEO_QUALITY_ALERTS_HIGH() { return getString("VIDEO_QUALITY_ALERTS_HIGH"); }
    /**
     * Narrowed from the double stored in Remote Config to float, so 0.15 becomes the nearest float
     * value.
     */
    public float VIDEO_QUALITY_BPP_HLS_RTSP() { return (float) getDouble("VIDEO_QUALITY_BPP_HLS_RTSP"); }
    public double WEBRTC_BITS_PER_PIXEL() { return getDouble("WEBRTC_BITS_PER_PIXEL"); }
    public double WEBRTC_RECORD_BITS_PER_PIXEL() { return getDouble("WEBRTC_RECORD_BITS_PER_PIXEL"); }
    public boolean WEBRTC_DATA_ALARMS_ENABLED() { return getBoolean("WEBRTC_DATA_ALARMS_ENABLED"); }
    public int WEBRTC_DATA_ALARMS_TIMEOUT() { return getInt("WEBRTC_DATA_ALARMS_TIMEOUT"); }
    public int WEBRTC_DEFAULT_WIDTH() { return getInt("WEBRTC_DEFAULT_WIDTH"); }
    public int WEBRTC_DEFAULT_HEIGHT() { return getInt("WEBRTC_DEFAULT_HEIGHT"); }
    public int WEBRTC_DEFAULT_FPS() { return getInt("WEBRTC_DEFAULT_FPS"); }
    public int WEBRTC_HD_WIDTH() { return getInt("WEBRTC_HD_WIDTH"); }
    public int WEBRTC_HD_HEIGHT() { return getInt("WEBRTC_HD_HEIGHT"); }
    public int WEBRTC_HD_FPS() { return getInt("WEBRTC_HD_FPS"); }
    public int WEBRTC_DEFAULT_MAX_DURATION_MINUTES() { return getInt("WEBRTC_DEFAULT_MAX_DURATION_MINUTES"); }
    public int WEBRTC_NOADS1Y01_MAX_DURATION_MINUTES() { return getInt("WEBRTC_NOADS1Y01_MAX_DURATION_MINUTES"); }
    public int WEBRTC_HEARTBEAT_INTERVAL() { return getInt("WEBRTC_HEARTBEAT_INTERVAL"); }
    public int WEBRTC_HEARTBEAT_INTERVAL_75() { return getInt("WEBRTC_HEARTBEAT_INTERVAL_75"); }
    public int WEBRTC_NO_HEARTBEAT_TIMEOUT() { return getInt("WEBRTC_NO_HEARTBEAT_TIMEOUT"); }
    public int WEBRTC_NO_HEARTBEAT_TIMEOUT_75() { return getInt("WEBRTC_NO_HEARTBEAT_TIMEOUT_75"); }
    public int WEBRTC_NO_INITIAL_HEARTBEAT_TIMEOUT() { return getInt("WEBRTC_NO_INITIAL_HEARTBEAT_TIMEOUT"); }
    public int WEBRTC_SESSION_TIMEOUT_WARNING_SECONDS() { return getInt("WEBRTC_SESSION_TIMEOUT_WARNING_SECONDS"); }
    public int WEBRTC_STILL_ICES_TIMEOUT() { return getInt("WEBRTC_STILL_ICES_TIMEOUT"); }
    public int WIFI_RECONNECT_INTERVAL() { return getInt("WIFI_RECONNECT_INTERVAL"); }
}
