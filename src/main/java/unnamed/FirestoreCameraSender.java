/*
 * Coalesces requests to update this camera's Firestore document. Callers OR flag bits into args
 * and merge extra fields into additionalData under lock. A single SendTask is posted on the
 * handler, and the running flag stops another from being posted while a write is in flight. The
 * task's result handlers call requestRepeat or requestErrorRetry, which clear running and post
 * again only if bits are pending. The constructor needs a stored camera id and a thread with a
 * Looper, since the Handler binds to the creating thread.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;

import cz.renrotix.securitycamera.common.AppSettings;

import java.util.HashMap;

public class FirestoreCameraSender {

    /**
     * The constants are distinct bits, so any mix can be pending at once in args.
     */
    static final int FIRESTORE_CONFIG = 0x01;    // 1
    static final int FIRESTORE_STATUS = 0x02;    // 2
    static final int FIRESTORE_SETTINGS_DONE = 0x04;    // 4
    static final int FIRESTORE_SEND_CAMERA_UP = 0x08;    // 8
    static final int FIRESTORE_HOT_IMAGE = 0x10;  // 16
    static final int FIRESTORE_LOCATION = 0x20;  // 32

    private final Handler handler;
    final Context context;
    final CameraSettingsManager camConfig;
    final CameraStates camStates;
    final FirebaseFirestore firestore;
    final String cameraId;
    /**
     * Guards running, args and additionalData, which are shared with SendTask on the handler
     * thread.
     */
    final Object lock = new Object();
    /**
     * Set by SendTask when it takes a snapshot and cleared by the request methods. While it is
     * true, send only records bits and data.
     */
    boolean running;
    int args;
    final HashMap<String, Object> additionalData;

    private StatusListener listener;
    private final Runnable sendCameraData = new SendTask(this);

    public FirestoreCameraSender(Context context, CameraSettingsManager configSettingsManager, CameraStates cameraStates) {
        cameraId = AppSettings.getInstance(context).getCameraId();
        if (cameraId == null) {
            //very strang situation
            ErrorReporter.report("CameraId is null");
            throw new NullPointerException();
        }
        running = false;
        args = 0;
        this.context = context;
        this.camConfig = configSettingsManager;
        this.camStates = cameraStates;
        firestore = FirebaseFirestore.getInstance();
        handler = new Handler();
        additionalData = new HashMap<>();
    }

    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Only PERMISSION_DENIED is forwarded, and only when a listener is set.
     */
    void checkExistenceByException(Exception exc) {
        if (exc instanceof FirebaseFirestoreException) {
            StatusListener l = listener;
            FirebaseFirestoreException f = (FirebaseFirestoreException) exc;
            if (f.getCode() == FirebaseFirestoreException.Code.PERMISSION_DENIED && l != null) {
                l.onPermissionDenied();
            }
        }
    }

    /**
     * Adds no bits, so after the 1000 ms delay a new run is posted only if requests arrived during
     * the write. Otherwise send just logs that the flow finished.
     */
    void requestRepeat() {
        synchronized(lock) {
            running = false;
        }
        send(0,1000L);
    }
    /**
     * Puts a failed snapshot's bits and fields back and schedules a run after the configured
     * failure interval. Restored fields are merged over any queued since, so for shared keys the
     * older value wins.
     */
    void requestErrorRetry(int add, HashMap<String, Object> additionalData) {
        Log2.rootTree.d("+++ enqueuing firestoreCameraData request %d after error", add);
        synchronized(lock) {
            running = false;
        }
        send(add, additionalData, AppConfig.getInstance().CAMERA_FIRESTORE_FAILURE_INTERVAL());
    }

    /**
     * Used when no snapshot was taken, so pending bits stay in args and are retried after the
     * failure interval.
     */
    void requestErrorRetry() {
        Log2.rootTree.d("+++ enqueuing firestoreCameraData request %d after error", this.args);
        synchronized (lock) {
            running = false;
        }
        send(0, AppConfig.getInstance().CAMERA_FIRESTORE_FAILURE_INTERVAL());
    }
    /**
     * mark in flag bits what to send to Firestore and do it with next possible round of synchronisation
     * @param add arguments to write to FlagBits indicating what to write to Firestore
     * @param additionalData additional data to write to firestore
     * @param delay delay before firestoring the data
     */
    private void send(int add, HashMap<String, Object> additionalData, long delay) {
        synchronized (lock) {
            args |= add;
            if (additionalData != null) {
                this.additionalData.putAll(additionalData);
            }
            // args only ever holds bits 1 to 32, so args <= 0 means nothing is pending.
            if (running || args <= 0 || !isHandlerAlive()) {
                if (running) {
                    Log2.rootTree.d("Request to firestore config/status, but still running");
                } else if (args == 0) {
                    Log2.rootTree.d("Firestore config/status flow finished");
                } else {
                    Log2.rootTree.d("Request to firestore config/status, but handler is dead");
                }
                return;
            }
            Log2.rootTree.d("Request to firestore config/status, total=%1$d, on_hold=%2$s, delay=%3$d", args, running, delay);
            // Only one run is ever queued. For example, send(1) then send(2) before it fires give
            // a single run with args 3, delayed by the most recent request's delay.
            handler.removeCallbacks(sendCameraData);  // remove already queued sends
            handler.postDelayed(sendCameraData,(delay < 0 ? 0 : delay));
        }
    }

    /**
     * Once the Looper's thread has ended, posts would never run, so callers use this to stop
     * scheduling.
     */
    boolean isHandlerAlive() {
        boolean res = handler.getLooper().getThread().isAlive();
        if (!res) {
            Log2.rootTree.d("Service thread is dead, no more firestoring data");
        }
        return res;
    }

    public void send(int add, HashMap<String, Object> additionalData) {
        send(add, additionalData,0);
    }
    private void send(int add, long delay) {
        send(add, null, delay);
    }

    public void send(int add) {
        send(add, null, 0);
    }


    /** Told when the camera document cannot be written any more (the camera was deleted). */
    public interface StatusListener {
        void onPermissionDenied();
    }
}
