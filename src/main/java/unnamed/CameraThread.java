/*
 * Runs the camera service on its own looper thread. Construction only stores the context and
 * shared singletons; once the looper is ready, init builds the settings, state, storage, Firestore
 * sender and session controller. It then registers battery, disc, night and day-alarm listeners,
 * which only post MSG_* codes to thisHandler. MessageHandler dispatches those codes back to the
 * methods here, so almost all camera work happens on this one thread. Periodic jobs (heartbeat,
 * midnight, 3:00 cleanup, config refresh, scheduler) re-post themselves. Every shutdown path
 * (stopSelf, disposeSelf, userLoggedOut) ends in cleanAll, which drops pending messages and quits
 * the looper, followed by setThreadFinished.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.GoogleUtils;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.SetOptions;
import com.firebase.ui.auth.AuthUI;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.NetWheel;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HandlerThread whose looper owns the camera objects. Other threads and asynchronous callbacks
 * hand work over by posting a code to thisHandler rather than calling the components directly.
 */
@SuppressWarnings("MagicConstant")
public class CameraThread extends HandlerThread {
    /**
     * Bundle keys for MSG_QUEUE_RTSP_SESSION and MSG_QUEUE_HLS_SESSION. MessageHandler reads the
     * session parameters and client type under these same keys.
     */
    static final String MEDIA_SESSION_PARAMS = "params";
    static final String MEDIA_SESSION_CLIENT_TYPE = "clientType";

    //*** message types:
    static final int MSG_QUIT = 0;
    /**
     * MSG_ORDER carries a JSONObject in Message.obj and is dispatched apart from all other codes.
     * Every other code is an internal timer or event with no payload except the battery-status
     * Bundle and the RTC finish reason in arg1.
     */
    static final int MSG_ORDER = 3;

    /**
     * Internal codes. Before handling any of them, MessageHandler removes all pending copies of
     * the same code, so several posts made before it runs collapse into one run. Periodic codes
     * re-post themselves from their handler branch.
     */
    static final int MSG_INITIAL_CAMERA_SEQUENCE = 1;
    static final int MSG_SEND_HOT_IMAGE = 5;
    static final int MSG_CHECK_FB_TOKEN = 9;
    static final int MSG_MAKE_DISC_SPACE = 8;
    static final int MSG_REFRESH_FIREBASE_CONFIG = 12;
    static final int MSG_DISPOSE_CAMERA = 13;
    static final int MSG_TORCH_MDSHOT_DONE = 35;
    static final int MSG_TORCH_ON_PERIOD = 14;
    static final int MSG_LOCATION_SERVICES_PERMITED = 17;
    static final int MSG_MAKE_GDRIVE_SPACE = 18;
    static final int MSG_LOW_SPACE_STATUS = 19;
    static final int MSG_CLEANUP_ALARM_DIRS = 20;
    static final int MSG_SCHEDULER_MOTION_ON = 16;
    static final int MSG_SCHEDULER_MOTION_OFF = 25;
    static final int MSG_RECONNECT_NETWORK = 22;
    static final int MSG_HEARTBEAT = 23;
    static final int MSG_UNPAUSE_MOTION_DETECTION = 24;
    static final int MSG_QUEUE_RTSP_SESSION = 27;
    static final int MSG_FINISH_RTSP_SESSION = 28;
    static final int MSG_QUEUE_HLS_SESSION = 29;
    static final int MSG_HLS_SESSION_FINISHED = 30;
    static final int MSG_LOAD_CAMERA_LIST = 31;
    static final int MSG_RTC_SESSION_FINISHED = 36;
    static final int MSG_UPDATE_CAMERA_BLOCK_STATE = 39;
    static final int MSG_RETRY_OPEN_CAMERA = 40;
    static final int MSG_ADJUST_MIDNIGHT = 43;
    static final int MSG_IS_MIDNIGHT = 42;

    /**
     * Event codes posted by the listeners registered in init or by camera sessions, as opposed to
     * timers this class schedules for itself.
     */
    static final int MSG_ON_MOTION_DETECTED = 33;
    static final int MSG_TAKE_LIGHT_DETECTION_SHOT = 34;
    static final int MSG_SEND_CONNECTION_STATE = 38;
    static final int MSG_ON_DAY_ALARMS_LIMIT_REACHED = 44;
    static final int MSG_ON_DAY_ALARMS_LIMIT_RESET = 45;
    static final int MSG_SEND_BATTERYSTATUS = 11;
    static final int MSG_SEND_BATTERYOVERHEAT = 15;
    static final int MSG_ON_NIGHT_CHANGED = 32;


    /**
     * Retry delay in milliseconds for MSG_LOAD_CAMERA_LIST. It starts at 10000 in init, and each
     * failed load in MessageHandler raises it by a fifth, capped at 600000.
     */
    int loadCameraListPeriod;
    final Context appContext;
    /**
     * Assigned in onLooperPrepared and null before that. The listener callbacks that can fire
     * early test it for null, while isHandlerAlive dereferences it directly.
     */
    Handler thisHandler;
    /**
     * Keeps onTemperatureChanged from posting a new overheat report on every reading above the
     * threshold. handleBatteryOverheatWritten sets it back to whether the battery is still
     * overheated.
     */
    private boolean batteryOverheatAnnonced;
    DeviceInfo states;
    /**
     * Registered only below Android Q. The same instance is kept so cleanAll can pass it to
     * removeConnectivityListener.
     */
    private ConnectivityListener connectivityListener;
    final AppSettings gNotifier;

    FirestoreCameraSender firestoreCameraData;
    CamRtcCall camRtcDataCall;

    /**
     * The four components are created in init in dependency order: camConfig, then camStates, then
     * cameraStorage, then cameraManager. cleanAll sets camConfig, camStates and cameraStorage to
     * null, which is why many later handlers test them for null.
     */
    CameraSessionController cameraManager;
    CameraSettingsManager camConfig;
    CameraStates camStates;
    CameraStorage cameraStorage;
    private final FirebaseFirestore firestore;

    /**
     * Runs on the creating thread and only stores the context and singletons. Everything that
     * touches the camera is built later on this thread's own looper in init. Uncaught exceptions
     * on this thread go to handleUncaughtException.
     */
    public CameraThread(Context context) {
        super("cz.renrotix.securitycamera.camera.ServiceThread");
        Log2.rootTree.d("Thread created");
        setUncaughtExceptionHandler(this::handleUncaughtException);
        appContext = context;

        gNotifier = AppSettings.getInstance(context);
        firestore = FirebaseFirestore.getInstance();
    }

    /**
     * Initializes thread and its message queue.
     */
    @Override
    public void onLooperPrepared() {
        // The stored thread state goes to 1 here, to 2 after init completes, and to 0 in
        // setThreadFinished unless the finish was a restart.
        CameraStates.setCameraThreadState(appContext, 1);
        // callback is a field initializer, so it is already assigned when the looper calls this
        // method.
        thisHandler = new Handler(getLooper(), callback);
        // init is posted as a Runnable. A Handler runs posted Runnables without calling its
        // Callback, so the logout and time-to-finish checks in MessageHandler do not apply to
        // init. It runs as the first item on the new looper.
        thisHandler.post(this::runInit);
    }

    /**
     * Handler source.
     */
    private final Handler.Callback callback = new MessageHandler(this);

    /**
     * Runs init on the looper and then records that initialization completed.
     */
    private void runInit() {
        init();
        CameraStates.setCameraThreadState(appContext, 2);
    }

    /**
     * Initializes every instance inside current thread. Called just once on start.
     */
    private void init() {
        Log2.rootTree.d("Initializing");
        // The peer connection library is set up before anything that creates RTC calls.
        CameraUtils.initializePeerconnectionLibrary(appContext);

        saveVersionAndUpgrade(appContext);
        Log2.rootTree.d("+++ com.google.api.client.googleapis.GoogleUtils.VERSION: %s", GoogleUtils.VERSION);

        CommLogFile.getInstance(appContext).write("LOG", "Initializing");
        // The byte pair is an event code whose meaning is defined by EventLogUploader.
        EventLogUploader.getInstance(appContext).writeEvent((byte) 1, (byte) 1);
        SharedPreferences priv = appContext.getSharedPreferences(gNotifier.getCameraId(), Context.MODE_PRIVATE);
        // Reads the previous run's finish flags before overwriting them. The stored defaults
        // (finished correctly, greetings on) apply when the preferences have never been written.
        boolean finishedCorrectly = priv.getBoolean("cameraFinishedCorretly", true);
        boolean sendGreetings = !priv.getBoolean("cameraNoGreetings", false);
        // Stores "not finished correctly, no greetings" right away. If the process dies without
        // reaching stopSelf, the next start reads finishedCorrectly=false and sendGreetings=false;
        // a normal stopSelf overwrites both with the real values.
        setFinishStatus(priv, false, true);
        // When no FB token is stored, a fetch is started and MSG_CHECK_FB_TOKEN repeats the check
        // after the Firestore failure interval until a token is stored.
        if (!FbTokenHelper.isFbTokenStored(appContext)) {
            Log2.rootTree.d("FbToken not stored, getting again");
            FbTokenHelper.getFbToken(appContext);
            thisHandler.sendEmptyMessageDelayed(MSG_CHECK_FB_TOKEN, AppConfig.getInstance().CAMERA_FIRESTORE_FAILURE_INTERVAL());
        } else {
            Log2.rootTree.d("FbToken stored check is ok");
        }

        // Needs thisHandler, which is already set, because it schedules the next 3:00 run. It can
        // block this thread for up to 10 seconds.
        cleanUpAlarmDirs(); //at start and then at 3am

        camStates = CameraStates.getInstance(appContext);
        // The shared CameraStates instance is reset before camConfig is read into it, so flags
        // from a previous thread run don't carry over.
        camStates.reset(appContext);
        camConfig = new CameraSettingsManager(appContext, false);
        // The hardware-camera-unavailable flag mirrors whether the camera vectors loaded;
        // MSG_LOAD_CAMERA_LIST updates it on every retry.
        camStates.setCannotOpenHWCamera(appContext, !camConfig.isCameraVectorsLoaded());

        // load camera list
        loadCameraListPeriod = 10000;//10 seconds

        // The first retry of the camera list comes after 10 seconds; later delays grow in
        // MessageHandler.
        if (!camConfig.isCameraVectorsLoaded()) {
            thisHandler.sendEmptyMessageDelayed(MSG_LOAD_CAMERA_LIST, loadCameraListPeriod);
        }


        firestoreCameraData = new FirestoreCameraSender(appContext, camConfig, camStates);
        // The sender calls checkExistence through this listener, so the server can reveal that
        // this camera was removed.
        firestoreCameraData.setListener(this::checkExistence);
        // Bit mask handed to FirestoreCameraSender. Adding 8 when greetings are allowed turns 7
        // into 15; otherwise 7 is sent.
        int mask = 7;
        if (sendGreetings) mask = mask | 8;
        firestoreCameraData.send(mask);

        // cameraStorage needs firestoreCameraData, and cameraManager needs both, so the order of
        // these three constructions matters.
        cameraStorage = new CameraStorage(appContext, camStates, firestoreCameraData, camConfig.getCameraUserName());

        cameraManager = new CameraSessionController(appContext, thisHandler, camConfig, cameraStorage, camStates, firestoreCameraData);


        // The smarthome document is merged with an on/online record only when the previous run
        // finished correctly; stopSelf writes the matching on=false record.
        if (finishedCorrectly && camConfig.isSmartHomeActiveAndEnabled()) {
            Map<String, Object> fsData = new HashMap<>();
            fsData.put("userId", gNotifier.getUserId());
            fsData.put("on", true);
            fsData.put("turnedOn", camConfig.isMotionTurnedOn());
            fsData.put("online", true);
            fsData.put("appCode", gNotifier.getAppVersionCode());
            firestore.collection("smarthome").document(gNotifier.getCameraId()).set(fsData, SetOptions.merge());
        }

        camStates.setBatteryChargeListener(this::handleBatteryChanged);

        states = DeviceInfo.getInstance();
        // Connectivity callbacks and the wifi reconnect loop are used only below Android Q;
        // reconnectNetwork returns early on Q and above.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            connectivityListener = this::scheduleNetworkReconnect;
            states.addConnectivityListener(appContext, connectivityListener);
        }

        batteryOverheatAnnonced = false;
        // This listener may be called from outside this thread, so it only posts
        // MSG_SEND_BATTERYOVERHEAT after checking isHandlerAlive. The actual Firestore write
        // happens in notifyBatteryOverheat on this thread.
        camStates.setBatteryOverheatListener(new OverheatListener() {

            @Override
            public void onTemperatureChanged() {
                // camConfig is null after cleanAll, so late temperature callbacks are ignored.
                if (camConfig == null) return;
                int temp = camConfig.getOverheatTemp();
                // A configured threshold of -100 or lower disables temperature-based overheat
                // detection.
                if (temp <= -100)
                    return;
                int batTemp = camStates.getBattTemperature();
                // With a threshold of 45 and a reading of 46, one message is posted and the flag
                // blocks further posts until handleBatteryOverheatWritten clears it.
                if (batTemp >= temp && !batteryOverheatAnnonced) {
                    Log2.rootTree.d("Battery temperature changed to " + batTemp + ", which is over threshold of " + temp);
                    if (isHandlerAlive()) {
                        // Removing a pending copy first keeps at most one overheat report queued.
                        thisHandler.removeMessages(MSG_SEND_BATTERYOVERHEAT);
                        Message msg = thisHandler.obtainMessage(MSG_SEND_BATTERYOVERHEAT);
                        thisHandler.sendMessage(msg);
                    }
                    batteryOverheatAnnonced = true;
                }
            }

            @Override
            public void onOverheatHealthChanged() {
                // A change in the reported battery health always posts a report, without the
                // threshold or the announced flag.
                if (!isHandlerAlive()) return;
                thisHandler.removeMessages(MSG_SEND_BATTERYOVERHEAT);
                Message msg = thisHandler.obtainMessage(MSG_SEND_BATTERYOVERHEAT);
                thisHandler.sendMessage(msg);
            }
        });

        // Both low-space callbacks post the same status message, so a drop in either local or
        // GDrive space only republishes status.
        camStates.setDiscSpaceListener(new DiscSpaceListener() {
            @Override
            public void onLowDisc(boolean notOnlyInternal) {
                thisHandler.sendEmptyMessage(MSG_LOW_SPACE_STATUS);
            }

            @Override
            public void onMakeDiscSpace() {
                thisHandler.sendEmptyMessage(MSG_MAKE_DISC_SPACE);
            }

            @Override
            public void onLowGDrive(boolean gDriveMoreThanLow) {
                thisHandler.sendEmptyMessage(MSG_LOW_SPACE_STATUS);
            }

            @Override
            public void onMakeGDriveSpace() {
                // GDrive cleanup is requested only when alarms are stored on GDrive and deletion
                // is allowed; MessageHandler checks the don't-delete flag again before acting.
                if (camConfig != null && camConfig.getAlarmStorage().isGDrive() && !camConfig.getAlarmStorage().isGDriveDontDelete())
                    thisHandler.sendEmptyMessage(MSG_MAKE_GDRIVE_SPACE);
            }
        });
        camStates.setNightChangeListener(this::handleNightChanged);

        camStates.setDayAlarmsListener(new DayAlarmsListener() {
            @Override
            public void onDayAlarmsLimitReached() {
                // The day-alarm listener can fire before thisHandler is assigned, hence the null
                // checks.
                if (thisHandler != null)
                    thisHandler.sendEmptyMessage(MSG_ON_DAY_ALARMS_LIMIT_REACHED);
            }

            @Override
            public void onDayAlarmsLimitReset() {
                if (thisHandler != null)
                    thisHandler.sendEmptyMessage(MSG_ON_DAY_ALARMS_LIMIT_RESET);
            }
        });

        // Both streaming servers are set up here and set up again when a new config changes the
        // related keys.
        cameraManager.setupHlsServer();
        cameraManager.setupRtspServer();
        // Starts the periodic remote-config refresh; each run re-posts itself with the same
        // period.
        thisHandler.sendEmptyMessageDelayed(MSG_REFRESH_FIREBASE_CONFIG, AppConfig.getInstance().CAMERA_REFRESH_FB_CONFIG_PERIOD());

        //set scheduler events
        setSchedulerEvents();

        // If permission is granted, the status is republished; if precise location is granted and
        // home detection is enabled, location updates start (see locationPermissionResult).
        camStates.checkLocationPermissionAndServices(appContext, locationPermissionResult);

        // MSG_ADJUST_MIDNIGHT recomputes the pending midnight message every hour, so clock or
        // time-zone changes correct the delay within an hour.
        thisHandler.sendEmptyMessageDelayed(MSG_ADJUST_MIDNIGHT, 1000*60*60);
        long lT = CameraUtils.getNextMidnightTimeInMillis();
        Log2.rootTree.d("Adjusted next midnight after %1$s, at %2$s", CameraUtils.getRemainingTimeFromNowUntil(lT), CameraUtils.formatTimestampToFullString(lT));
        // The delay is the next local midnight minus now; for example, at 23:30 it is 1800000 ms.
        thisHandler.sendEmptyMessageDelayed(MSG_IS_MIDNIGHT, lT - System.currentTimeMillis());

        // The heartbeat starts immediately and then repeats every 20 seconds. The initial camera
        // sequence is queued only after all listeners and servers above are ready, and the
        // connection-state log starts after 10 seconds.
        thisHandler.sendEmptyMessage(MSG_HEARTBEAT);
        thisHandler.sendEmptyMessage(MSG_INITIAL_CAMERA_SEQUENCE);
        thisHandler.sendEmptyMessageDelayed(MSG_SEND_CONNECTION_STATE, 10*1000);

    }

    /**
     * Stores current app version and upgrades stored data saved by older versions.
     */
    private void saveVersionAndUpgrade(Context context) {
        // Compares the running version code with the one saved in default preferences, 0 when
        // never saved, and runs data upgrades only when moving to a newer code.
        int currentVersion = gNotifier.getAppVersionCode();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        int savedVersion = preferences.getInt("lastAppVersion", 0);
        Log2.rootTree.d("Current ver.: " + currentVersion + ", saved ver.: " + savedVersion);
        // A downgrade only stores the new code; no upgrade step runs because currentVersion <
        // savedVersion.
        if (currentVersion != savedVersion) {
            preferences.edit().putInt("lastAppVersion", currentVersion).apply();
            if (currentVersion >= savedVersion) {
                // Only the last three digits of the saved code are compared. For example, 2139
                // gives 139, which runs upgradeConfigFiles, and 2174 runs neither step. A fresh
                // install saves 0, giving 0, so both steps are considered.
                int savedBuild = savedVersion % 1000;
                if (savedBuild <= 139) {
                    CameraSettingsManager.upgradeConfigFiles(context, savedVersion);
                }
                // The second step also requires the storedGDrive flag in the hardware config
                // preferences.
                if (savedBuild < 174 && context.getSharedPreferences("cz.renrotix.securitycamera.config_hw", Context.MODE_PRIVATE)
                        .getBoolean("storedGDrive", false)) {
                    GDriveSender.setUpdateCameraFolder174();
                }
            }
        }
    }

    /**
     * Cleans the alarm directories synchronously, waiting for the task up to 10 seconds on this
     * thread, and then schedules the next run. A timeout or failure is only logged and the next
     * run is still scheduled.
     */
    void cleanUpAlarmDirs() {
        Task<Void> task = FileStorage.getInstance(appContext).cleanUpAlarmDirs();
        try {
            Tasks.await(task, 10, TimeUnit.SECONDS);
        } catch (Throwable e) {
            Log2.rootTree.e(e, "Error waiting for cleanUpAlarmDirs task");
        }
        // Sets today's 03:00 and then adds one day, so the next run is always tomorrow at 03:00.
        // Called at 01:00, the delay is about 26 hours; the 03:00 run itself schedules the next
        // one 24 hours later.
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 3);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, 1);
        Log2.rootTree.d("Next alarm dirs clean up after %s", CameraUtils.getRemainingTimeFromNowUntil(calendar.getTimeInMillis()));
        long delay = calendar.getTimeInMillis() - System.currentTimeMillis();
        thisHandler.sendEmptyMessageDelayed(MSG_CLEANUP_ALARM_DIRS, delay);
    }

    /**
     * Checks, if this handler is still working, used by methods used as callbacks after request
     *
     * @return true, if handler is still working.
     */
     boolean isHandlerAlive() {
        // Reports whether this handler's looper thread is still alive, which is false once
        // cleanAll has quit the looper and the thread has ended. It assumes thisHandler is already
        // assigned. Callbacks from other threads call it before posting.
        Thread thr = thisHandler.getLooper().getThread();
        if (!thr.isAlive()) {
            Log2.rootTree.d("Service thread is dead, no more messages");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Motion detection should run only when it is turned on and inside the schedule, nobody is
     * reported home while home detection is active, and the day-alarms counter has not switched
     * detection off. Every start-detection path in MessageHandler checks this first.
     */
    boolean isTurnedOnScheduledNotHomeNoAlarmsLimit() {
        return camConfig.isTurnedOnAndScheduled() && !(camConfig.isHomeDetection() && camStates.isSomeoneHome()) && !camStates.isDayAlarmsCounterOff();
    }

    /**
     * Callback of the location permission check. Permission granted republishes status, and
     * precise permission with home detection enabled starts location updates through
     * locationChangeListener.
     */
    final PermissionResultListener locationPermissionResult = new PermissionResultListener() {
        @Override
        public void onPermissionResult(boolean isPreciseLocationGranted, boolean granted) {
            if (granted && isHandlerAlive())
                firestoreCameraData.send(2);
            if (isPreciseLocationGranted && camConfig != null && camConfig.isHomeDetection()) {
                camStates.startLocationUpdates(appContext, locationChangeListener);
            }
        }
    };

    /**
     * Carries the battery state before the change to this thread in a Bundle;
     * MSG_SEND_BATTERYSTATUS reads the same two keys and passes them to notifyBatteryStatus.
     */
    private void handleBatteryChanged(DeviceInfo.BatteryState state, int level) {
        if (!isHandlerAlive()) return;
        Bundle b = new Bundle();
        b.putString("oldBattScore", state.name());
        b.putInt("oldBattLevel", level);
        Message msg = thisHandler.obtainMessage(MSG_SEND_BATTERYSTATUS);
        msg.setData(b);
        thisHandler.sendMessage(msg);
    }

    /**
     * With cancel=true a pending reconnect is dropped; otherwise one reconnect is scheduled 5
     * seconds later unless one is already pending, so repeated disconnect events don't stack up
     * attempts.
     */
    private void scheduleNetworkReconnect(boolean cancel) {
        if (!isHandlerAlive()) return;
        if (cancel) {
            thisHandler.removeMessages(MSG_RECONNECT_NETWORK);
        } else if (!thisHandler.hasMessages(MSG_RECONNECT_NETWORK)) {
            thisHandler.sendEmptyMessageDelayed(MSG_RECONNECT_NETWORK, 5000);
        }
    }

    /**
     * Only posts MSG_ON_NIGHT_CHANGED; the handler reads the night state from camStates again when
     * it runs.
     */
    private void handleNightChanged(boolean isNight) {
        Log2.rootTree.d("+++ onNightChanged: %s", camStates.isNight());
        if (thisHandler != null)
            thisHandler.sendEmptyMessage(MSG_ON_NIGHT_CHANGED);
    }

    /**
     * Setting FINISH_STATUS_RESTART first makes stopSelf skip all Firestore bye writes and the
     * finish-status preferences, and makes setThreadFinished keep the stored thread state.
     */
    private void handleUncaughtException(Thread t, Throwable e) {
        Log2.rootTree.e(e, "CameraThread uncaughtException: %s", e.getMessage());
        // FINISH_STATUS_RESTART marks an abnormal end.
        CameraStates.setTimeToFinishValue(CameraStates.FINISH_STATUS_RESTART);
        stopSelf();
    }

    /**
     * Writes location into the camera document as dotted field paths under status, with the
     * accuracy rounded to whole units.
     */
    private final LocationChangeListener locationChangeListener = new LocationChangeListener() {

        @Override
        public void onLocationChanged(Location location) {
            Log2.rootTree.d("Storing location as lat: %1$f, lon: %2$f, accuracy: %3$d", location.getLatitude(), location.getLongitude(), Math.round(location.getAccuracy()));
            HashMap<String, Object> fsData = new HashMap<>(3);
            fsData.put("status.geoLat", location.getLatitude());
            fsData.put("status.geoLon", location.getLongitude());
            fsData.put("status.geoAcc", Math.round(location.getAccuracy()));
            firestoreCameraData.send(34, fsData);

        }

        @Override
        public void onLocationRemoved() {
            Log2.rootTree.d("Storing location as UNKNOWN");
            HashMap<String, Object> fsData = new HashMap<>(3);
            // An accuracy of -1 is the marker for an unknown location; stopSelf writes the same
            // value on shutdown.
            fsData.put("status.geoAcc", -1);
            firestoreCameraData.send(34, fsData);
        }
    };

    /**
     * Stores battery overheat status and notifies monitors about it.
     */
    void notifyBatteryOverheat() {
        // Nothing is written while no camera id is stored. Pending overheat messages are dropped
        // because this call is the report; a retry or reminder is queued again from the result
        // callbacks.
        if (gNotifier.getCameraId() == null) return;
        Log2.rootTree.d("Storing battery overheat status");
        thisHandler.removeMessages(MSG_SEND_BATTERYOVERHEAT);
        firestore.collection("cameras").document(gNotifier.getCameraId()).update(camStates.getFullStatusMap(appContext))
                .addOnSuccessListener(result -> handleBatteryOverheatWritten(result))
                .addOnFailureListener(e -> handleBatteryOverheatFailure(e));
    }

    /**
     * Runs when the Firestore update succeeds. It logs the event, sends the monitor notification
     * and decides whether to keep reminding. It returns early if cleanAll has already cleared the
     * components.
     */
    private void handleBatteryOverheatWritten(Void result) {
        if (camStates == null || camConfig == null) return;
        Long batterySentTimestamp = System.currentTimeMillis();
        Log2.rootTree.d("Camera battery overheat status written %s", batterySentTimestamp);
        boolean isInOverheatedState = false;
        int battTemp = camStates.getBattTemperature();
        int configTemp = camConfig.getOverheatTemp();
        // Counts as overheated when the battery health reports overheat, or when the threshold is
        // enabled and reached. For example, with a threshold of 45 and a reading of 44, only the
        // health value decides.
        if (camStates.getBattHealth() == BatteryManager.BATTERY_HEALTH_OVERHEAT || (configTemp > -100 && battTemp >= configTemp)) {
            isInOverheatedState = true;
        }
        if (isInOverheatedState) {
            EventLogUploader.getInstance(appContext).writeEvent((byte) 4, (byte) 2, Integer.toString(camStates.getBattTemperature()));
        } else {
            EventLogUploader.getInstance(appContext).writeEvent((byte) 4, (byte) 3);
        }
        Log2.rootTree.d("Sending batteryOverheat to function jsonForMonitors");
        JSONObject json = new JSONObject();
        CameraUtils.jsonPut(json, "objType", "batteryOverheat");
        CameraUtils.jsonPut(json, "cameraId", gNotifier.getCameraId());
        CameraUtils.jsonPut(json, "battTemp", camStates.getBattTemperature());
        CameraUtils.jsonPut(json, "overheated", isInOverheatedState);
        if (isInOverheatedState) {
            // The trend flag is sent only for the overheated case.
            CameraUtils.jsonPut(json, "increasing", camStates.isBattTempIncreasing());
        }
        NetWheel.getInstance(appContext).sendToCallable("jsonForMonitorsC", json);

        // While overheated, the report repeats after CAMERA_OVERHEAT_NOTIF_INTERVAL until a write
        // finds the battery cooled.
        if (isInOverheatedState) {
            Message msg = thisHandler.obtainMessage(MSG_SEND_BATTERYOVERHEAT);
            thisHandler.sendMessageDelayed(msg, AppConfig.getInstance().CAMERA_OVERHEAT_NOTIF_INTERVAL());
        }
        // Clearing the flag after cooling lets onTemperatureChanged announce the next overheat.
        batteryOverheatAnnonced = isInOverheatedState;
    }

    /**
     * On a failed write the report is retried after the Firestore failure interval. A
     * permission-denied error also triggers the server existence check.
     */
    private void handleBatteryOverheatFailure(Exception e) {
        Log2.rootTree.e("Error writing battery overheat status: %s", e.getMessage());
        if (!isHandlerAlive()) return;
        Message msg = thisHandler.obtainMessage(MSG_SEND_BATTERYOVERHEAT);
        thisHandler.sendMessageDelayed(msg, AppConfig.getInstance().CAMERA_FIRESTORE_FAILURE_INTERVAL());
        checkExistenceByException(e);
    }

    /**
     * Stores full battery status and notifies monitors about it.
     */
    void notifyBatteryStatus(DeviceInfo.BatteryState oldBattState, int oldBattLevel) {
        if (gNotifier.getCameraId() == null) return;
        Log2.rootTree.d("Storing full battery status");
        DeviceInfo.BatteryState battState = camStates.getBatteryScore();
        int battLevel = camStates.getBatteryLevel();
        EventLogUploader.getInstance(appContext).writeEvent((byte) 4, (byte) 1, battState.name(), Integer.toString(battLevel));
        // When the user turned off battery state messages, an update whose state differs from the
        // previous one stops here, after the event log entry was already written.
        if (!camConfig.getAppSettings().sendBatteryStateChanges && oldBattState != battState) {
            Log2.rootTree.d("Skipping sending new battery status based on user settings");
            return;
        }
        firestore.collection("cameras").document(gNotifier.getCameraId()).update(camStates.getFullStatusMap(appContext))
                .addOnSuccessListener(result -> handleBatteryStatusWritten(battState, battLevel, oldBattState, oldBattLevel, result))
                .addOnFailureListener(e -> handleBatteryStatusFailure(oldBattState, oldBattLevel, e));
    }

    /**
     * Success callback; it only builds and sends the batteryStatus notification for monitors, with
     * the values captured when the write was started.
     */
    private void handleBatteryStatusWritten(DeviceInfo.BatteryState battState, int battLevel, DeviceInfo.BatteryState oldBattState, int oldBattLevel, Void result) {
        Log2.rootTree.d("Camera battery level status written %s", System.currentTimeMillis());
        Log2.rootTree.d("Sending batteryStatus to function jsonForMonitors");
        JSONObject json = new JSONObject();
        CameraUtils.jsonPut(json, "objType", "batteryStatus");
        CameraUtils.jsonPut(json, "cameraId", gNotifier.getCameraId());
        CameraUtils.jsonPut(json, "appVersionCode", gNotifier.getAppVersionCode());
        CameraUtils.jsonPut(json, "battScore", battState.name());
        CameraUtils.jsonPut(json, "battLevel", battLevel);
        CameraUtils.jsonPut(json, "oldBattScore", oldBattState);
        CameraUtils.jsonPut(json, "oldBattLevel", oldBattLevel);
        NetWheel.getInstance(appContext).sendToCallable("jsonForMonitorsC", json);
    }

    /**
     * Re-queues the same previous state after the Firestore failure interval, so the eventual
     * notification still compares against the original value. A permission-denied error also
     * checks camera existence.
     */
    private void handleBatteryStatusFailure(DeviceInfo.BatteryState oldBattState, int oldBattLevel, Exception e) {
        Log2.rootTree.e("Error writing battery status: %s", e.getMessage());
        if (!isHandlerAlive()) return;
        Bundle b = new Bundle();
        b.putString("oldBattScore", oldBattState.name());
        b.putInt("oldBattLevel", oldBattLevel);
        Message msg = thisHandler.obtainMessage(MSG_SEND_BATTERYSTATUS);
        msg.setData(b);
        thisHandler.sendMessageDelayed(msg, AppConfig.getInstance().CAMERA_FIRESTORE_FAILURE_INTERVAL());
        checkExistenceByException(e);
    }

    /**
     * Used when the server reports this camera no longer exists. It clears the stored role and
     * camera id and signs out before cleanAll. Because the id is gone, it writes no bye status,
     * then tells the UI to close and announces the thread finished.
     */
    void disposeSelf() {
        gNotifier.setIAm(0);
        gNotifier.clearCameraId(true);

        AuthUI.getInstance().signOut(appContext);
        Log2.rootTree.d("User signed out");
        cleanAll();

        LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("cz.renrotix.securitycamera.broadcastCameraCloseApp"));
        setThreadFinished();
    }

    /**
     * Asks the server whether this camera id still exists. The answer is handled in
     * handleExistenceResult and errors are only logged.
     */
    private void checkExistence() {
        String thisCameraId = gNotifier.getCameraId();
        if (thisCameraId == null) return;
        Log2.rootTree.d("Checking existence of camera %s at server", thisCameraId);
        JSONObject json = new JSONObject();
        CameraUtils.jsonPut(json, "objType", "cameraExists");
        CameraUtils.jsonPut(json, "cameraId", thisCameraId);
        NetWheel.getInstance(appContext).sendToCallable("cameraExistance", json)
                .addOnSuccessListener(result -> handleExistenceResult(result))
                .addOnFailureListener(CameraThread::handleExistenceError);
    }

    /**
     * Only a Firestore PERMISSION_DENIED error triggers the existence check; any other failure is
     * left to the caller's retry.
     */
    private void checkExistenceByException(Exception e) {
        if (e instanceof FirebaseFirestoreException) {
            FirebaseFirestoreException fe = (FirebaseFirestoreException)e;
            if (fe.getCode() == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                checkExistence();
            }
        }
    }

    /**
     * A missing "exists" key or a true value counts as alive; only an explicit false leads to
     * disposal. Disposal is posted as MSG_DISPOSE_CAMERA because task listeners run outside this
     * thread by default, and disposeSelf must run on it.
     */
    private void handleExistenceResult(JSONObject json) {
        if (!isHandlerAlive()) return;
        try {
            if (!json.has("exists") || json.getBoolean("exists")) {
                Log2.rootTree.d("No negative result from server, camera is still alive");
                return;
            }
        } catch (JSONException | NullPointerException e) {
            Log2.rootTree.e(e, "Cannot read result of cameraExists function: %s", json);
            return;
        }
        Log2.rootTree.d("Camera does not exists at server, it is time to die");
        // When FINISH_STATUS_FINISH is set, disposal is not started from here.
        if ((CameraStates.getTimeToFinishValue() & CameraStates.FINISH_STATUS_FINISH) == 0)
            thisHandler.sendEmptyMessage(MSG_DISPOSE_CAMERA);
    }

    private static void handleExistenceError(Exception e) {
        Log2.rootTree.e("Error calling function cameraExists: %s", e.getMessage());
    }

    /**
     * Attempts to reconnect wifi network and schedules the next attempt.
     */
     void reconnectNetwork() {
        // Asks the wifi manager to reconnect and keeps repeating every WIFI_RECONNECT_INTERVAL
        // seconds. The loop ends only when scheduleNetworkReconnect(true) removes the pending
        // message or the thread quits.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) return;
        WifiManager wifi = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            boolean reconnected = wifi.reconnect();
            Log2.rootTree.d("Called to reconnect wifi network, result %s", reconnected);
        }
        if (isHandlerAlive() && !thisHandler.hasMessages(MSG_RECONNECT_NETWORK))
            thisHandler.sendEmptyMessageDelayed(MSG_RECONNECT_NETWORK, AppConfig.getInstance().WIFI_RECONNECT_INTERVAL() * 1000L);
    }

    /**
     * Lets other components post MSG_* codes to this thread; it returns null until the looper is
     * prepared.
     */
    public Handler getHandler() {
        return thisHandler;
    }

    /**
     * Takes one image using HOT method, and sends data to firestore.
     */
     void takeHotImageOnce() {
        if (camConfig.isCameraVectorsLoaded())
            cameraManager.sendHotImage();
    }

    /**
     * Stores camera finish status to preferences
     * @param priv SharedPreferences for current camera
     * @param isCorrectly whether camera finished correctly
     * @param noGreetings whether camera should not send greetings
     */
    private void setFinishStatus(SharedPreferences priv, boolean isCorrectly, boolean noGreetings) {
        // Writes both finish flags together. init reads them at the next start to choose the
        // Firestore mask and the smarthome update.
        priv.edit().putBoolean("cameraFinishedCorretly", isCorrectly).putBoolean("cameraNoGreetings", noGreetings).apply();
    }

     /**
      * Replaces both pending scheduler messages with fresh ones computed from the current
      * schedule. A boundary that is not in the future is not scheduled. It is called from init,
      * after a schedule change in the config, and from MSG_SCHEDULER_MOTION_ON.
      */
     void setSchedulerEvents() {
        thisHandler.removeMessages(MSG_SCHEDULER_MOTION_OFF);
        thisHandler.removeMessages(MSG_SCHEDULER_MOTION_ON);
        if (camConfig.isSchedulerOn()) {
            // The direction argument selects the next switch-off (-1) or switch-on (1) time from
            // the schedule data.
            long schedDownMs = CameraUtils.getNextSchedulerChangeTimeMs(camConfig.getSchedulerDataArr(), -1);
            long currentTimeMs = System.currentTimeMillis();
            if (schedDownMs > currentTimeMs) {
                thisHandler.sendEmptyMessageDelayed(MSG_SCHEDULER_MOTION_OFF, schedDownMs - currentTimeMs);
                Log2.rootTree.d("Next scheduler down at %s", CameraUtils.formatTimestampToFullString(schedDownMs));
            }
            long schedUpMs = CameraUtils.getNextSchedulerChangeTimeMs(camConfig.getSchedulerDataArr(), 1);
            if (schedUpMs > currentTimeMs) {
                thisHandler.sendEmptyMessageDelayed(MSG_SCHEDULER_MOTION_ON, schedUpMs - currentTimeMs);
                Log2.rootTree.d("Next scheduler up at %s", CameraUtils.formatTimestampToFullString(schedUpMs));
            }
        }
    }

    /**
     * Tells listeners through a local broadcast that the thread has finished.
     */
    private void setThreadFinished() {
        Log2.rootTree.d("Broadcasting service thread finished");
        // After an abnormal end (FINISH_STATUS_RESTART) the stored thread state is left as it is
        // and is not reset to 0.
        if ((CameraStates.getTimeToFinishValue() & CameraStates.FINISH_STATUS_RESTART) == 0)
            CameraStates.setCameraThreadState(appContext, 0);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("cz.renrotix.securitycamera.broadcastStopCameraAppThreadFinished"));
    }

    /**
     * Stops current service, destroys all its instances and closes (destroys) Camera instance. All message
     * handling is stopped here.
     */
     void stopSelf() {
        // Writes the bye status unless there is no camera id or the restart flag is set, then
        // releases everything. It runs on this thread from MessageHandler or from the uncaught
        // exception handler.
        String cameraId = gNotifier.getCameraId();
        int timeToFinishValue = CameraStates.getTimeToFinishValue();

        // FINISH_STATUS_RESTART skips all bye writes. Otherwise FINISH_STATUS_CORRECT means a
        // correct finish and FINISH_STATUS_NO_BYE suppresses greetings on the next start.
        if (cameraId != null && (timeToFinishValue & CameraStates.FINISH_STATUS_RESTART) == 0) {

            SharedPreferences priv = appContext.getSharedPreferences(cameraId, Context.MODE_PRIVATE);
            // Each flag is tested as a bit of the finish value; for example, a value with the
            // CORRECT and NO_BYE bits set stores finished correctly and suppresses greetings next
            // time.
            boolean isCorrectly = (timeToFinishValue & CameraStates.FINISH_STATUS_CORRECT) == CameraStates.FINISH_STATUS_CORRECT;
            boolean noGreetings = (timeToFinishValue & CameraStates.FINISH_STATUS_NO_BYE) == CameraStates.FINISH_STATUS_NO_BYE;
            setFinishStatus(priv, isCorrectly, noGreetings);

            if (camStates != null) {
                camStates.updateCameraBlockState(priv);
            }

            Log2.rootTree.d("Storing bye");
            Map<String, Object> status;

            // camStates can already be null if cleanAll ran earlier, in which case only the fixed
            // status fields below are written.
            if (camStates == null) {
                status = new HashMap<>();
            } else {
                status = camStates.getFullStatusMap(appContext);
            }
            // These status fields are reset on every non-restart finish; "on" is cleared only for
            // a correct finish.
            status.put("status.isSetting", new Date(0));
            status.put("status.inRtc", null);
            status.put("status.health", "ok");
            status.put("status.geoAcc", -1);

            if (isCorrectly) {
                status.put("status.on", false);
            }
            // The update and the notification are not awaited; cleanAll follows immediately.
            firestore.collection("cameras").document(cameraId).update(status);
            if (!noGreetings) {
                Log2.rootTree.d("Sending cameraBye to function jsonForMonitors");
                JSONObject jsonData = new JSONObject();
                CameraUtils.jsonPut(jsonData, "objType", "cameraBye");
                CameraUtils.jsonPut(jsonData, "cameraId", cameraId);
                NetWheel.getInstance(appContext).sendToCallable("jsonForMonitorsC", jsonData);
            }

            String userId = gNotifier.getUserId();
            // The smarthome record is switched off only on a correct finish, matching the
            // switch-on in init.
            if (userId != null && isCorrectly && camConfig != null && camConfig.isSmartHomeActiveAndEnabled()) {
                Map<String, Object> fsData = new HashMap<>();
                fsData.put("userId", userId);
                fsData.put("on", false);
                fsData.put("turnedOn", camConfig.isMotionTurnedOn());
                fsData.put("online", true);
                fsData.put("appCode", gNotifier.getAppVersionCode());
                firestore.collection("smarthome").document(cameraId).set(fsData, SetOptions.merge());
            }
        }

        // cleanAll quits the looper, so no messages are handled after this point.
        cleanAll();
        setThreadFinished();
    }


    /**
     * If user logged out, it terminates all services and stops camera
     */
    void userLoggedOut() {
        // Triggered when no user id is stored. It resets the role but keeps the camera id, writes
        // no bye status, closes the UI and finishes the thread.
        Log2.rootTree.d("User suddenly logged out, nothing to do, finishing camera");
        gNotifier.setIAm(0);
        cleanAll();
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("cz.renrotix.securitycamera.broadcastCameraCloseApp"));
        setThreadFinished();
    }

    /**
     * Releases camera instances, clears pending messages and quits the thread.
     */
    private void cleanAll() {
        // Removes every pending message and Runnable first, so no timer runs against released
        // components. It then releases the camera objects and quits the looper; the currently
        // running message still completes.
        Log2.rootTree.d("Cleaning thread...");
        thisHandler.removeCallbacksAndMessages(null);

        SirenPlayer.release();
        if (cameraManager != null)
            cameraManager.release();
        if (cameraStorage != null) {
            cameraStorage.finish();
            cameraStorage = null;
        }
        if (camConfig != null)
            camConfig = null;

        if (camStates != null) {
            camStates.close(appContext);
            camStates = null;
        }
        if (states != null)
            states.removeConnectivityListener(connectivityListener);
        EventLogUploader.getInstance(appContext).writeEvent((byte) 1, (byte) 2);
        quit();
        Log2.rootTree.d("Cleaning done, thread quit");
    }

}
