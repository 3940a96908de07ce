/*
 * Checks camera access against the Firestore document in collection "smarthome" keyed by the
 * camera id from AppSettings. It checks either an RTSP user and password pair or a stored session
 * id with its expiry time. Each method fetches the document and blocks the calling thread for up
 * to five seconds. It returns false on null input, a missing camera id, an absent document, a
 * timeout or any exception. Tasks.await throws when called on the main thread, and the catch turns
 * that into false as well.
 */
package unnamed;

import com.google.firebase.firestore.DocumentSnapshot;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.mindrot.jbcrypt.BCrypt;

import cz.renrotix.securitycamera.common.AppSettings;

import java.util.concurrent.TimeUnit;

public class CameraAuthChecker {
    private static final int FIRESTORE_TIMEOUT_SECS = 5;

    public static boolean checkUserPwdSync(Context context, String rtspUser, String rtspPwd) {
        if (null == rtspUser || null == rtspPwd) {
            return false;
        }
        String camId = AppSettings.getInstance(context).getCameraId();
        if (null == camId) {
            return false;
        }
        // A fresh server read is started on each call, and nothing is cached between calls.
        Task task = FirebaseFirestore.getInstance().collection("smarthome").document(camId).get();
        try {
            DocumentSnapshot doc = (DocumentSnapshot) Tasks.await(task, FIRESTORE_TIMEOUT_SECS, TimeUnit.SECONDS);
            if (doc.exists()) {
                // The user name is compared first; the stored bcrypt hash is checked only when the
                // name matches.
                return rtspUser.equals(doc.get("rtspUser")) &&
                        BCrypt.checkpw(rtspPwd, (String) doc.get("rtspPwd"));
            }
        } catch (Exception ex) {
            // Only the exception message is logged, and the method then falls through to return
            // false.
            Log2.rootTree.e("Error when checking user name and pwd: %s", ex.getMessage());
        }
        return false;
    }

    public static boolean checkGaSidSync(Context context, String gaHlsSid) {
        if (null == gaHlsSid) {
            return false;
        }
        String camId = AppSettings.getInstance(context).getCameraId();
        if (null == camId) {
            return false;
        }
        Task task = FirebaseFirestore.getInstance().collection("smarthome").document(camId).get();
        try {
            DocumentSnapshot doc = (DocumentSnapshot) Tasks.await(task, FIRESTORE_TIMEOUT_SECS, TimeUnit.SECONDS);
            if (doc.exists()) {
                //check if gaHlsSid matches to one stored in db
                //and check if the stored gaHlsTs seconds are later than the current time corrected by the time delta
                Timestamp gaHlsTs = (Timestamp) doc.get("gaHlsTs");
                // The session stays valid while its stored seconds exceed now minus the device
                // time delta: with now 1000 s and delta 30, the threshold is 970, so 980 passes
                // and 960 fails.
                return gaHlsSid.equals(doc.get("gaHlsSid")) && gaHlsTs != null &&
                        gaHlsTs.getSeconds() > System.currentTimeMillis() / 1000 - DeviceInfo.getTimeDeltaSecs();
            }
        } catch (Exception ex) {
            Log2.rootTree.e("Error when checking smarthome sid: %s", ex.getMessage());
        }
        return false;
    }
}
