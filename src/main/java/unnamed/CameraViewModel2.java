/*
 * Runs a background CameraThread from this view model. At creation it starts the thread, unless
 * the camera's preferences report a correct finish; in that case it only stores block state 0 and
 * writes a heartbeat to the camera's Firestore document. Commands go to the thread's Handler as
 * MSG_ORDER messages, or wait in orderCache until processCachedCommands can deliver them. Activity
 * start and stop set the stored block state, with a 3-second delayed block that a restart cancels.
 * stopCameraThread records a finish value, sends MSG_QUIT and drops the reference, so the next
 * start creates a new thread.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import androidx.lifecycle.AndroidViewModel;

import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import cz.renrotix.securitycamera.common.AppSettings;

import java.util.ArrayList;

import org.json.JSONObject;

public class CameraViewModel2 extends AndroidViewModel {

    /**
     * Null before the first start and after every stop; every sender treats a non-null but dead
     * thread the same as null.
     */
    private CameraThread cameraThread;
    /**
     * Holds commands while no live thread with a Handler exists; it is created on the first cached
     * command and drained in insertion order.
     */
    private ArrayList<JSONObject> orderCache;
    /**
     * Posted 3000 ms after onActivityStopped and removed by onActivityStarted and onCleared, so a
     * restart within that window stops block state 1 from being stored.
     */
    private final Runnable askToBlockCameras = () -> invokeAskToBlockCameras(this);
    private final Handler stopHandler = new Handler();

    public CameraViewModel2(Application application) {
        super(application);
        Context appCtx = application.getApplicationContext();
        final String iid = AppSettings.getInstance(appCtx).getCameraId();
        // Without a camera id nothing is started or written, and the creation log line is skipped
        // as well.
        if (iid == null) return;
        // The flag is read from a preferences file named by the camera id; a true value means no
        // thread is started here, and only the stored state and the remote status are refreshed.
        if (appCtx.getSharedPreferences(iid, Context.MODE_PRIVATE).getBoolean("cameraFinishedCorretly", false)) {
            CameraStates.storeCameraBlockState(appCtx, 0);
            FirebaseFirestore.getInstance().collection("cameras").document(iid).update(
                    "status.heartBeat", FieldValue.serverTimestamp(),
                    "status.uni", CameraStates.getStatusUniString(appCtx, 0, 0, false)
            );
        } else {
            startCameraThread();
        }
        Log2.rootTree.d("Camera thread view model created");
    }

    public static void invokeAskToBlockCameras(final CameraViewModel2 viewModel) {
        viewModel.runAskToBlockCameras();
    }

    private void runAskToBlockCameras() {
        Log2.rootTree.d("+++ askToBlockCameras");
        CameraStates.storeCameraBlockState(getApplication().getApplicationContext(), 1);
        messageToCamera(CameraThread.MSG_UPDATE_CAMERA_BLOCK_STATE);
    }

    public void commandToCamera(final JSONObject command) {
        // A command is sent directly only when the thread exists, is alive and already has a
        // Handler; otherwise it is kept for processCachedCommands rather than dropped.
        if (!(this.cameraThread == null || !this.cameraThread.isAlive() || this.cameraThread.getHandler() == null)) {
            Log2.rootTree.d("Posting command to camera");
            final Message message = this.cameraThread.getHandler().obtainMessage(CameraThread.MSG_ORDER);
            message.obj = command;
            this.cameraThread.getHandler().sendMessage(message);
            return;
        }
        Log2.rootTree.d("Caching command to camera");
        if (this.orderCache == null) {
            this.orderCache = new ArrayList<>();
        }
        this.orderCache.add(command);
    }

    public void messageToCamera(final int msgNo) {
        // Unlike commands, message numbers are not cached: with no live thread or Handler the
        // message is lost without notice.
        if (!(this.cameraThread == null || !this.cameraThread.isAlive() || this.cameraThread.getHandler() == null)) {
            Log2.rootTree.d("Posting message no=%d  to camera", msgNo);
            this.cameraThread.getHandler().sendEmptyMessage(msgNo);
        }
    }

    public void onActivityStarted(boolean cameraCorretlyFinished) {
        Log2.rootTree.d("+++ onActivityStarted");
        // Cancels a delayed block still pending from an earlier stop before the new state is
        // chosen.
        this.stopHandler.removeCallbacks(askToBlockCameras);
        final Context applicationContext = getApplication().getApplicationContext();
        if (cameraCorretlyFinished) {
            CameraStates.storeCameraBlockState(applicationContext, 2);
        } else {
            CameraStates.storeCameraBlockState(applicationContext, 0);
        }
        // Asks the thread to reread the stored block state; does nothing if the thread is not
        // running.
        messageToCamera(CameraThread.MSG_UPDATE_CAMERA_BLOCK_STATE);
    }

    public void onActivityStopped() {
        Log2.rootTree.d("+++ onActivityStopped");
        stopHandler.postDelayed(askToBlockCameras, 3000L);
    }

    @Override
    public void onCleared() {
        Log2.rootTree.d("Quitting after onCleared");
        stopHandler.removeCallbacks(askToBlockCameras);
        final Context applicationContext = getApplication().getApplicationContext();
        final AppSettings appSettings = AppSettings.getInstance(applicationContext);
        if (appSettings.getCameraOperationMode() == 1) {
            CameraStates.storeCameraBlockState(applicationContext, 3);
        }
        // Read before stopCameraThread, which nulls cameraThread, so the check below still knows
        // whether a thread was running.
        final boolean threadWasAlive = this.cameraThread != null && this.cameraThread.isAlive();
        stopCameraThread(false);
        // The Firestore status with state 3 is written here only when no live thread existed at
        // clearing time and the operation mode is 1.
        if (!threadWasAlive && appSettings.getCameraOperationMode() == 1) {
            final String cameraId = appSettings.getCameraId();
            if (cameraId != null) {
                FirebaseFirestore.getInstance().collection("cameras").document(cameraId).update("status.heartBeat", FieldValue.serverTimestamp(), "status.uni", CameraStates.getStatusUniString(applicationContext, 3, 0, false));
            }
        }
    }

    public void processCachedCommands() {
        // If any condition fails, the cache is left intact for a later call. remove(0) sends the
        // oldest command first: commands cached as A then B are sent as A, B.
        if (this.orderCache != null && this.orderCache.size() > 0 && this.cameraThread != null && this.cameraThread.isAlive()) {
            final Handler handler = this.cameraThread.getHandler();
            if (handler != null) {
                Log2.rootTree.d("Processing cached %d commands", this.orderCache.size());
                while (this.orderCache.size() > 0) {
                    final Message message = handler.obtainMessage(CameraThread.MSG_ORDER);
                    message.obj = this.orderCache.remove(0);
                    handler.sendMessage(message);
                }
            }
        }
    }

    public void startCameraThread() {
        if (this.cameraThread == null || !this.cameraThread.isAlive()) {
            // A live thread makes the call do nothing; otherwise the finish value is reset to 0
            // first, which clears flags left by an earlier stopCameraThread.
            CameraStates.setTimeToFinishValue(0);
            (this.cameraThread = new CameraThread(getApplication().getApplicationContext())).start();
        }
    }

    public void stopCameraThread(final boolean noBye) {
        // Defaults to a correct finish.
        this.stopCameraThread(noBye, true);
    }

    public void stopCameraThread(final boolean noBye, final boolean correctly) {
        // The finish value combines flags: correctly adds FINISH_STATUS_CORRECT to
        // FINISH_STATUS_FINISH, and noBye adds FINISH_STATUS_NO_BYE.
        final int finishStatus = correctly ? (CameraStates.FINISH_STATUS_FINISH | CameraStates.FINISH_STATUS_CORRECT) : CameraStates.FINISH_STATUS_FINISH;
        // The finish value is written even when no thread is running.
        CameraStates.setTimeToFinishValue(noBye ? (CameraStates.FINISH_STATUS_NO_BYE | finishStatus) : finishStatus);
        if (this.cameraThread != null && this.cameraThread.isAlive()) {
            Log2.rootTree.d("Sending QUIT to service thread state: %s", this.cameraThread.getState().toString());
            CameraStates.setCameraThreadState(getApplication().getApplicationContext(), 3);
            final Handler handler = this.cameraThread.getHandler();
            if (handler != null) {
                handler.sendEmptyMessage(CameraThread.MSG_QUIT);
            }
        }
        // Cleared in every case, so later commands are cached and startCameraThread builds a new
        // thread instead of reusing the quitting one.
        this.cameraThread = null;
    }
}
