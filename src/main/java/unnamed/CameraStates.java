/*
 * Holds process-wide camera device state behind a lazily created singleton: battery charge and
 * temperature, connectivity, snapped device orientation, location permission and fixes, dark-scene
 * and night flags, the daily alarm count, disc and GDrive space, and nearby home monitors. Android
 * callbacks (battery broadcasts, network callbacks, orientation events, fused location results)
 * feed the inner controllers and private handlers, which update fields and then notify the
 * registered listener interfaces or send local broadcasts. getInstance builds the object once, and
 * reset registers the battery and connectivity receivers; reset must run before the battery
 * getters, which read state created there. close releases the callbacks, saves counters and
 * orientation to shared preferences and clears the instance, so the next getInstance builds a new
 * one. Several flags live in static fields and can be read without an instance.
 */
package unnamed;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.firestore.FieldValue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.view.OrientationEventListener;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;

import cz.renrotix.securitycamera.common.AppSettings;

import unnamed.CameraSessionController.CameraSessionType;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import unnamed.DeviceInfo.BatteryState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton class maintaining state of camera
 */

public class CameraStates {

    /**
     * Turns ConnectivityManager callbacks into online and offline transitions with duplicates
     * removed, and writes each real change to the event log and the state log. The initial value
     * comes from DeviceInfo.isOnline, so a callback that only confirms the current state reports
     * nothing.
     */
    public class ConnectivityMonitor {

        private final Context context;
        /**
         * Last reported state; onOnlineStateChanged compares against it, so repeated callbacks for
         * the same state are dropped.
         */
        private boolean isOnline;
        /**
         * Holds the callback built most recently, so release unregisters the same object that was
         * registered; each get...Callback call overwrites it.
         */
        private ConnectivityManager.NetworkCallback connectivityManagerCallback;
        private BroadcastReceiver networkReceiver;

        /**
         * Seeds the state synchronously, then registers one callback: on API 24 and up it tracks
         * the default network, on older versions it requests networks with a cellular, Wi-Fi or
         * Bluetooth transport. Both paths use the callback that checks capabilities.
         */
        public ConnectivityMonitor(Context context) {
            this.context = context;
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            isOnline = DeviceInfo.isOnline(cm);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cm.registerDefaultNetworkCallback(getConnectivityMarshmallowManagerCallback());
            } else {
                marshmallowNetworkAvailableRequest(cm);
            }
        }

        /**
         * Builds a callback that reports online as soon as a matching network becomes available,
         * without looking at its capabilities, and stores it for release.
         */
        private ConnectivityManager.NetworkCallback getConnectivityLollipopManagerCallback() {
            connectivityManagerCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    onOnlineStateChanged(true);
                }

                @Override
                public void onLost(Network network) {
                    onOnlineStateChanged(false);
                }
            };

            return connectivityManagerCallback;
        }

        /**
         * Builds a callback that reports online only when a network has both the internet and the
         * validated capability, so a connected network that is not yet validated does not count;
         * losing a network reports offline. The callback is stored for release.
         */
        private ConnectivityManager.NetworkCallback getConnectivityMarshmallowManagerCallback() {
            connectivityManagerCallback = new ConnectivityManager.NetworkCallback() {

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                        onOnlineStateChanged(true);
                    }
                }

                @Override
                public void onLost(Network network) {
                    onOnlineStateChanged(false);
                }
            };

            return connectivityManagerCallback;
        }

        /**
         * Transport types added to one request are alternatives, so a network with any one of the
         * three transports matches.
         */
        private void lollipopNetworkAvailableRequest(ConnectivityManager cm) {

            NetworkRequest.Builder builder = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH);

            NetworkRequest request = builder.build();
            cm.registerNetworkCallback(request, getConnectivityLollipopManagerCallback());
        }

        /**
         * Same request as the variant above, but paired with the callback that checks internet and
         * validated capabilities.
         */
        private void marshmallowNetworkAvailableRequest(ConnectivityManager cm) {

            NetworkRequest.Builder builder = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH);

            NetworkRequest request = builder.build();
            cm.registerNetworkCallback(request, getConnectivityMarshmallowManagerCallback());
        }

        /**
         * Both callback kinds end here. A state equal to the current one is ignored; otherwise it
         * is stored, logged, written as an event whose second byte differs between online and
         * offline, and recorded by StateLogWriter.
         */
        private void onOnlineStateChanged(boolean isOnline) {
            if (this.isOnline == isOnline) return;

            this.isOnline = isOnline;
            Log2.rootTree.d("Connectivity changed to %s", isOnline ? "online" : "offline");
            EventLogUploader.getInstance(context).writeEvent(
                    (byte) 4,
                    this.isOnline ? (byte) 8 : (byte) 9
            );
            StateLogWriter.getInstance(context).writeConnection();
        }

        /**
         * Unregisters the stored callback; the field is filled during construction, so release
         * must come after the constructor has run.
         */
        public void release() {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.unregisterNetworkCallback(connectivityManagerCallback);
        }

    }

    /**
     * Entry of the home book: the id is used for lookup and duplicate checks, and the model
     * appears in event logs and in the status text.
     */
    public static class HomeMonitor {
        private final String id;
        private final String model;

        public HomeMonitor(String id, String model) {
            this.id = id;
            this.model = model;
        }
    }

    /**
     * Snapshot of battery health and temperature. equals compares only health and temperature, not
     * the trend flag. The instance held in currBattTemperatureStatus is changed in place by
     * checkBatteryOverheatStatus.
     */
    public static class BatteryTemperatureStatus {
        int health;
        int temperature;
        /**
         * True when the latest temperature change went up; it keeps its value while the
         * temperature stays the same.
         */
        boolean tempIncreasing;

        public BatteryTemperatureStatus(int health, int temperature) {
            this.health = health;
            this.temperature = temperature;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) return false;
            if (!BatteryTemperatureStatus.class.isAssignableFrom(o.getClass()))
                return false;
            BatteryTemperatureStatus bts = (BatteryTemperatureStatus) o;
            if ((health != bts.health) || (temperature != bts.temperature))
                return false;
            return true;
        }
    }

    /**
     * Rate-limits notifications to batteryChargeListener. A change that arrives sooner than
     * currentPeriod after the last send is merged into one delayed send, and currentPeriod itself
     * moves between MIN_PERIOD and the configured maximum depending on how often the status
     * changes.
     */
    public class BatteryChargeController {

        /**
         * Lower bound for currentPeriod, in milliseconds.
         */
        private static final int MIN_PERIOD = 1000;
        /**
         * currStatus is the latest observed status and sentStatus the one last handed on;
         * sendToClient does nothing while the two are equal.
         */
        private BatteryChargeStatus currStatus;
        private BatteryChargeStatus sentStatus;
        /**
         * Set while a delayed send is posted, so further changes inside the window do not post
         * another one.
         */
        private boolean scheduled;
        /**
         * Stays null when the controller is built on a thread without a Looper; every change is
         * then sent at once.
         */
        private Handler handler;
        private int currentPeriod = MIN_PERIOD;
        /**
         * Wall-clock milliseconds: sentTime of the last send, currTime of the latest change and
         * lastTime of the change before it. The gap between currTime and lastTime drives the
         * period adaptation.
         */
        private long sentTime = 0L;
        private long lastTime = 0L;
        private long currTime;

        /**
         * Takes the sticky ACTION_BATTERY_CHANGED intent, which may be null, and treats it as both
         * current and already sent, so the first notification comes only with a later change.
         */
        public BatteryChargeController(Intent batteryStatus) {
            currStatus = sentStatus = getBattChargeStatus(batteryStatus);
            try {
                // new Handler() binds to the calling thread's Looper and throws when there is
                // none; the catch leaves handler null instead of failing construction.
                handler = new Handler();
            } catch (Throwable th) {
                Log2.rootTree.e(th, "Calling CamStates from a thread without a looper. BaterryChargeStatusController will not work properly.");
            }
        }

        /**
         * Handles each battery broadcast. Unchanged statuses and a FULL-to-CHARGING step are
         * dropped. Otherwise the change times are recorded, the status is sent now or scheduled,
         * and currentPeriod is adapted. Without a listener only the current status and times are
         * updated.
         */
        private void batteryChargeEvent(Intent batteryStatus) {
            BatteryChargeStatus newStatus = getBattChargeStatus(batteryStatus);
            if (newStatus.equals(currStatus))
                return;

            // ignore "charging" status following a status full
            if ((currStatus.score == BatteryState.FULL) && (newStatus.score == BatteryState.CHARGING)) {
                return;
            }

            Log2.rootTree.d("Current battery status has changed to " + newStatus.score.name() + ", " + newStatus.level + "%, currentPeriod: " + (currentPeriod / 1000) + " sec");

            long newTime = System.currentTimeMillis();
            lastTime = currTime;
            currStatus = newStatus;
            currTime = newTime;

            if (batteryChargeListener != null) {
                // Example: with currentPeriod 1000 ms and the last send 400 ms ago, the send is
                // delayed by 1000 - 400 = 600 ms; if the last send was 1500 ms ago it goes out at
                // once.
                long timeToSend = (newTime - sentTime);
                if ((timeToSend > currentPeriod) || (handler == null)) {
                    Log2.rootTree.d("Time since last battery status send is %d sec, sending now", timeToSend / 1000);
                    sendToClient();
                } else {
                    // A send is already pending and reads currStatus when it runs, so this change
                    // is merged into it.
                    if (scheduled)
                        return;

                    scheduled = true;
                    Log2.rootTree.d("Time since last battery status send to low, postponing for %d sec", ((timeToSend - currentPeriod) / 1000));
                    handler.postDelayed(() -> runScheduledSend(), currentPeriod - (newTime - sentTime));
                }

                // The configured value is the upper bound of currentPeriod. If the gap between the
                // two latest changes reaches it, the period shrinks by a factor of 1.2, otherwise
                // it grows by 1.2, clamped to the range from MIN_PERIOD to that bound. Example
                // with a bound of 60000: fast changes move 1000 to 1200, then 1440. On the first
                // change lastTime is 0, so the gap is huge and counts as slow.
                int maxPeriod = AppConfig.getInstance().CAMERA_BATTERY_NOTIFY_MIN_PERIOD();
                long newPeriod = (newTime - lastTime);
                if ((newPeriod >= maxPeriod) && (currentPeriod > MIN_PERIOD)) {
                    currentPeriod = (int) (currentPeriod / 1.2f);
                    if (currentPeriod < MIN_PERIOD)
                        currentPeriod = MIN_PERIOD;
                    Log2.rootTree.d("Decreased limit period for sending battery status to %d sec", (currentPeriod / 1000));
                } else if ((newPeriod < maxPeriod) && (currentPeriod < maxPeriod)) {
                    currentPeriod = (int) (currentPeriod * 1.2f);
                    if (currentPeriod > maxPeriod)
                        currentPeriod = maxPeriod;
                    Log2.rootTree.d("Increased limit period for sending battery status to %d sec", (currentPeriod / 1000));
                }
            }
        }

        /**
         * Maps the intent to a BatteryChargeStatus; a null intent gives UNKNOWN at 50. The
         * percentage is rounded to the nearest multiple of 5, so small swings are not changes: 62
         * gives round(12.4)*5 = 60 and 63 gives round(12.6)*5 = 65. NOT_CHARGING counts as
         * DISCHARGING, and any status besides FULL, CHARGING, DISCHARGING or NOT_CHARGING stays
         * UNKNOWN.
         */
        private BatteryChargeStatus getBattChargeStatus(Intent batteryStatus) {
            if (batteryStatus == null) {
                Log2.rootTree.e("Couldn't register battery receiver");
                return new BatteryChargeStatus(BatteryState.UNKNOWN, 50);
            }

            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int percent = Math.round(getBatteryPercent(batteryStatus) / 5f) * 5;

            BatteryState score = BatteryState.UNKNOWN;
            if (status == BatteryManager.BATTERY_STATUS_FULL) {
                score = BatteryState.FULL;
            } else if ((status == BatteryManager.BATTERY_STATUS_DISCHARGING) || (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING)) {
                score = BatteryState.DISCHARGING;
            } else if ((status == BatteryManager.BATTERY_STATUS_CHARGING)) {
                score = BatteryState.CHARGING;
            }

            return new BatteryChargeStatus(score, percent);
        }

        /**
         * Converts level over scale to a whole percentage; a missing or zero scale gives 0 instead
         * of a division by zero. Example: level 150 of scale 200 gives 75.
         */
        private int getBatteryPercent(Intent batteryStatus) {
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            return Math.round((scale != 0) ? level / (float) scale * 100 : 0);
        }

        /**
         * Runs on the handler after the delay and clears scheduled first, so later changes can
         * schedule again.
         */
        private void runScheduledSend() {
            scheduled = false;
            sendToClient();
        }

        /**
         * Acts only when the latest status differs from the last sent one: it calls the listener,
         * marks the status as sent and starts the rate-limit window again from now.
         */
        private void sendToClient() {
            if (!currStatus.equals(sentStatus)) {
                if (batteryChargeListener != null) {
                    batteryChargeListener.onStatusChanged(sentStatus.score, sentStatus.level);
                }
                sentStatus = currStatus;
                sentTime = System.currentTimeMillis();
            }
        }

        /**
         * Drops any pending delayed send; called when the battery receiver is unregistered.
         */
        public void finish() {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }


    }

    /**
     * Charge state plus rounded percentage; equality over both fields decides whether a broadcast
     * counts as a change.
     */
    public static class BatteryChargeStatus {
        BatteryState score;
        int level;

        public BatteryChargeStatus(BatteryState score, int level) {
            this.score = score;
            this.level = level;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) return false;
            if (!BatteryChargeStatus.class.isAssignableFrom(o.getClass()))
                return false;
            BatteryChargeStatus bcs = (BatteryChargeStatus) o;
            if ((score != bcs.score) || (level != bcs.level))
                return false;
            return true;
        }
    }

    /**
     * Phase names indexed by the DEVICE_SPEED_POINT_* constants below; setDeviceSpeed uses the
     * length as the row width and treats the last index as the end of a chain.
     */
    static final String[] DEVICE_SPEED_PHASES = {"start", "preview", "taken", "shrinked", "night_detect", "night_vision", "blured", "compared"};
    /**
     * Bit flags with distinct powers of two, so several can be combined in the value given to
     * setTimeToFinishValue.
     */
    public static final int FINISH_STATUS_FINISH = 0x01;
    public static final int FINISH_STATUS_NO_BYE = 0x02;
    public static final int FINISH_STATUS_RESTART = 0x08;
    public static final int FINISH_STATUS_CORRECT = 0x04;
    public static final int FINISH_STATUS_ONLY_THREAD = 0x10;
    /**
     * Negative geoAcc markers: LOCATION_UNKNOWN is used once location is allowed but no stored fix
     * applies, LOCATION_NOT_PERMITED when the permission or the settings check fails. Values of
     * zero or more come from setLocationStored.
     */
    public static final int LOCATION_UNKNOWN = -1;
    static final int LOCATION_NOT_PERMITED = -2;
    static final int DEVICE_SPEED_POINT_START = 0;
    static final int DEVICE_SPEED_POINT_PREVIEW_STARTED = 1;
    static final int DEVICE_SPEED_POINT_PICT_TAKEN = 2;
    static final int DEVICE_SPEED_POINT_SHRINKED = 3;
    static final int DEVICE_SPEED_POINT_NIGHT_DETECTED = 4;
    static final int DEVICE_SPEED_POINT_NIGHT_VISION = 5;
    static final int DEVICE_SPEED_POINT_BLURED = 6;
    static final int DEVICE_SPEED_POINT_COMPARED = 7;
    /**
     * Number of consecutive dark shots needed to enter dark scene mode; times four (20) it is the
     * distance and accuracy-change threshold in the location callback.
     */
    private static final int SMALL_HYST = 5;
    /**
     * Number of rows in deviceSpeedStack, which are reused in turn.
     */
    private static final int DEVICE_SPEED_POOL = 3;
    /**
     * volatile, so the double-checked locking in getInstance hands other threads a fully built
     * object.
     */
    private static volatile CameraStates instance;
    private static int timeToFinish = 0;
    // Configuration
    private static boolean cannotOpenCamera;
    /**
     * Static flags that can be read without an instance; the constructor resets the low-memory and
     * torch flags, and reset clears cannotOpenCamera.
     */
    private static boolean isMemoryLowTakingPicture;
    /**
     * Running average alarm file size in bytes, used to turn free bytes into a count of images. It
     * is loaded from the camera preferences with a default of 1 MiB and saved on close only when
     * positive.
     */
    private static int alarmSizeAvg;
    private static boolean isDisplayAsTorchShining;
    private ConnectivityListener connectivityListener;
    private ConnectivityMonitor connectivityReceiver;
    private LocationChangeListener locationChangeListener;
    private BatteryChargeListener batteryChargeListener;
    private BatteryChargeController batteryChargeController;
    private OrientationEventListener orientationDetector;
    private OverheatListener batteryTemperatureListener;
    private NightChangeListener nightChangeListener;
    private DayAlarmsListener dayAlarmsListener;
    private DiscSpaceListener discSpaceListener;
    private boolean mIsNight;
    private BatteryTemperatureStatus currBattTemperatureStatus;
    /**
     * Consecutive dark shots seen while dark scene mode is still off.
     */
    private int mDarkSceneCounter;
    private boolean mIsDarkScene;
    private double geoLat;
    private double geoLon;
    private int geoAcc;
    private boolean hotImageSent;
    private int dayAlarmsCounter;
    private String dayAlarmsCounterDay;
    /**
     * Cached copy of the stored block state, refreshed by updateCameraBlockState; any value above
     * zero counts as blocked.
     */
    private int cameraBlockState;
    private CameraSessionType currentCameraSession;
    /**
     * Created on first use by addOrientationChangeListener; null again after close.
     */
    private List<OrientationListener> orientationChangeListeners;
    /**
     * These two flags guard the register and unregister helpers, so reset can be called
     * repeatedly.
     */
    private boolean batteryReceiverRegistered;
    private boolean isConnectivityReceiverRegistered;
    /**
     * Home monitors currently reported as present; cleared whenever location updates start or
     * stop.
     */
    private final List<HomeMonitor> homeBook;
    /**
     * Device rotation snapped to 0, 90, 180 or 270; restored from the hardware config preferences
     * and saved there on close.
     */
    private int orient_0_360 = 0;
    private boolean isListeningLocation = false;
    /**
     * Epoch milliseconds; reported in the status map as a Date.
     */
    private long motionDetectionPausedUntil;
    /**
     * One-element final array that serves both as the flag and as the lock object, so the setters
     * on every thread lock the same object.
     */
    private final boolean[] hotImageApplicants = new boolean[] {false};
    /**
     * DEVICE_SPEED_POOL rows of per-phase timestamps, one row per alarm chain.
     */
    private final long[][] deviceSpeedStack = new long[DEVICE_SPEED_POOL][DEVICE_SPEED_PHASES.length];
    private int deviceSpeedCounter = 0;
    /**
     * Ring buffer of the last five alarm file sizes: the pointer is the next slot, items the
     * number of filled slots, sum their total.
     */
    private final int[] alarmSizePool = new int[5];
    private int alarmSizePointer;
    private int alarmSizeItems;
    private int alarmSizeSum;
    /**
     * Remaining-image estimate divided by 10 at the last low-space event, so an event is logged
     * only when the estimate moves to another tens bucket; the disc and GDrive checks both use it.
     */
    private long lowDiscLogImages = 0;
    /**
     * Both flags are saved per camera, so the low-space state survives restarts and only real
     * transitions reach the listener.
     */
    private boolean isDiscBelowLow;
    private boolean isGDriveBelowLow;
    /**
     * Times of the last low-memory report and of the last event logged for one.
     */
    private long lastLowMemoryTakePicture;
    private long lastLowMemoryTakePictureLogEvent;
    private static String availableAppUpdateName;
    private static long availableAppUpdateSince;
    private int cameraHwError;

    /**
     * Camera thread state; each change is announced with a local broadcast.
     */
    private static int cameraState = 0;
    /**
     * Receives ACTION_BATTERY_CHANGED on the application context and feeds both the charge
     * controller and the overheat check.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // dispatch to battery level change listener
            if (batteryChargeController != null) {
                batteryChargeController.batteryChargeEvent(intent);
            }

            checkBatteryOverheatStatus(intent);
        }
    };

    /**
     * Forwards a fused location result only when it is significant: always while geoAcc is
     * negative, otherwise when the new fix is at least 20 from the stored position or its accuracy
     * differs from the stored one by 20 or more. Example: stored accuracy 10 and new accuracy 35
     * differ by 25, which passes even when the distance is below 20.
     */
    private final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location location = locationResult.getLastLocation();
            if (location == null) {
                Log2.rootTree.d("Location is null");
                return;
            }
            Double lat = location.getLatitude();
            Double lon = location.getLongitude();
            Integer accuracy = Math.round(location.getAccuracy());
            Log2.rootTree.d("We have obtained location lat: %1$f, lon: %2$f, accuracy: %3$d", lat, lon, accuracy);
            boolean isSignificant = false;
            if (geoAcc < 0) isSignificant = true;
            if (!isSignificant) {
                int distance = CameraUtils.getGeoDistance(location.getLatitude(), location.getLongitude(), geoLat, geoLon);
                Log2.rootTree.d("Distance from previous location %d", distance);
                if ((distance >= SMALL_HYST * 4) || (Math.abs(location.getAccuracy() - geoAcc) >= SMALL_HYST * 4)) {
                    isSignificant = true;
                }
            }
            if (isSignificant && (locationChangeListener != null)) {
                locationChangeListener.onLocationChanged(location);
            }
        }
    };

    /**
     * Private and reached only through getInstance; a construction while an instance already
     * exists is reported and stopped by throwing. It restores the orientation, starts the
     * orientation detector, marks location as not permitted until checked, and loads the day
     * counter, low-space flags and average alarm size from the preferences named after the camera
     * id. Without a camera id those keep their defaults.
     */
    private CameraStates(Context context) {
        Log2.rootTree.d("Initializing CamStates class, thread %s", StringUtils.currentThreadId());
        if (instance != null) {
            ErrorReporter.report("Use getInstance() method to get the single instance of this class.");
            throw null;
        }
        // The orientation listener and the preferences use the application context, which lives as
        // long as the process.
        final Context appContext = context.getApplicationContext();
        orient_0_360 = appContext.getSharedPreferences("cz.renrotix.securitycamera.config_hw", Context.MODE_PRIVATE).getInt("orient_0_360", 0);
        orientationDetector = new OrientationEventListener(appContext) {
            @Override
            public void onOrientationChanged(int deg) {
                orientationChanged(appContext, deg);
            }
        };
        orientationDetector.enable();
        Log2.rootTree.d("OrientationDetector enabled");
        batteryReceiverRegistered = false;
        isConnectivityReceiverRegistered = false;
        geoAcc = LOCATION_NOT_PERMITED;
        homeBook = new ArrayList<>();
        isListeningLocation = false;
        motionDetectionPausedUntil = 0;
        AppSettings appSettings = AppSettings.getInstance(appContext);
        String cameraId = appSettings.getCameraId();
        if (cameraId != null) {
            // camera health use cases
            SharedPreferences prefs = appContext.getSharedPreferences(cameraId, Context.MODE_PRIVATE);
            loadDayAlarmsCounter(context, prefs);
            this.isDiscBelowLow = prefs.getBoolean("isDiscBelowLow", false);
            this.isGDriveBelowLow = prefs.getBoolean("isGDriveBelowLow", false);
            alarmSizeAvg = prefs.getInt("alarmSizeAvg", 1024 * 1024);
        }
        isMemoryLowTakingPicture = false;
        lastLowMemoryTakePicture = 0;
        lastLowMemoryTakePictureLogEvent = 0;
        isDisplayAsTorchShining = false;
        // Caches the stored block state, so isCameraBlocked answers correctly before any explicit
        // refresh.
        updateCameraBlockState(context);
        cameraHwError = 0;
    }

    public static boolean isDisplayAsTorchShining() {
        return isDisplayAsTorchShining;
    }

    public static boolean isIsMemoryLowTakingPicture() {
        return isMemoryLowTakingPicture;
    }

    /**
     * Stored statically; getStatusUniString includes the name only once it has been known for
     * seven days.
     */
    public static void setAppUpdateAvailable(String versionName, long timestamp) {
        availableAppUpdateName = versionName;
        availableAppUpdateSince = timestamp;
    }

    /**
     * Getter for App version name of the available update
     * @return the version name of the available update or null if there is none available
     */
    public static String getAppUpdateAvailableName() {
        return availableAppUpdateName;
    }

    /**
     * Getter for availability date
     * @return  time stamp of the finding of available update, 0 if none available
     */
    public static long getAppUpdateAvailableSince() {
        return availableAppUpdateSince;
    }

    /**
     * Stores the flag and broadcasts it locally in the letDisplayShine extra, so the display side
     * can react.
     */
    public static void setDisplayAsTorchShining(Context context, boolean isDisplayAsTorchShining) {
        CameraStates.isDisplayAsTorchShining = isDisplayAsTorchShining;

        // notify the display to lighten the screen
        Intent intent = new Intent("cz.renrotix.securitycamera.broadcastLetDisplayShine");
        intent.putExtra("letDisplayShine", isDisplayAsTorchShining);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static boolean getCannotOpenHWCamera() {
        return cannotOpenCamera;
    }

    /**
     * Saves the block state in the camera-id preference file. The instance's cached
     * cameraBlockState is not touched; updateCameraBlockState refreshes it.
     */
    public static void storeCameraBlockState(Context context, int cameraBlockState) {
        // get unique id to preference file
        Context appContext = context.getApplicationContext();
        AppSettings appSettings = AppSettings.getInstance(appContext);
        String cameraID = appSettings.getCameraId();
        if (cameraID == null) return;  // no camera id so far, nothing to store the block state for
        appContext.getSharedPreferences(cameraID, Context.MODE_PRIVATE).edit()
                .putInt("cameraBlockState", cameraBlockState)
                .apply();
        Log2.rootTree.d("+++ stored block state %d", cameraBlockState);
    }

    /**
     * Reads the stored block state; 0 when there is no camera id or nothing is stored.
     */
    public static int getCameraBlockState(Context context) {
        Context appContext = context.getApplicationContext();
        AppSettings appSettings = AppSettings.getInstance(appContext);
        String cameraID = appSettings.getCameraId();
        if (cameraID == null) return 0;  // no camera id so far, no block state stored
        int res = appContext.getSharedPreferences(cameraID, Context.MODE_PRIVATE).getInt("cameraBlockState", 0);
        Log2.rootTree.d("+++ get block state = %d", res);
        return res;
    }

    /**
     * The broadcast carries no extras; receivers read the new value through getCameraThreadState.
     */
    public static void setCameraThreadState(Context context, int state) {
        cameraState = state;
        Intent intent = new Intent("cz.renrotix.securitycamera.broadcastCameraServiceNewStatus");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static int getCameraThreadState() {
        return cameraState;
    }

    public static void setTimeToFinishValue(int state) {
        Log2.rootTree.d("Setting finish status: %d", state);
        timeToFinish = state;
    }

    public static int getTimeToFinishValue() {
        return timeToFinish;
    }

    /**
     * Builds a semicolon-separated status string: block state, hardware error, missing-permission
     * code, 1 or 0 for the low-limit flag, then the available update name once it has been known
     * for seven or more days, else nothing. Example: block 0, hardware error 3, permission code c,
     * limit reached and no update give "0;3;c;1;".
     */
    public static String getStatusUniString(Context context, int block_state, int hwError, boolean lowLimitError) {
        String msg = block_state + ";" + hwError + ";" + PermissionUtils.getAllMissingCameraPermissionsCode(context)
            + ";" + (lowLimitError ? "1;" : "0;") +
                ((availableAppUpdateName!=null) && (CameraUtils.getDifferenceInDays(availableAppUpdateSince, System.currentTimeMillis())>=7) ? availableAppUpdateName : "");
        return msg;
    }

    /**
     * Records whether listening really started; a failed start leaves isListeningLocation false,
     * so the next startLocationUpdates sends the request again.
     */
    private void onStartLocationUpdatesComplete(Task task) {
        isListeningLocation = task.isSuccessful();
        if (task.isSuccessful()) {
            Log2.rootTree.d("Started listening to location updates successfully, thread %d", StringUtils.currentThreadId());
        } else {
            Log2.rootTree.e("Error starting to listen to location updates: %s", CameraUtils.getErrorMessage(task));
        }
    }

    private static void onStopLocationUpdatesComplete(Task task) {
        if (task.isSuccessful()) {
            Log2.rootTree.d("Stopped listening to location updates");
        } else {
            Log2.rootTree.e("Error stopping to listen to location updates: %s", CameraUtils.getErrorMessage(task));
        }
    }

    /**
     * Maps the settings check onto geoAcc: success lifts NOT_PERMITED to UNKNOWN but keeps a real
     * accuracy, failure forces NOT_PERMITED. The listener's second argument is true only when the
     * value changed and a negative marker is involved: NOT_PERMITED to UNKNOWN or 15 to
     * NOT_PERMITED give true, 15 staying 15 gives false.
     */
    private void onCheckLocationPermissionComplete(PermissionResultListener permissionListener, Task task) {
        String msg = task.isSuccessful() ? "All is OK" : "Location settings is not permitted";
        Log2.rootTree.d("Check location setting result: %s", msg);
        int previousGeoAcc = geoAcc;
        if (task.isSuccessful()) {
            if (geoAcc == LOCATION_NOT_PERMITED) {
                geoAcc = LOCATION_UNKNOWN;
            }
        } else {
            geoAcc = LOCATION_NOT_PERMITED;
        }
        if (permissionListener != null) {
            permissionListener.onPermissionResult(task.isSuccessful(), (previousGeoAcc != geoAcc) && ((previousGeoAcc < 0) || (geoAcc < 0)));
        }

    }

    /**
     * Double-checked locking: the outer check skips the lock once the object exists, and the inner
     * check stops two threads from both constructing. After close clears instance, the next call
     * builds a new one.
     */
    public static CameraStates getInstance(Context context) {
        if (instance == null) {
            synchronized (CameraStates.class) {
                if (instance == null) {
                    instance = new CameraStates(context);
                }
            }
        }
        return instance;
    }

    public CameraSessionType getCurrentCameraSession() {
        return currentCameraSession;
    }

    public void setCurrentCameraSession(CameraSessionType currentCameraSession) {
        this.currentCameraSession = currentCameraSession;
    }

    // The connectivity listener is not kept.
    public void setConnectivityListener(ConnectivityListener connectivityListener) {
    }

    /**
     * Sets battery charge status listener.
     * <p>
     * Listener will be called each time battery level changes, or plugged status changes.
     *
     * @param batteryChargeListener BatteryChargeListener instance
     */
    public void setBatteryChargeListener(BatteryChargeListener batteryChargeListener) {
        this.batteryChargeListener = batteryChargeListener;
    }

    /**
     * Sets battery overheating listener
     * <p>
     * Listener will be called each time battery condition makes a change, or overheat status changes.
     *
     * @param batteryTemperatureListener BatteryComdition listener
     */
    public void setBatteryOverheatListener(OverheatListener batteryTemperatureListener) {
        this.batteryTemperatureListener = batteryTemperatureListener;
    }

    /**
     * Set listener which reacts on change of night mode.
     *
     * @param nightChangeListener - NightChangeListener
     */

    public void setNightChangeListener(NightChangeListener nightChangeListener) {
        this.nightChangeListener = nightChangeListener;
    }

    /**
     * Sets the reference point and accuracy used by the significance test in the location
     * callback; a negative accuracy makes the next fix significant.
     */
    public void setLocationStored(double geoLat, double geoLon, int geoAcc) {
        this.geoLat = geoLat;
        this.geoLon = geoLon;
        this.geoAcc = geoAcc;
    }

    /**
     * Sets listener for DayAlarms counter.
     */
    public void setDayAlarmsListener(DayAlarmsListener dayAlarmsListener) {
        this.dayAlarmsListener = dayAlarmsListener;
    }

    public void setDiscSpaceListener(DiscSpaceListener discSpaceListener) {
        this.discSpaceListener = discSpaceListener;
    }

    /**
     * Acts only on a change. An event is logged when the flag becomes true, and the camera state
     * is broadcast in both directions.
     */
    public void setCannotOpenHWCamera(Context context, boolean isOk) {
        Log2.rootTree.d("Cannot open camera flag set to %s", isOk);
        if (cannotOpenCamera == isOk) return;
        cannotOpenCamera = isOk;
        if (cannotOpenCamera) { // true = camera open error
            EventLogUploader.getInstance(context).writeEvent(
                    (byte) 0, (byte) 1
            );
        }
        Intent intent = new Intent("cz.renrotix.securitycamera.broadcastCameraState");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public boolean isDarkScene() {
        return mIsDarkScene;
    }

    public boolean isNight() {
        return mIsNight;
    }

    /**
     * The listener hears only real changes, not repeated calls with the same value.
     */
    public void setNight(boolean mIsNight) {
        Log2.rootTree.d("+++ setNight from %1$s -> %2$s", this.mIsNight, mIsNight);
        if (mIsNight != this.mIsNight) {
            this.mIsNight = mIsNight;
            if (nightChangeListener != null) nightChangeListener.onNightChange(mIsNight);
        }
    }

    /**
     * batteryChargeController is created when reset registers the battery receiver, so this and
     * getBatteryScore need reset to have run.
     */
    public int getBatteryLevel() {
        return batteryChargeController.currStatus.level;
    }

    public BatteryState getBatteryScore() {
        return batteryChargeController.currStatus.score;
    }

    /**
     * currBattTemperatureStatus is also created by the battery receiver registration in reset.
     */
    public int getBattHealth() {
        return currBattTemperatureStatus.health;
    }

    public int getBattTemperature() {
        return currBattTemperatureStatus.temperature;
    }

    public int get360Orientation() {
        return orient_0_360;
    }

    /**
     * Forces the mode directly and restarts the dark-shot count; an event is logged only when the
     * mode actually flips.
     */
    public void setDarkSceneMode(Context context, boolean isDark) {
        mDarkSceneCounter = 0; // reset counter to avoid next image will switch to something
        if (isDark != mIsDarkScene) {
            mIsDarkScene = isDark;
            EventLogUploader.getInstance(context).writeEvent(
                    (byte) 4,
                    mIsDarkScene ? (byte) 10 : (byte) 11
            );
            Log2.rootTree.d("Dark scene mode set to %s", isDark);
        }
    }

    /**
     * Hysteresis: five consecutive dark shots enter dark mode, one shot that is not dark leaves
     * it. Example: dark, dark, light, dark resets the count at the light shot, leaving it at 1.
     * Dark shots while already in dark mode change nothing.
     */
    public void setDarkSceneShot(Context context, boolean isDarkShoot) {
        if (isDarkShoot && !mIsDarkScene) {
            mDarkSceneCounter++;
            Log2.rootTree.d("Increasing dark scene counter to %s", mDarkSceneCounter);
            // Testing equality is enough, because the counter stops growing once mIsDarkScene is
            // true.
            if (mDarkSceneCounter == SMALL_HYST) {
                mIsDarkScene = true;
                EventLogUploader.getInstance(context).writeEvent(
                        (byte) 4,
                        (byte) 10
                );
                Log2.rootTree.d("Entering dark scene mode");
            }
        } else if (!isDarkShoot) {
            mDarkSceneCounter = 0;
            if (mIsDarkScene) {
                mIsDarkScene = false;
                EventLogUploader.getInstance(context).writeEvent(
                        (byte) 4,
                        (byte) 11
                );
                Log2.rootTree.d("Leaving dark scene mode");
            }
        }

    }

    public boolean isHotImageSent() {
        return hotImageSent;
    }

    public void setHotImageSent(boolean sent) {
        this.hotImageSent = sent;
    }

    public void setCameraHWError(int val) {
        Log2.rootTree.d("+++ set camera hw error to %d", val);
        cameraHwError = val;

    }

    /**
     * Returns the error code which occurred during last initialization of camera
     * @return code of error
     */
    public int getCameraHwError() {
        return cameraHwError;
    }

    /**
     * Falls back to BATTERY_HEALTH_UNKNOWN when the extra is missing.
     */
    private int getBatteryHealth(Intent batteryStatus) {
        return batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
    }

    /**
     * The extra is given in tenths of a degree Celsius; dividing by 10 and rounding gives whole
     * degrees, so 287 becomes 29.
     */
    private int getBatteryTemperature(Intent batteryStatus) {
        float res = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;
        return Math.round(res);
    }

    /**
     * Sets location change listener and starts listening for location change.
     *
     * @param locationListener LocationChangeListener
     */
    public void startLocationUpdates(Context context, LocationChangeListener locationListener) {
        if (!isListeningLocation) {
            Log2.rootTree.d("Starting listening to location updates using Google API, thread %d", StringUtils.currentThreadId());
            homeBook.clear();
            locationChangeListener = locationListener;
            FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
            try {
                fusedLocationClient.requestLocationUpdates(
                        CameraUtils.getCameraLocationRequest(),
                        mLocationCallback, null)
                        .addOnCompleteListener(task -> onStartLocationUpdatesComplete(task));
            } catch (SecurityException e) {
                Log2.rootTree.e(e,"Missing permission. This should never happen");
            }
        } else {
            Log2.rootTree.d("Skipping request to listen for location updates, already listening.");
        }
    }

    /**
     * Drops a real accuracy back to UNKNOWN but keeps NOT_PERMITED, tells the listener the
     * location was removed and clears the home book before asking the fused client to stop.
     */
    public void stopLocationUpdates(Context context) {
        Log2.rootTree.d("Stopping to listen to location updates");
        if (geoAcc >= 0) geoAcc = LOCATION_UNKNOWN;
        isListeningLocation = false;
        if (locationChangeListener != null) locationChangeListener.onLocationRemoved();
        locationChangeListener = null;
        homeBook.clear();
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        fusedLocationClient.removeLocationUpdates(mLocationCallback)
                .addOnCompleteListener(task -> onStopLocationUpdatesComplete(task));
    }

    /**
     * Checks if location permission and location settings is OK.
     */
    public void checkLocationPermissionAndServices(Context context, PermissionResultListener permissionListener) {
        Log2.rootTree.d("Checking location settings...");
        if (!PermissionUtils.checkLocationPositionPermission(context)) {
            Log2.rootTree.d("Check location setting result: Missing ACCESS_FINE_LOCATION permission");
            boolean changed = geoAcc != LOCATION_NOT_PERMITED;
            geoAcc = LOCATION_NOT_PERMITED;
            if (permissionListener != null) {
                permissionListener.onPermissionResult(false, changed);
            }
            return;
        }
        List<LocationRequest> locationRequests = new ArrayList<>();
        LocationRequest request = CameraUtils.getCameraLocationRequest();
        // A null request adds nothing, so the settings check then runs with an empty request list.
        if (request != null) {
            locationRequests.add(request);
        }

        SettingsClient settingsClient = LocationServices.getSettingsClient(context);
        settingsClient.checkLocationSettings(new LocationSettingsRequest.Builder().addAllLocationRequests(locationRequests).build())
                .addOnCompleteListener(task -> onCheckLocationPermissionComplete(permissionListener, task));
    }

    public Map<String, Object> getFullStatusMap(Context context) {
        return getFullStatusMap(context, null);
    }

    /**
     * Collects the status fields under dotted keys for a Firestore update; the heartbeat uses a
     * server timestamp, so Firestore fills in its own time. The battery getters need reset to have
     * run. The IP entry is added only when camera settings are given, and the external-address
     * variant does a blocking network read, which Android rejects on the main thread.
     */
    public Map<String, Object> getFullStatusMap(Context context, CameraSettingsManager camSet) {
        AppSettings appSettings = AppSettings.getInstance(context);
        FileStorage alarmStorage = FileStorage.getInstance(context);
        HashMap<String, Object> statusMap = new HashMap<>();
        statusMap.put("status.online", true);
        statusMap.put("status.heartBeat", FieldValue.serverTimestamp());
        statusMap.put("status.appVer",
                appSettings.getAppVersionName("?"));
        statusMap.put("status.appCode",
                appSettings.getAppVersionCode());
        statusMap.put("status.androidVer", Build.VERSION.RELEASE);
        statusMap.put("status.freeBytes",
                alarmStorage.getCurrentDirFreeBytes());
        statusMap.put("status.freeInternal",
                alarmStorage.getInternalDiscFreeBytes());
        statusMap.put("status.battScore",
                getBatteryScore().name());
        statusMap.put("status.battLevel",
                getBatteryLevel());
        statusMap.put("status.battTemp",
                getBattTemperature());
        statusMap.put("status.health",
                cannotOpenCamera ? "cant_open_cam" : "ok");
        statusMap.put("status.atHome",
                getHomeBookList());
        statusMap.put("status.geoAcc",
                geoAcc);
        statusMap.put("status.aSdk",
                android.os.Build.VERSION.SDK_INT);
        statusMap.put("status.td",
                DeviceInfo.getTimeDeltaSecs());
        statusMap.put("status.ls",
                getLowDiscInfo());
        statusMap.put("status.mdp",
                new Date(motionDetectionPausedUntil));
        statusMap.put("status.on",
                true);
        if (camSet!=null) {
            String[] addresses = camSet.isIpCamExternalIP() ? new String[]{getExternalIPAddress()} : getIpAddresses();
            statusMap.put("status.ip",
                    formatIpAddresses(addresses));
        }
        statusMap.put("status.op", appSettings.getCameraOperationMode());
        statusMap.put("status.uni",
                getStatusUniString(context, cameraBlockState, cameraHwError, isDayAlarmsCounterOff()));
        return statusMap;
    }

    /**
     * Reads the first line of the checkip response as the public address; an I/O error gives an
     * empty string.
     */
    private String getExternalIPAddress() {
        try {
            URL url = new URL("https://checkip.amazonaws.com");
            String ip = new BufferedReader(new InputStreamReader(url.openStream())).readLine();
            Log2.rootTree.d("We have external IP address: %s", ip);
            return ip;
        } catch (IOException ex) {
            Log2.rootTree.e("Error getting external IP: %s", ex.getMessage());
            return "";
        }
    }

    /**
     * Returns a two-element array, IPv4 first and IPv6 second, each being the first address of
     * that family on the chosen interface that is neither loopback nor link-local. Missing entries
     * stay empty, and an exception is logged and leaves what was already found.
     */
    public String[] getIpAddresses() {
        String[] res = {"", ""};
        try {
            NetworkInterface intface = getBestInterface();
            if (intface!=null) {
                Enumeration<InetAddress> enumIpAddr = intface.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress.isLoopbackAddress() || inetAddress.isLinkLocalAddress()) continue;
                    if ((inetAddress instanceof Inet4Address) && (res[0].isEmpty())) {
                        res[0] = inetAddress.getHostAddress();
                        Log2.rootTree.d("IPv4 (%1$s): %2$s",intface.getName(), res[0]);
                    } else if ((inetAddress instanceof Inet6Address) && (res[1].isEmpty())) {
                        res[1] = inetAddress.getHostAddress();
                        Log2.rootTree.d("IPv6 (%1$s): %2$s",intface.getName(), res[1]);
                    }
                    if (!res[0].isEmpty() && !res[1].isEmpty()) return res;
                }
            }
        } catch (Exception ex) {
            Log2.rootTree.e(ex,"Error getting IP address: %s", ex.getMessage());
        }
        return res;
    }

    /**
     * Returns the first interface whose name starts with wlan, otherwise the first interface
     * listed, or null when there is none or the listing fails.
     */
    private NetworkInterface getBestInterface() {
        // prefer device wlan
        NetworkInterface result = null;
        try {
            Enumeration<NetworkInterface> enumIpAddr = NetworkInterface.getNetworkInterfaces();
            while (enumIpAddr.hasMoreElements()) {
                NetworkInterface current = enumIpAddr.nextElement();
                if (result==null) result = current;
                if (current.getName().startsWith("wlan")) return current;
            }
        } catch (Exception ex) {
            Log2.rootTree.e(ex,"Error getting network interface: %s", ex.getMessage());
        }
        return result;
    }

    /**
     * Gives the IPv4 text alone when the IPv6 entry is empty, otherwise both joined by a
     * semicolon.
     */
    private String formatIpAddresses(String []ips) {
        String res = ips[0];
        if ((ips.length>1) && (!ips[1].isEmpty())) res = StringUtils.startBuilder(res, ";").append(ips[1]).toString();
        return res;
    }

    /**
     * Compares a new snapshot with currBattTemperatureStatus, which registerBatteryReceiver
     * creates before registering the receiver. A health change notifies only when the old or the
     * new health is OVERHEAT, while every temperature change notifies and updates the trend flag.
     * Example: 30 to 31 degrees sets tempIncreasing and calls onTemperatureChanged.
     */
    private void checkBatteryOverheatStatus(Intent batteryStatus) {
        BatteryTemperatureStatus newBattStatus = getBattTemperatureStatus(batteryStatus);

        // check if we have overheat or health status change
        if (newBattStatus.health != currBattTemperatureStatus.health) {
            Log2.rootTree.d("Current battery health has changed to %s", newBattStatus.health);
            // resolve if we need to inform user about the change - inform if the one or the other is bad
            boolean doNotify = ((currBattTemperatureStatus.health == BatteryManager.BATTERY_HEALTH_OVERHEAT) || (newBattStatus.health == BatteryManager.BATTERY_HEALTH_OVERHEAT));
            // store the new status
            currBattTemperatureStatus.health = newBattStatus.health;
            // notify the listener if the health mismatch status has been found
            if ((batteryTemperatureListener != null) && doNotify) {
                batteryTemperatureListener.onOverheatHealthChanged();
            }

        }

        // check if the temperature changed
        if (newBattStatus.temperature != currBattTemperatureStatus.temperature) {
            currBattTemperatureStatus.tempIncreasing = (newBattStatus.temperature > currBattTemperatureStatus.temperature);
            currBattTemperatureStatus.temperature = newBattStatus.temperature;
            // notify the listener on every temperature change
            if (batteryTemperatureListener != null) {
                batteryTemperatureListener.onTemperatureChanged();
            }
        }
    }

    /**
     * A null intent gives Integer.MIN_VALUE for both fields, which no real reading equals, so the
     * first real broadcast counts as a change.
     */
    private BatteryTemperatureStatus getBattTemperatureStatus(Intent batteryStatus) {
        int health;
        int temperature;

        if (batteryStatus != null) {
            int batteryHealth = getBatteryHealth(batteryStatus);
            int batteryTemperature = getBatteryTemperature(batteryStatus);
            return new BatteryTemperatureStatus(batteryHealth, batteryTemperature);
        } else {
            Log2.rootTree.e("Couldn't get battery temperature status, batteryStatus is null");
            health = Integer.MIN_VALUE;
            temperature = Integer.MIN_VALUE;
        }
        return new BatteryTemperatureStatus(health, temperature);
    }

    public boolean isBattTempIncreasing() {
        return currBattTemperatureStatus.tempIncreasing;
    }

    /**
     * Prepares the instance for a camera session: clears the dark-scene state and the error flags,
     * registers the battery and connectivity receivers if needed, sets hotImageSent and empties
     * the orientation listener list.
     */
    public void reset(Context context) {
        mDarkSceneCounter = 0;
        mIsDarkScene = false;
        registerBatteryReceiver(context);
        registerConnectivityReceiver(context);
        cannotOpenCamera = false;
        cameraHwError = 0;
        hotImageSent = true;
        if (orientationChangeListeners != null) orientationChangeListeners.clear();
    }

    /**
     * Building the monitor registers its system callback, so the flag prevents a second
     * registration.
     */
    private void registerConnectivityReceiver(Context context) {
        if (isConnectivityReceiverRegistered) return;
        connectivityReceiver = new ConnectivityMonitor(context);
        isConnectivityReceiverRegistered = true;
        Log2.rootTree.d("Connectivity receiver started");
    }

    /**
     * Releases the monitor's callback but keeps the monitor object.
     */
    private void unregisterConnectivityReceiver() {
        if (connectivityReceiver != null) connectivityReceiver.release();
        isConnectivityReceiverRegistered = false;
        Log2.rootTree.d("Connectivity receiver released");
    }

    /**
     * Unregisters from the application context, where registerBatteryReceiver registered it, and
     * cancels any pending charge send.
     */
    private void unregisterBatteryReceiver(Context context) {
        if (batteryReceiverRegistered) {
            context.getApplicationContext().unregisterReceiver(batteryReceiver);
            batteryReceiverRegistered = false;
            batteryChargeController.finish();
            Log2.rootTree.d("Battery receiver unregistred");
        }
    }

    /**
     * registerReceiver with a null receiver returns the current sticky battery intent without
     * registering anything. That intent seeds the charge controller and the temperature snapshot
     * before the real receiver is registered, so the first broadcast already has state to compare
     * against.
     */
    private void registerBatteryReceiver(Context context) {
        if (!batteryReceiverRegistered) {

            // get start status event and store it as batt status event - set as current
            Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            batteryChargeController = new BatteryChargeController(batteryStatus);

            // save current status
            currBattTemperatureStatus = getBattTemperatureStatus(batteryStatus);

            // register and wait for nonsticky events
            Context appContext = context.getApplicationContext();
            appContext.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            batteryReceiverRegistered = true;
            Log2.rootTree.d("Battery receiver registred");
        }
    }

    private void logOrientationChange(Context context, int orientation) {
        Log2.rootTree.d("Orientation 0-360 changed to %d", orientation);
        EventLogUploader.getInstance(context).writeEvent(
                (byte) 4,
                (byte) 7,
                new String[]{Integer.toString(orientation)}
        );
    }

    /**
     * Snaps raw sensor degrees to 0, 90, 180 or 270 with hysteresis: leaving the current position
     * needs a reading further past the 45-degree midpoints than entering it did, so readings near
     * a boundary do not flip back and forth. Example: from 0 a reading of 55 gives 90, but from 90
     * the reading must drop below 40 to return to 0. Every switch notifies the listeners and logs
     * an event.
     */
    private void orientationChanged(Context context, int orientation) {
        // ORIENTATION_UNKNOWN comes while the device lies close to flat; it is ignored, so the
        // last orientation stays.
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;
        if (orient_0_360 == 0) {
            if ((orientation > 50) && (orientation < 310)) {
                if (orientation < 135) {
                    orient_0_360 = 90;
                } else if (orientation < 225) {
                    orient_0_360 = 180;
                } else {
                    orient_0_360 = 270;
                }
                callOrientationChangeListeners();
                logOrientationChange(context, orient_0_360);
            }
        } else if (orient_0_360 == 90) {
            if (orientation > 140) {
                if (orientation < 225) {
                    orient_0_360 = 180;
                } else if (orientation < 315) {
                    orient_0_360 = 270;
                } else {
                    orient_0_360 = 0;
                }
                callOrientationChangeListeners();
                logOrientationChange(context, orient_0_360);
            } else if (orientation < 40) {
                orient_0_360 = 0;
                callOrientationChangeListeners();
                logOrientationChange(context, orient_0_360);
            }
        } else if (orient_0_360 == 180) {
            if (orientation > 230) {
                if (orientation < 315) {
                    orient_0_360 = 270;
                } else {
                    orient_0_360 = 0;
                }
                callOrientationChangeListeners();
                logOrientationChange(context, orient_0_360);
            } else if (orientation < 130) {
                if (orientation > 45) {
                    orient_0_360 = 90;
                } else {
                    orient_0_360 = 0;
                }
                callOrientationChangeListeners();
                logOrientationChange(context, orient_0_360);
            }
        } else {
            if (orientation > 320) {
                orient_0_360 = 0;
                callOrientationChangeListeners();
                logOrientationChange(context, orient_0_360);
            } else if (orientation < 220) {
                if (orientation > 135) {
                    orient_0_360 = 180;
                } else if (orientation > 45) {
                    orient_0_360 = 90;
                } else {
                    orient_0_360 = 0;
                }
                callOrientationChangeListeners();
                logOrientationChange(context, orient_0_360);
            }
        }
    }

    public boolean isHotImageApplicants() {
        return hotImageApplicants[0];
    }

    public void setHotImageApplicants() {
        synchronized (hotImageApplicants) {
            hotImageApplicants[0] = true;
        }
    }

    public void clearHotImageApplicants() {
        synchronized (hotImageApplicants) {
            hotImageApplicants[0] = false;
        }
    }

    /**
     * Creates the list on first use and skips duplicates, so each listener is called once per
     * change.
     */
    public void addOrientationChangeListener(OrientationListener listener) {
        if (orientationChangeListeners == null) {
            orientationChangeListeners = new ArrayList<>();
        }
        if (!orientationChangeListeners.contains(listener)) {
            orientationChangeListeners.add(listener);
        }
    }

    public void removeOrientationChangeListener(OrientationListener listener) {
        if (orientationChangeListeners != null) {
            orientationChangeListeners.remove(listener);
        }
    }

    /**
     * Listeners receive the snapped value, not the raw sensor reading.
     */
    private void callOrientationChangeListeners() {
        if (orientationChangeListeners != null) {
            for (OrientationListener listener : orientationChangeListeners) {
                listener.onOrientationChange(orient_0_360);
            }
        }
    }

    /**
     * Tears everything down: orientation detector, orientation listeners, location updates,
     * connectivity and battery receivers. It then saves the average alarm size, the day counter
     * with its day and the orientation, and finally clears instance so getInstance builds a new
     * object.
     */
    public void close(Context context) {
        Log2.rootTree.d("Closing CamStates");
        if (orientationDetector != null) {
            orientationDetector.disable();
            orientationDetector = null;
        }
        if (orientationChangeListeners != null) {
            orientationChangeListeners.clear();
            orientationChangeListeners = null;
        }
        Log2.rootTree.d("OrientationDetector disabled");
        // Clearing the listener first means the stop below does not call onLocationRemoved.
        this.locationChangeListener = null;
        stopLocationUpdates(context);
        unregisterConnectivityReceiver();
        unregisterBatteryReceiver(context);
        this.nightChangeListener = null;
        this.dayAlarmsListener = null;

        // get camera id unique
        AppSettings appSettings = AppSettings.getInstance(context);
        String cameraId = appSettings.getCameraId();
        if (cameraId != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences(cameraId, Context.MODE_PRIVATE).edit();
            // A non-positive average is not stored, so the saved value stays usable as a divisor
            // when loaded.
            if (alarmSizeAvg > 0) {
                editor.putInt("alarmSizeAvg", alarmSizeAvg);
            }
            // true also writes the counter's day, so the next load can tell whether the count
            // belongs to today.
            saveDayAlarmsCounter(editor, true);
            editor.apply();
        }
        context.getSharedPreferences("cz.renrotix.securitycamera.config_hw", Context.MODE_PRIVATE).edit()
                .putInt("orient_0_360", orient_0_360)
                .apply();
        instance = null;
    }

    /**
     * Returns false for an id already present; otherwise logs an event with the model and appends
     * the monitor.
     */
    public boolean addToHomeBook(Context context, String id, String model) {
        if (findHomeMonitor(id) >= 0) return false;
        EventLogUploader.getInstance(context).writeEvent(
                (byte) 4,
                (byte) 12,
                new String[]{model}
        );
        homeBook.add(new HomeMonitor(id, model));
        return true;
    }

    /**
     * Returns false for an unknown id; the event is logged with the model before the entry is
     * removed, while it can still be read.
     */
    public boolean removeFromHomeBook(Context context, String id) {
        int index = findHomeMonitor(id);
        if (index < 0) return false;
        EventLogUploader.getInstance(context).writeEvent(
                (byte) 4,
                (byte) 13,
                new String[]{homeBook.get(index).model}
        );
        homeBook.remove(index);
        return true;
    }

    public boolean isSomeoneHome() {
        return !homeBook.isEmpty();
    }

    /**
     * Linear search by id with equals; -1 when absent.
     */
    private int findHomeMonitor(String id) {
        for (int i = 0; i < homeBook.size(); i++) {
            if (homeBook.get(i).id.equals(id)) return i;
        }
        return -1;
    }

    /**
     * Models joined by a comma and a space for the status map; an empty string when nobody is
     * present.
     */
    private String getHomeBookList() {
        if (homeBook.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < homeBook.size(); i++) {
            HomeMonitor hm = homeBook.get(i);
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(hm.model);
        }
        Log2.rootTree.d("+++ home book list %s", sb.toString());
        return sb.toString();
    }

    /**
     * Updates the five-slot ring buffer: subtracts the size being overwritten, adds the new one
     * and averages over the filled slots. Example: sizes 100, 200, 300 give sums 100, 300, 600 and
     * averages 100, 150, 200; the sixth size overwrites the first. The first call replaces the
     * average loaded from preferences.
     */
    public void setAlarmFileSize(long size) {
        alarmSizeSum -= alarmSizePool[alarmSizePointer];
        alarmSizeSum += (alarmSizePool[alarmSizePointer] = (int) size); // increase by new, decrease by old
        alarmSizeItems++;
        if (alarmSizeItems > alarmSizePool.length) alarmSizeItems = alarmSizePool.length;
        alarmSizeAvg = alarmSizeSum / alarmSizeItems;
        alarmSizePointer++;
        if (alarmSizePointer >= alarmSizePool.length) alarmSizePointer = 0;
    }

    public void announceMidnight(Context context) {
        resetDayAlarmsCounter(context);
    }

    public boolean isCameraBlocked() {
        return cameraBlockState > 0;
    }

    /**
     * True from the configured motion-off count onward; the same value is the low-limit flag in
     * the status string.
     */
    public boolean isDayAlarmsCounterOff() {
        return dayAlarmsCounter >= AppConfig.getInstance().CAMERA_DAY_ALARMS_MOTION_OFF();
    }

    public boolean isDayAlarmsCounterSlow() {
        return dayAlarmsCounter > AppConfig.getInstance().CAMERA_DAY_ALARMS_TRESHOLD_SLOW();
    }

    /**
     * Increase DayAlarmsCounter by 1.
     * <p>This call may switch camera into definitively OFF day alarms error mode.
     *
     * @return true if called for 1st time.
     */
    public boolean incDayAlarmsCounter(Context context) {
        Log2.rootTree.d("Day alarms counter: %d", ++dayAlarmsCounter);
        if (dayAlarmsCounter % 100 == 0) {
            saveDayAlarmsCounter(context, false);
        }

        if (dayAlarmsCounter == AppConfig.getInstance().CAMERA_DAY_ALARMS_MOTION_OFF()) {
            if (dayAlarmsListener != null) dayAlarmsListener.onDayAlarmsLimitReached();
        }
        return (dayAlarmsCounter == 1);
    }

    /**
     * Restores today's count. When the stored day differs from today, the count restarts at 0 and
     * is saved with the new day; a missing day key defaults to today, so a stored count without a
     * day is kept.
     */
    private void loadDayAlarmsCounter(Context context, SharedPreferences prefs) {

        String timeStampDayPart = CameraUtils.getTimeStampDayPart();
        dayAlarmsCounterDay = prefs.getString("alarmsCounterDay", timeStampDayPart);
        dayAlarmsCounter = prefs.getInt("alarmsCounter", 0);
        if (!dayAlarmsCounterDay.equals(timeStampDayPart)) {
            dayAlarmsCounterDay = timeStampDayPart;
            dayAlarmsCounter = 0;
            saveDayAlarmsCounter(context, true);
        }
    }

    /**
     * Checks the limit before zeroing, so the listener learns when a day that had reached the
     * limit ends.
     */
    private void resetDayAlarmsCounter(Context context) {
        boolean cameraBlockedOff = isDayAlarmsCounterOff();
        dayAlarmsCounterDay = CameraUtils.getTimeStampDayPart();
        dayAlarmsCounter = 0;
        saveDayAlarmsCounter(context, true);
        // notify the listener if the limit had been reached before the reset
        if (cameraBlockedOff) {
            if (dayAlarmsListener != null) dayAlarmsListener.onDayAlarmsLimitReset();
        }
    }

    /**
     * Opens the camera-id preferences and writes through the editor overload; without a camera id
     * nothing is saved.
     */
    private void saveDayAlarmsCounter(Context context, boolean commit) {

        // get camera id unique
        AppSettings appSettings = AppSettings.getInstance(context);
        String cameraId = appSettings.getCameraId();
        if (cameraId==null) return;

        SharedPreferences.Editor editor = context.getSharedPreferences(cameraId, Context.MODE_PRIVATE).edit();
        saveDayAlarmsCounter(editor, commit);
        editor.apply();
    }

    /**
     * The count is always written; the day only when asked.
     */
    private void saveDayAlarmsCounter(SharedPreferences.Editor prefsEditor, boolean incData) {
        if (incData) {
            prefsEditor.putString("alarmsCounterDay", dayAlarmsCounterDay);
        }
        prefsEditor.putInt("alarmsCounter", dayAlarmsCounter);
    }

    /**
     * Estimates how many more alarm images fit. It logs an event each time the estimate enters a
     * new tens bucket below the info threshold, flips and saves isDiscBelowLow with a listener
     * call only when crossing that threshold, and asks for space on every call below the clear
     * threshold. Nothing happens without a positive average.
     */
    public void checkDiscAlarmsRemaining(Context context, long freeBytes) {
        if (alarmSizeAvg > 0) {
            // Integer division: 10.5 MiB free at a 1 MiB average gives 10.
            long remains = Math.round(freeBytes / alarmSizeAvg);
            Log2.rootTree.d("DISC: Avg img size %1$s, free space %2$s, remains %3$d images", CameraUtils.getBytesFormated(alarmSizeAvg), CameraUtils.getBytesFormated(freeBytes), remains);
            if (remains < AppConfig.getInstance().MIN_IMAGES_INFO_LOW_SPACE()) {
                // Example: 47 and 43 remaining both fall in bucket 4 and log once, reported as 40;
                // 39 falls in bucket 3 and logs again.
                long check = (remains / 10);
                if (check != lowDiscLogImages) {
                    lowDiscLogImages = check;
                    EventLogUploader.getInstance(context).writeEvent(
                            (byte) 4,
                            (byte) 4,
                            new String[]{Integer.toString(((int) remains / 10) * 10)}
                    );
                }
            }
            if ((remains < AppConfig.getInstance().MIN_IMAGES_INFO_LOW_SPACE()) && (!isDiscBelowLow)) {
                Log2.rootTree.d("Disc space got under the limit of %d images", AppConfig.getInstance().MIN_IMAGES_INFO_LOW_SPACE());
                isDiscBelowLow = true;
                storePreferenceCameraBooleanValue(context, "isDiscBelowLow", true);
                if (discSpaceListener != null) {
                    discSpaceListener.onLowDisc(true);
                }
            } else if ((remains >= AppConfig.getInstance().MIN_IMAGES_INFO_LOW_SPACE()) && (isDiscBelowLow)) {
                Log2.rootTree.d("Disc space got above the limit of %d images", AppConfig.getInstance().MIN_IMAGES_INFO_LOW_SPACE());
                isDiscBelowLow = false;
                storePreferenceCameraBooleanValue(context, "isDiscBelowLow", false);
                if (discSpaceListener != null) {
                    discSpaceListener.onLowDisc(false);
                }
            }
            if (remains < AppConfig.getInstance().MIN_IMAGES_REMAIN_CLEAR()) {
                Log2.rootTree.d(StringUtils.concat("Low Disc! Remaining ", " images can be stored, begging for a space", remains));
                if (discSpaceListener != null) discSpaceListener.onMakeDiscSpace();
            }
        }
    }

    /**
     * Checks amount of free space at gdrive.
     * @return true if full remaining space on gdrive is low
     */
    public boolean checkGDriveImagesRemaining(Context context, long freeBytes) {
        if (alarmSizeAvg > 0) {
            long remains = Math.round(freeBytes / alarmSizeAvg);
            Log2.rootTree.d("GDRIVE: Avg img size %1$s, free space %2$s, remains %3$d images", CameraUtils.getBytesFormated(alarmSizeAvg), CameraUtils.getBytesFormated(freeBytes), remains);
            if (remains < AppConfig.getInstance().MIN_IMAGES_INFO_LOW_SPACE()) {
                long check = (remains / 10);
                if (check != lowDiscLogImages) {
                    lowDiscLogImages = check;
                    EventLogUploader.getInstance(context).writeEvent(
                            (byte) 4,
                            (byte) 21,
                            new String[]{Integer.toString(((int) remains / 10) * 10)}
                    );
                }
            }
            if ((remains < AppConfig.getInstance().MIN_IMAGES_INFO_LOW_SPACE()) && (!isGDriveBelowLow)) {
                Log2.rootTree.d("GDrive space got under the limit of %d images", AppConfig.getInstance().MIN_IMAGES_INFO_LOW_SPACE());
                isGDriveBelowLow = true;
                storePreferenceCameraBooleanValue(context, "isGDriveBelowLow", true);
                if (discSpaceListener != null) {
                    discSpaceListener.onLowGDrive(true);
                }
            } else if ((remains >= AppConfig.getInstance().MIN_IMAGES_INFO_LOW_SPACE()) && (isGDriveBelowLow)) {
                Log2.rootTree.d("GDrive space got above the limit of %d images", AppConfig.getInstance().MIN_IMAGES_INFO_LOW_SPACE());
                isGDriveBelowLow = false;
                storePreferenceCameraBooleanValue(context, "isGDriveBelowLow", false);
                if (discSpaceListener != null) {
                    discSpaceListener.onLowGDrive(false);
                }
            }
            if (remains < AppConfig.getInstance().MIN_IMAGES_REMAIN_CLEAR()) {
                Log2.rootTree.d(StringUtils.concat("Low GDrive! Remaining ", " images can be stored, begging for a space (if allowed by user)", remains));
                if (discSpaceListener != null) discSpaceListener.onMakeGDriveSpace();
                return true;
            }
        }
        return false;
    }

    /**
     * Three digits for disc low, GDrive low and low memory while taking a picture; "101" means
     * disc and memory are low.
     */
    private String getLowDiscInfo() {
        return ((isDiscBelowLow ? "1" : "0") + (isGDriveBelowLow ? "1" : "0") + (isMemoryLowTakingPicture ? "1" : "0"));
    }

    private void storePreferenceCameraBooleanValue(Context context, String prefKey, boolean value) {

        String cameraID = AppSettings.getInstance(context).getCameraId();
        if (cameraID==null) return;

        context.getSharedPreferences(cameraID, Context.MODE_PRIVATE).edit()
                .putBoolean(prefKey, value)
                .apply();
    }

    /**
     * Sets the time until which motion detection is paused.
     *
     * @param pausedUntil time when pause ends
     */
    public void setMotionDetectionPaused(long pausedUntil) {
        motionDetectionPausedUntil = pausedUntil;
    }

    /**
     * Sets memory of device low state
     *
     * @param isLow consider as low if true
     */
    public void setMemoryLowTakingPicture(Context context, boolean isLow) {
        if (isLow) lastLowMemoryTakePicture = System.currentTimeMillis();
        if (isLow && ((lastLowMemoryTakePictureLogEvent + 5 * 60 * 1000) < System.currentTimeMillis())) {
            lastLowMemoryTakePictureLogEvent = System.currentTimeMillis();
            EventLogUploader.getInstance(context).writeEvent(
                    (byte) 0,
                    (byte) 2
            );
        }
        if ((isLow == isMemoryLowTakingPicture) || (!isLow && (lastLowMemoryTakePicture + 30 * 1000 >= System.currentTimeMillis())))
            return;
        isMemoryLowTakingPicture = isLow;
        // sending info about link to broadcast
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("cz.renrotix.securitycamera.broadcastLowMemoryTakePicture"));
    }

    /**
     * Increase device speed counter by one an stamps system time.
     * <p>Causes an event, whichs reports device speed for alarm chain.</p>
     *
     * @param speedIndex point in alarm chain from value DEVICE_SPEED_POINT_*
     */
    public void setDeviceSpeed(int speedIndex) {
        if (speedIndex < DEVICE_SPEED_PHASES.length) {
            if (deviceSpeedCounter >= DEVICE_SPEED_POOL) deviceSpeedCounter = 0;
            deviceSpeedStack[deviceSpeedCounter][speedIndex] = System.currentTimeMillis();
            if (speedIndex == (DEVICE_SPEED_PHASES.length - 1)) {
                StringBuilder sb = new StringBuilder("Current device speed [");
                for (int i = 1; i < DEVICE_SPEED_PHASES.length; i++) {
                    if (i > 1) sb.append(", ");
                    sb.append(DEVICE_SPEED_PHASES[i]).append(": ").append(deviceSpeedStack[deviceSpeedCounter][i] - deviceSpeedStack[deviceSpeedCounter][i - 1]);
                }
                sb.append("]");
                Log2.rootTree.d(sb.toString());
                deviceSpeedCounter++;
            }
        }
    }

    /**
     * Returns false without a camera id; otherwise refreshes from that camera's preferences.
     */
    public boolean updateCameraBlockState(Context context) {
        String cameraId = AppSettings.getInstance(context).getCameraId();
        if (cameraId == null) return false;
        return updateCameraBlockState(context.getSharedPreferences(cameraId, Context.MODE_PRIVATE));
    }

    /**
     * Returns true only when the stored value differs from the cached one, so callers can react to
     * changes.
     */
    public boolean updateCameraBlockState(SharedPreferences prefs) {
        int state = prefs.getInt("cameraBlockState", 0);
        if (cameraBlockState != state) {
            cameraBlockState = state;
            return true;
        }
        return false;
    }
}
