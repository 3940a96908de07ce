/*
 * Runs the camera as a foreground service that owns one CameraThread, keeps it alive and relays
 * work to it. Callers use the static start and stop methods, which start or bind the service or
 * send local broadcasts. CameraServiceReceiver turns those broadcasts into calls on the service
 * instance and into messages for the thread's Handler. A shared finish value in CameraStates
 * carries stop and restart requests between the service, the receiver and the thread, and the
 * thread reports back through heartbeat and thread-finished broadcasts. Timers on a main-looper
 * Handler arm a heartbeat timeout, a post-stop handbrake and restart fallbacks, and each new
 * thread start clears them first.
 */
package cz.renrotix.securitycamera.camera;

import unnamed.StringResources;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;
import unnamed.PermissionUtils;

import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.SCException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.Log2;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.CameraStates;
import unnamed.CameraThread;
import unnamed.DrawableIds;
import com.google.firebase.firestore.FieldValue;

public class CameraService extends Service {

    /**
     * The single worker thread. It is replaced on restart and set to null when it reports
     * finishing or when the service is destroyed.
     */
    private CameraThread cameraThread;
    private Notification mNotification;
    /**
     * Main-looper handler used for every timer here. Several paths clear all of its callbacks at
     * once, so a timer posted before a thread start or stop request is dropped.
     */
    private Handler safeHandler;
    private static final int NOTIFICATION_ID = 1;
    private boolean isLocalReceiverRegistered = false;
    /**
     * Orders that arrive while no thread can take them, kept in arrival order and flushed on the
     * next heartbeat. The list is created on first use.
     */
    private ArrayList<JSONObject> orderCache;

    /**
     * The static flags are shared between the static entry points and the live instance in the
     * same process. This one is set just before binding, so onCreate leaves going foreground and
     * starting the thread to the bind callback.
     */
    private static boolean bindingService;
    /**
     * True means the camera thread starts along with the service. False starts the service but
     * only reports the camera as off.
     */
    private static boolean startThreadWithService = true;
    /**
     * Set false before a start is requested and true once the thread start or the off-status write
     * is done. startCameraApp only asks a running service to check its thread when this is true.
     */
    private static boolean serviceStartingFinished;
    private BroadcastReceiver mBroadcastReceiver;
    private int serviceRestartCounter = 0;
    /**
     * Timestamps of recent thread restarts, newest at index 0 and oldest in the last slot. Zeros
     * mark unused slots.
     */
    private long[] restartsHistory;
    private WifiManager.WifiLock wifiLock = null;
    private PowerManager.WakeLock wakeLock = null;

    // handler fires, if there is no heartbeat for a long time
    private final Runnable onThreadHeartbeatTimeout = () -> {
        // Each heartbeat broadcast re-arms this, so it only runs when the thread stays silent for
        // the full delay of 120000 ms, two minutes.
        Log2.logThrowable(new SCException("Heartbeat timeout!"));
        requestRestartServiceThread();
    };

    // handler fires, if service doesn't get off fast enough on the desired command
    private final Runnable handbrakeServiceAfterStopRequest = () -> {
        Log2.rootTree.d("Stop handbrake - running stopSelf");
        // Marks the thread state as 0. It stops the service unless bit 0x10 of the finish value
        // asks to keep the service running, as a soft stop does.
        CameraStates.setCameraThreadState(CameraService.this, 0);
        if ((CameraStates.getTimeToFinishValue() & 0x10) == 0) {
            stopSelf();
        }
    };

    /**
     * Held as a field so the bind callback can remove an earlier pending post of the same runnable
     * before posting it again.
     */
    private final Runnable startServiceThreadRunnable = () -> startServiceThreadStep1();

    private final IBinder cameraServiceBinder = new CameraServiceBinder();

    /**
     * Local binder that hands the bind callback in startTheServiceForeground26 the live instance
     * in the same process.
     */
    public class CameraServiceBinder extends Binder {
        public CameraService getService() {
            return CameraService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log2.rootTree.d("+++ onBind");
        return cameraServiceBinder;
    }

    @Override
    public void onCreate() {
        // The receiver is registered before the thread may start, so the thread's first heartbeat
        // and finished broadcasts reach the service.
        serviceStartingFinished = false;
        Context appContext = getApplicationContext();
        mNotification = null;
        safeHandler = new Handler(Looper.getMainLooper());

        // One slot per allowed restart within the configured period; AppConfig sets the length.
        restartsHistory = new long[AppConfig.getInstance().SERVICE_THREAD_RESTART_HISTORY()];
        Arrays.fill(restartsHistory, 0);

        mBroadcastReceiver = new CameraServiceReceiver(this);
        registerLocalReceiver();

        // When startTheServiceForeground26 created the service by binding, going foreground and
        // starting the thread are left to its onServiceConnected. The flag is cleared afterwards,
        // so a later plain start goes foreground here.
        if (!bindingService) {
            Log2.rootTree.d("Sending service to foreground in onCreate");
            sendToForeground();
            if (startThreadWithService) {
                startServiceThreadStep1();
            } else {
                // With no thread to start, the camera's Firestore document gets a server-side
                // heartbeat time and status.on false, so readers of the document see the camera as
                // off.
                FirebaseFirestore.getInstance()
                        .collection("cameras")
                        .document(AppSettings.getInstance(appContext).getCameraId())
                        .update("status.heartBeat", FieldValue.serverTimestamp(),
                                "status.on", false,
                                "status.uni", CameraStates.getStatusUniString(
                                        appContext, 0, 0, false));
            }
            serviceStartingFinished = true;
        }
        bindingService = false;

        // Let's a schedule a periodic wakeUpWatchDog (15 minutes interval)
        // The interval is 15 minutes, and the flex window is coerced into 5 to 15 minutes, giving
        // 15 minutes here. KEEP leaves an already scheduled watchdog untouched, so recreating the
        // service does not reset its timing.
        PeriodicWorkRequest wakeUpWatchDog = new PeriodicWorkRequest.Builder(WakeUpWorker.class,
                900000L, TimeUnit.MILLISECONDS,
                Math.max(300000L, Math.min(900000L, 900000L)), TimeUnit.MILLISECONDS).build();
        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork("wakeUpWatchDog",
                ExistingPeriodicWorkPolicy.KEEP, wakeUpWatchDog);
        Log2.rootTree.d("Scheduled wakeUpWatchDog");
        // secondary locks
        setWifiLock(true);
        setWakeLock(true);

        Log2.rootTree.d("Service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log2.rootTree.d("onStartCommand, serviceThread %s", cameraThread == null ? "is null" : cameraThread.getState());
        // START_STICKY asks the system to recreate the service after killing it. onCreate then
        // runs again and decides about the thread from startThreadWithService.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log2.rootTree.d("Destroying service, thread %d", Thread.currentThread().getId());
        // cancelAllWork cancels every WorkManager job of the app, not only the wakeUpWatchDog
        // scheduled in onCreate.
        WorkManager.getInstance(getApplicationContext()).cancelAllWork();
        unregisterLocalReceiver();
        if (safeHandler != null) {
            // Clearing all pending timers keeps the heartbeat timeout, the handbrake or a restart
            // from acting on a destroyed service.
            safeHandler.removeCallbacksAndMessages(null);
        }
        if (cameraThread != null) {
            // A zero finish value means no stop was requested, so the service is being destroyed
            // from outside. Value 3 is stored before message 0 is sent, so the thread sees a
            // finish request.
            if (CameraStates.getTimeToFinishValue() == 0) {
                // we are switching off somehow, make sure camera thread stops
                Log2.rootTree.d("Sending timeToFinish to camera thread ");
                CameraStates.setTimeToFinishValue(3);
                Handler threadHandler = cameraThread.getHandler();
                if (threadHandler != null) {
                    Log2.rootTree.d("Sending QUIT to camera thread state: %s", cameraThread.getState().toString());
                    threadHandler.sendEmptyMessage(0);
                }
            }
            cameraThread = null;
        }
        stopForeground(true);
        setWifiLock(false);
        setWakeLock(false);
        Log2.rootTree.d("Service destroyed");
        super.onDestroy();
    }

    // sets the finish status and sends QUIT to the thread, or stops the service if no thread runs
    private void requestStopCameraApp(int finishStatus) {
        Log2.rootTree.d("Request to stop camera app, finish status: %d", finishStatus);
        Context appContext = getApplicationContext();
        AppSettings.getInstance(appContext);
        // The finish value is stored before the thread is told to quit. The thread and the later
        // thread-finished broadcast then see which bits were requested, for example 8 to restart
        // or 0x10 to keep the service.
        CameraStates.setTimeToFinishValue(finishStatus);
        if (cameraThread != null && cameraThread.isAlive()) {
            Log2.rootTree.d("Sending QUIT to service thread state: %s", cameraThread.getState().toString());
            // Cancels the heartbeat timeout and any pending restart, so neither can start a new
            // thread while this one shuts down.
            safeHandler.removeCallbacksAndMessages(null);
            CameraStates.setCameraThreadState(appContext, 3);
            // On Android 12 or newer in operation mode 0, a stop that neither keeps the service
            // (0x10) nor restarts (8) also stores camera block state 3.
            if (AppSettings.getInstance(appContext).getCameraOperationMode() == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    (finishStatus & 0x10) == 0 && (finishStatus & 8) == 0) {
                CameraStates.storeCameraBlockState(appContext, 3);
            }
            cameraThread.getHandler().sendEmptyMessage(0);
            // If the thread never reports that it finished, the handbrake takes over.
            safeHandler.postDelayed(handbrakeServiceAfterStopRequest, 45000);
        } else if ((finishStatus & 0x10) == 0) {
            // Reached when no live thread exists. If bit 0x10 is set in that case, nothing happens
            // beyond storing the finish value.
            Log2.rootTree.d("Stopping service...");
            if (AppSettings.getInstance(appContext).getCameraOperationMode() == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                String cameraUid = AppSettings.getInstance(appContext).getCameraId();
                if (cameraUid != null) {
                    CameraStates.storeCameraBlockState(appContext, 3);
                    // For a stop, the Firestore status string is built with state argument 3,
                    // where onCreate uses 0.
                    DocumentReference cameraInfoDoc = FirebaseFirestore.getInstance().collection("cameras").document(cameraUid);
                    cameraInfoDoc.update("status.heartBeat", FieldValue.serverTimestamp(), "status.on", false,
                            "status.uni", CameraStates.getStatusUniString(appContext, 3, 0, false));
                }
            }
            // Timers are cleared before stopSelf, so the handbrake posted next is the only one
            // left pending.
            safeHandler.removeCallbacksAndMessages(null);
            stopSelf();
            // anyway give it some time to stop
            safeHandler.postDelayed(handbrakeServiceAfterStopRequest, 45000);
        }
    }

    /**
     * Looks for this class among running services, checking at most 100 entries returned by
     * ActivityManager.getRunningServices.
     */
    public static boolean isServiceRunning(Context appContext) {
        ActivityManager manager = (ActivityManager) appContext.getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(100)) {
            if (CameraService.class.getName().equals(service.service.getClassName())) {
                Log2.rootTree.d("isServiceRunning %s = true", CameraService.class.getName());
                return true;
            }
        }
        Log2.rootTree.d("isServiceRunning %s = false", CameraService.class.getName());
        return false;
    }

    private void requestRestartServiceThread() {
        // Rate limit: the last slot holds the oldest remembered restart. Example with three slots
        // and a 600 s period: restarts at T, T+100 and T+200 s fill the array. At T+300 the last
        // slot holds T, which is later than T+300-600, so the service stops instead of restarting.
        // An unused slot holds 0 and never blocks, because the clock is far past the period.
        if (restartsHistory[restartsHistory.length - 1] > System.currentTimeMillis() - AppConfig.getInstance().SERVICE_THREAD_RESTART_PERIOD() * 1000L) {
            long sec = (System.currentTimeMillis() - restartsHistory[restartsHistory.length - 1]) / 1000;
            SCException e = new SCException("Too many restarts, oldest before " + sec + " seconds, no more");
            Log2.rootTree.e(e, "Restart counter over limit, no more restarts");
            Log2.rootTree.d("Stopping service");
            CameraStates.setCameraThreadState(this, 0);
            stopSelf();
            return;
        }

        if (restartsHistory.length - 2 >= 0) {
            // Shifts each entry one slot toward the end and drops the oldest, so index 0 can take
            // the new time. With a single slot the copy is skipped and index 0 is overwritten.
            System.arraycopy(restartsHistory, 0, restartsHistory, 1, restartsHistory.length - 1);
        }
        restartsHistory[0] = System.currentTimeMillis();

        Log2.rootTree.d("Restarting ServiceThread (%d)", ++serviceRestartCounter);
        // prepare CameraThread to finish and cancel current thread immediately
        CameraStates.setTimeToFinishValue(9);

        // Value 9 has bit 8 set, so when the thread reports it finished, the receiver starts a new
        // thread at once through startServiceThreadStep1.
        if (cameraThread != null && cameraThread.isAlive()) {
            Log2.rootTree.d("Sending QUIT to service thread state: %s", cameraThread.getState().toString());
            cameraThread.getHandler().sendEmptyMessage(0);
        }
        // If the thread never reports, the delayed runnable below starts a new thread after 45 s
        // anyway, and startServiceThreadStep2 then quits the old thread hard. When the finished
        // report comes first and startServiceThreadStep2 runs, it clears this fallback along with
        // the other callbacks.
        safeHandler.removeCallbacksAndMessages(null);
        safeHandler.postDelayed(() -> {
            int finishServiceThreadTimeout = 45;
            Log2.rootTree.d("Service thread didn't finish after %d sec. Hard quitting and starting new thread.", finishServiceThreadTimeout);
            startServiceThreadStep1();
        }, 45000);
    }

    /**
     * In operation mode 2 the thread is only started if a dummy local broadcast reaches a
     * receiver. LocalBroadcastManager.sendBroadcast returns false when no receiver matches, and
     * CamStatusActivity is launched instead of starting the thread. Other modes start the thread
     * directly.
     */
    private void startServiceThreadStep1() {
        if (AppSettings.getInstance(getApplicationContext()).getCameraOperationMode() == 2) {
            Intent broadcast = new Intent("cz.renrotix.securitycamera.broadcastDummyMsgCamStatus");
            boolean dummyBroadcasted = LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
            if (dummyBroadcasted) {
                startServiceThreadStep2();
            } else {
                // if I cannot send message to activity, let's start activity again
                Log2.rootTree.d("Trying to start CamStatusActivity");
                Intent intent = new Intent(this, CamStatusActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else {
            startServiceThreadStep2();
        }
        // Set even when only the activity was launched and no thread was started.
        serviceStartingFinished = true;
    }

    /**
     * Starts a fresh CameraThread, first stopping any live one. It needs safeHandler, which
     * onCreate creates.
     */
    private void startServiceThreadStep2() {
        if (cameraThread != null && cameraThread.isAlive()) {
            // let's kill hard :-)
            Log2.rootTree.d("Quitting camera thread");
            if (cameraThread.getHandler() != null) {
                // The old thread's queued messages are discarded before quit, so no pending order
                // runs. join waits at most 4500 ms, and the code continues even if the thread is
                // still alive.
                cameraThread.getHandler().removeCallbacksAndMessages(null);
            }
            cameraThread.quit();
            try {
                cameraThread.join(4500);
            } catch (InterruptedException e) {
                // interrupted
            }
            Log2.rootTree.d("Camera thread successfully died");
        }

        Log2.rootTree.d("Starting camera thread");
        // Clears the restart fallback, a pending handbrake and the old heartbeat timer. Resetting
        // the finish value to 0 lets the receiver accept orders again and lets onDestroy send a
        // quit.
        safeHandler.removeCallbacksAndMessages(null);
        CameraStates.setTimeToFinishValue(0);
        cameraThread = new CameraThread(this);
        cameraThread.start();
        // we will be waiting for heartbeat
        safeHandler.postDelayed(onThreadHeartbeatTimeout, 120000);
    }

    /**
     * The registered flag makes register and unregister idempotent. Repeated calls neither
     * register twice nor unregister a receiver that is not registered.
     */
    private void unregisterLocalReceiver() {
        if (isLocalReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
            isLocalReceiverRegistered = false;
            Log2.rootTree.d("Service receiver unregistered");
        }
    }

    private void registerLocalReceiver() {
        if (!isLocalReceiverRegistered) {
            // These actions are the full set CameraServiceReceiver handles; an action left out
            // here never reaches it.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("cz.renrotix.securitycamera.broadcastCameraOrderIn");
            intentFilter.addAction("cz.renrotix.securitycamera.broadcastStopCameraApp");
            intentFilter.addAction("cz.renrotix.securitycamera.broadcastStopCameraAppThreadFinished");
            intentFilter.addAction("cz.renrotix.securitycamera.broadcastLocationServicesPermited");
            intentFilter.addAction("cz.renrotix.securitycamera.broadcastServiceThreadHeartbeat");
            intentFilter.addAction("cz.renrotix.securitycamera.broadcastCheckCameraAppThread");
            intentFilter.addAction("cz.renrotix.securitycamera.broadcastCameraMessage");
            LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter);
            isLocalReceiverRegistered = true;
            Log2.rootTree.d("Service receiver registered");
        }
    }

    /**
     * Picks foreground service types by API level: through getServiceTypes from Android 11, camera
     * and microphone on Android 10, and no types before that. Any exception is only logged, so
     * callers continue even if the service did not go foreground.
     */
    private void sendToForeground() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ServiceCompat.startForeground(this, NOTIFICATION_ID, createNotification(), getServiceTypes(getApplicationContext()));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIFICATION_ID, createNotification());
            }
        } catch (Exception e) {
            Log2.rootTree.e("Exception while starting foreground: %s", e.getMessage());
        }
        Log2.rootTree.d("+++ after startForeground");
    }

    private static int getServiceTypes(Context appContext) {
        // The location type is added only when location permission is held. The receiver calls
        // this again after the location-permitted broadcast to widen the types.
        if (PermissionUtils.checkLocationPositionPermission(appContext)) {
            return ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA | ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
        } else {
            return ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
        }
    }

    /**
     * Builds the notification once and caches it in mNotification. The bind callback takes a null
     * value as the sign that the service has not yet gone foreground.
     */
    private Notification createNotification() {
        if (mNotification != null) {
            return mNotification;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationChannel = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String name = getString(StringResources.cam_notif_channel_text);
            String description = getString(StringResources.cam_notif_channel_desc);
            // The channel is created only if it is missing. Low importance keeps the ongoing
            // notification quiet.
            if (notificationChannel.getNotificationChannel("cz.renrotix.securitycamera.camera.CameraMode") == null) {
                NotificationChannel channel = new NotificationChannel("cz.renrotix.securitycamera.camera.CameraMode", name, NotificationManager.IMPORTANCE_LOW);
                channel.setDescription(description);
                notificationChannel.createNotificationChannel(channel);
            }
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "cz.renrotix.securitycamera.camera.CameraMode");
        mBuilder.setSmallIcon(DrawableIds.ic_app_white_2);
        mBuilder.setContentTitle(getText(StringResources.app_name));
        mBuilder.setContentText(getText(StringResources.cam_notification_text));

        mBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        Intent notificationIntent = new Intent(this, CamStatusActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running CamStatusActivity instead of stacking a new
        // one. Android 12 and newer require a mutability flag on PendingIntents, and
        // FLAG_CANCEL_CURRENT replaces any earlier intent.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        mNotification = mBuilder.build();
        return mNotification;
    }

    /**
     * Creates the Wi-Fi lock lazily and keeps it for reuse. Release only happens while the lock is
     * held, and with no WifiManager both lock and unlock do nothing.
     */
    public void setWifiLock(boolean lock) {
        if (wifiLock == null) {
            Context mContext = getApplicationContext();
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                int lockType;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // High-performance mode from Android 10, full mode before it.
                    lockType = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                } else {
                    lockType = WifiManager.WIFI_MODE_FULL;
                }
                wifiLock = wifiManager.createWifiLock(lockType, "SecurityCameraCZ");
            }
        }
        if (wifiLock != null) {
            if (lock) {
                wifiLock.acquire();
                Log2.rootTree.d("WiFi lock set");
            } else {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                    Log2.rootTree.d("WiFi lock released ");
                }
            }
        }
    }

    /**
     * A partial wake lock keeps the CPU running while the screen is off. It is created once,
     * tagged with the class name, acquired in onCreate and released in onDestroy.
     */
    public void setWakeLock(boolean lock) {
        if (wakeLock == null) {
            Context mContext = getApplicationContext();
            PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            }
        }
        if (wakeLock != null) {
            if (lock) {
                wakeLock.acquire();
                Log2.rootTree.d("CPU wake lock set");
            } else {
                wakeLock.release();
                Log2.rootTree.d("CPU wake lock released");
            }
        }
    }

    /**
     * Decides whether the thread starts with the service, then starts the service if it is not
     * running or asks a running one to check its thread. Example: forceNew false and a stored
     * cameraFinishedCorretly of true set startThreadWithService to false, so the service only
     * writes an off status. With no camera id the flag reads false, and the thread starts.
     */
    public static void startCameraApp(Context currentContext, boolean forceNew, boolean startOnAndroid31) {
        Context appContext = currentContext.getApplicationContext();
        AppSettings appSettings = AppSettings.getInstance(appContext);
        String cameraUid = appSettings.getCameraId();
        boolean cameraFinishedCorrectly = false;
        if (cameraUid != null) {
            SharedPreferences sharedPreferences = appContext.getSharedPreferences(cameraUid, Context.MODE_PRIVATE);
            // The key must keep this exact spelling to read the value stored under it.
            cameraFinishedCorrectly = sharedPreferences.getBoolean("cameraFinishedCorretly", false);
        }

        if (forceNew || !cameraFinishedCorrectly) {
            startThreadWithService = true;
        } else {
            startThreadWithService = false;
        }

        if (!isServiceRunning(appContext)) {
            // On Android 12 and newer in mode 0, the service starts only when the caller passes
            // startOnAndroid31; otherwise the method only logs an error.
            if (appSettings.getCameraOperationMode() == 0 &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !startOnAndroid31) {
                Log2.rootTree.e("We cannot start CameraService since Android ver. %d, it doesn't get access to camera chip :-(", Build.VERSION_CODES.S);
            } else {
                // From Android 8 the start goes through binding and a later
                // startForegroundService. Below Android 8 a plain startService is used, and
                // onCreate goes foreground itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Android 8 needs another take on this
                    CameraStates.storeCameraBlockState(appContext, 0);
                    serviceStartingFinished = false;
                    startTheServiceForeground26(appContext);
                } else {
                    CameraStates.storeCameraBlockState(appContext, 0);
                    serviceStartingFinished = false;
                    Intent intent = new Intent(appContext, CameraService.class);
                    appContext.startService(intent);
                }
            }
        } else if (startThreadWithService && serviceStartingFinished) {
            // The service is already running. Only when the thread should run and the previous
            // start has finished is it asked, through the check broadcast, to start a thread if
            // none is alive.
            Intent broadcast = new Intent("cz.renrotix.securitycamera.broadcastCheckCameraAppThread");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(broadcast);
        }
    }

    /**
     * Activity-driven start: a running CamStatusActivity receives the start broadcast, and
     * otherwise it is launched with the same startWithThread extra. NEW_TASK is needed because the
     * context may not be an activity.
     */
    public static void startCameraAppModeMixed(Context appContext, boolean startNew) {
        // send shout out in case CamStatus activity is running
        Intent broadcast = new Intent("cz.renrotix.securitycamera.broadcastCamStatusStartApp");
        broadcast.putExtra("startWithThread", startNew);
        boolean dummyBroadcasted = LocalBroadcastManager.getInstance(appContext).sendBroadcast(broadcast);
        if (!dummyBroadcasted) {
            // if CamStatusActivity is not running, we need to start it
            Log2.rootTree.d("Trying to start CamStatusActivity with activity");
            Intent intent = new Intent(appContext, CamStatusActivity.class);
            intent.putExtra("startWithThread", startNew);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        }
    }

    /**
     * After boot, mode 0 starts the service with its thread directly and clears bindingService so
     * onCreate goes foreground. Mode 2 opens CamStatusActivity, and other modes start nothing.
     */
    public static void startAfterBoot(Context currentContext) {
        Context appContext = currentContext.getApplicationContext();
        int operationMode = AppSettings.getInstance(appContext).getCameraOperationMode();
        if (operationMode == 0) {
            Intent intent = new Intent(currentContext, CameraService.class);
            bindingService = false;
            startThreadWithService = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(appContext, intent);
            } else {
                appContext.startService(intent);
            }
        } else if (operationMode == 2) {
            Intent intent = new Intent(currentContext, CamStatusActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            currentContext.startActivity(intent);
        }
    }

    /**
     * Binds with BIND_AUTO_CREATE so the service is created. The callback then promotes it with
     * startForegroundService and startForeground and unbinds, leaving the service running as a
     * started service.
     */
    private static void startTheServiceForeground26(Context appContext) {
        // We came here, since we need to bind this service
        // and start it foreground on Android 8 or newer
        bindingService = true;
        Intent i = new Intent(appContext, CameraService.class);
        appContext.bindService(i, new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log2.rootTree.d("Bind: onServiceConnected");
                // connected to service, we can send it to foreground
                if (service instanceof CameraService.CameraServiceBinder) {
                    CameraService theService = ((CameraService.CameraServiceBinder) service).getService();
                    if (theService != null) {
                        if (theService.getApplicationContext() != null) {
                            Log2.rootTree.d("Starting service as foreground after bind");
                            Context appContext = theService.getApplicationContext();
                            Intent intent = new Intent(appContext, CameraService.class);
                            // Starting it by intent as well keeps the service alive after the
                            // unbind below.
                            ContextCompat.startForegroundService(appContext, intent);
                            // A null cached notification means onCreate skipped going foreground
                            // because of the binding flag, so it is done here.
                            if (theService.mNotification == null) {
                                Log2.rootTree.d("Sending service to foreground after bind");
                                theService.sendToForeground();

                                if (startThreadWithService) {
                                    Log2.rootTree.d("Posting runnable to start thread after 2000mS");
                                    // The thread start is delayed by 2000 ms. Removing an earlier
                                    // post first keeps only one start pending.
                                    theService.safeHandler.removeCallbacks(theService.startServiceThreadRunnable);
                                    theService.safeHandler.postDelayed(theService.startServiceThreadRunnable, 2000);
                                    // Cleared here and set again by startServiceThreadStep1 when
                                    // the delayed start runs.
                                    serviceStartingFinished = false;
                                } else {
                                    String cameraUid = AppSettings.getInstance(appContext).getCameraId();
                                    if (cameraUid != null) {
                                        FirebaseFirestore.getInstance()
                        .collection("cameras")
                        .document(cameraUid)
                        .update("status.heartBeat", FieldValue.serverTimestamp(),
                                                        "status.on", false,
                                                        "status.uni", CameraStates.getStatusUniString(
                                                                appContext, 0, 0, false));
                                    }
                                    serviceStartingFinished = true;
                                }
                            } else {
                                // Already foreground, so nothing more is started. The flag is
                                // still marked finished so later startCameraApp calls can proceed.
                                serviceStartingFinished = true;
                            }
                        } else {
                            serviceStartingFinished = true;
                        }
                    } else {
                        serviceStartingFinished = true;
                    }
                }
                // Unbinds right after handling. When the binder is not this service's binder, the
                // starting flag is left unchanged.
                appContext.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log2.rootTree.d("+++ bind: onServiceDisconnected");
            }

        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Encodes the request as bit flags and broadcasts it to the service's receiver, which passes
     * them to requestStopCameraApp. Bit 1 is always set, 0x10 keeps the service running, and 2 and
     * 4 follow waitForFinish and blockCamera. Example: stopCameraAppSoft gives 1 | 0x10 | 4 =
     * 0x15. If no service receiver is registered, the broadcast goes nowhere.
     */
    private static void stopCameraApp(Context currentContext, boolean stopService, boolean waitForFinish, boolean blockCamera) {
        Context appContext = currentContext.getApplicationContext();
        Intent broadcast = new Intent("cz.renrotix.securitycamera.broadcastStopCameraApp");

        int finishStatus = 1;
        if (!stopService) {
            finishStatus |= 0x10;
        }
        if (waitForFinish) {
            finishStatus |= 2;
        }
        if (blockCamera) {
            finishStatus |= 4;
        }
        broadcast.putExtra("cz.renrotix.securitycamera.finishStatus", finishStatus);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(broadcast);
    }

    public static void stopCameraAppHard(Context currentContext) {
        stopCameraApp(currentContext, true, false, true);
    }
    public static void stopCameraAppHard(Context currentContext, boolean waitForFinish, boolean blockCamera) {
        stopCameraApp(currentContext, true, waitForFinish, blockCamera);
    }
    public static void stopCameraAppSoft(Context currentContext) {
        stopCameraApp(currentContext, false, false, true);
    }

    /**
     * Static nested class with an explicit service reference, so it can reach the service's
     * private members. Its lifetime follows register and unregister in the service.
     */
    public static class CameraServiceReceiver extends BroadcastReceiver {
        final CameraService service;
        public CameraServiceReceiver(CameraService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Heartbeats are frequent, so they are not logged.
            if (!"cz.renrotix.securitycamera.broadcastServiceThreadHeartbeat".equals(action)) {
                Log2.rootTree.d("Broadcasting received: %s", action);
            }

            // Orders are dropped while any finish value is set, that is, during a stop or restart.
            if ("cz.renrotix.securitycamera.broadcastCameraOrderIn".equals(action) && CameraStates.getTimeToFinishValue() == 0) {
                try {
                    String order = intent.getStringExtra("cz.renrotix.securitycamera.jsonData");
                    if (order == null) {
                        // A missing extra is turned into a JSONException so it takes the same
                        // logging path as malformed JSON.
                        throw new JSONException("Incoming order is null");
                    }
                    JSONObject jsonOrder = new JSONObject(order);
                    // With no live thread or no thread Handler yet, the parsed order is cached.
                    // Otherwise it goes to the thread as message 3 with the JSON object attached.
                    if (service.cameraThread == null || !service.cameraThread.isAlive() || service.cameraThread.getHandler() == null) {
                        if (service.orderCache == null) {
                            service.orderCache = new ArrayList<>();
                        }
                        service.orderCache.add(jsonOrder);
                    } else {
                        Message msg = service.cameraThread.getHandler().obtainMessage(3);
                        msg.obj = jsonOrder;
                        service.cameraThread.getHandler().sendMessage(msg);
                    }
                } catch (JSONException e) {
                    Log2.rootTree.e(e, "Wrong JSON format %s", e.getMessage());
                }
            } else if ("cz.renrotix.securitycamera.broadcastStopCameraApp".equals(action)) {
                // the activity wants to stop CameraThread
                int finishStatus = intent.getIntExtra("cz.renrotix.securitycamera.finishStatus", 1);
                // A missing extra defaults to 1, a full stop of both thread and service.
                service.requestStopCameraApp(finishStatus);
            } else if ("cz.renrotix.securitycamera.broadcastStopCameraAppThreadFinished".equals(action)) {
                // CameraThread finished, we can either stop the service or start a new thread
                service.cameraThread = null;
                // Bit 8 means restart, as set by requestRestartServiceThread with value 9. The
                // thread reference is cleared first, so the new start does not try to quit the
                // finished thread.
                int restartServiceThread = CameraStates.getTimeToFinishValue() & 8;
                if (restartServiceThread == 8) {
                    service.startServiceThreadStep1();
                } else {
                    // Clears the handbrake so it does not fire after a stop the thread completed.
                    // The service stops only when bit 0x10 is clear.
                    service.safeHandler.removeCallbacksAndMessages(null);
                    if ((CameraStates.getTimeToFinishValue() & 0x10) == 0) {
                        // stop all service and release the lock
                        Log2.rootTree.d("Stopping CameraService");
                        service.stopSelf();
                    }
                }

            } else if ("cz.renrotix.securitycamera.broadcastCheckCameraAppThread".equals(action)) {
                // Starts a thread only when the thread should run with the service and none is
                // alive.
                if (startThreadWithService && (service.cameraThread == null || !service.cameraThread.isAlive())) {
                    service.startServiceThreadStep1();
                }
            } else if ("cz.renrotix.securitycamera.broadcastLocationServicesPermited".equals(action)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // On Android 11 and newer, promotes the service again with location added to
                    // its foreground types.
                    ServiceCompat.startForeground(service, NOTIFICATION_ID, service.createNotification(), getServiceTypes(context.getApplicationContext()));
                }
                if (service.cameraThread != null && service.cameraThread.isAlive() && service.cameraThread.getHandler() != null) {
                    service.cameraThread.getHandler().sendEmptyMessage(17);
                } else if (CameraStates.getCameraThreadState() > 0) {
                    // When the thread is not ready but its state is above 0, the same broadcast is
                    // sent again after one second. This retries until the thread can take message
                    // 17 or the state drops to 0.
                    service.safeHandler.postDelayed(() -> {
                        Intent broadcast = new Intent("cz.renrotix.securitycamera.broadcastLocationServicesPermited");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
                    }, 1000);
                }
            } else if ("cz.renrotix.securitycamera.broadcastServiceThreadHeartbeat".equals(action)) {
                // heartbeat from cameraThread
                service.safeHandler.removeCallbacks(service.onThreadHeartbeatTimeout);
                // Re-arms the 120000 ms timeout, so it only fires after two minutes without a
                // heartbeat.
                service.safeHandler.postDelayed(service.onThreadHeartbeatTimeout, 120000);
                // anyway, if thread runs and we have cached orders, send them to CameraThread
                if (service.orderCache != null && !service.orderCache.isEmpty() && service.cameraThread != null && service.cameraThread.isAlive()) {
                    Handler cameraHandler = service.cameraThread.getHandler();
                    if (cameraHandler != null) {
                        // Flushes cached orders in arrival order by removing from the front, each
                        // sent as message 3.
                        while (!service.orderCache.isEmpty()) {
                            Message msg = cameraHandler.obtainMessage(3);
                            msg.obj = service.orderCache.remove(0);
                            cameraHandler.sendMessage(msg);
                        }
                    }
                }
            } else if ("cz.renrotix.securitycamera.broadcastCameraMessage".equals(action)) {
                // check if we have a valid message and send it to the thread
                int whatMsg = intent.getIntExtra("cameraWhatMsg", -1);
                // Negative or missing codes (default -1) are ignored. A message that arrives with
                // no live thread is dropped, not cached.
                if (whatMsg >= 0 && service.cameraThread != null && service.cameraThread.isAlive() && service.cameraThread.getHandler() != null) {
                    service.cameraThread.getHandler().sendEmptyMessage(whatMsg);
                }
            }
        }
    }
}
