/*
 * Holds process-wide settings as a lazily created singleton. It reads and writes three preference
 * stores: a per-user file named after the signed-in Firebase user's UID, a device-level hardware
 * config file that outlives account changes, and the default preferences holding the "iAm" role.
 * Camera and monitor IDs are cached in fields after their first read and dropped whenever the role
 * is reset to not decided. Purchase values are loaded once per instance, and only while a user is
 * signed in. A list locked on itself records, per meta file name, since when a large alarm image
 * has been awaited, and a single timestamp does the same for the hot image; both expire after a
 * configured timeout.
 */
package cz.renrotix.securitycamera.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.lifecycle.LifecycleOwner;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.AppConfig;
import unnamed.CameraUtils;
import unnamed.ConsentUtils;
import unnamed.FbTokenHelper;
import unnamed.FileStorage;
import unnamed.Log2;
import unnamed.NotificationUtils;
import androidx.core.util.Pair;
import unnamed.PreferencesProvider;
import unnamed.StringUtils;

/**
 * Obtain only through getInstance. Most per-user getters return a default, and most per-user
 * setters return without writing, while no Firebase user is signed in.
 */
public class AppSettings {
    /**
     * Created once, on the first getInstance call.
     */
    private static AppSettings instance;
    public static final int MODE_NOT_DECIDED = 0;
    public static final int MODE_CAMERA = 1;
    public static final int MODE_MONITOR = 2;

    private final Context appContext;
    private int cameraOperationMode;
    private String cameraId;
    private String monitorId;
    private int appVersionCode;
    private String appVersionName;
    private boolean purchasesLoaded;
    /**
     * Expiry of the ad-free period in epoch milliseconds; 0 means no such period. isPaidAccount,
     * showAds and canUseHdVideo compare it with the current time.
     */
    private long noAds1YUntil = 0L;
    private int hdVideoUsage;
    /**
     * Date(0) means not waiting, because epoch plus any realistic timeout is already in the past.
     */
    private Date hotImageWaitingSince;
    /**
     * Nothing in this class reads or writes this list after creating it; other code fills and
     * reads it.
     */
    public final ArrayList<RtcData> rtcDataIn;
    /**
     * Used as its own lock by every method that reads or changes it. setAlarmImageWaitingSince
     * keeps at most one entry per name.
     */
    private final List<Pair<String, Date>> alarmImageWaitingSince;

    private AppSettings(Context context) {
        Log2.rootTree.d("Creating GNotifier class, thread %s", StringUtils.currentThreadName());
        // The application context is kept, so the singleton does not hold on to whichever Activity
        // or Service created it.
        this.appContext = context.getApplicationContext();
        this.hotImageWaitingSince = new Date(0);
        this.rtcDataIn = new ArrayList<>();
        this.alarmImageWaitingSince = new ArrayList<>();
        this.purchasesLoaded = false;
        // The mode comes from the hardware file and needs no user. The two ID getters only prime
        // their caches when a user is signed in, and loadPurchases leaves purchasesLoaded false
        // without one.
        loadCameraWorkingMode();
        getCameraId();
        getMonitorId();
        loadPurchases();
        try {
            // If the package lookup fails, the version code stays 0 and the name stays null, so
            // getAppVersionName returns its default.
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            this.appVersionCode = pinfo.versionCode;
            this.appVersionName = pinfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            Log2.rootTree.e("Cannot get package info to get version code");
        }
    }

    public boolean canStartAfterBoot() {
        int mode = getCameraOperationMode();
        // The mixed mode (2) may always start after boot; the service mode (0) may only start
        // when the SDK level is below 30.
        return (mode == 2) || (mode == 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.R);
    }

    /**
     * Runs the deletion synchronously on the caller's thread; clearCameraStorage calls it from a
     * new thread.
     */
    public static void clearCameraStorageNow(AppSettings instance) {
        instance.clearAllCameraStorage();
    }

    private void clearCameraStorage() {
        // Returns before any file is deleted. Exceptions raised by the deletion are caught and
        // logged inside clearAllCameraStorage.
        new Thread(() -> clearCameraStorageNow(this)).start();
    }

    /**
     * Linear search that returns the first matching index, or -1; a null metaFileName never
     * matches. Every caller holds the lock on the list.
     */
    private int findAlarmImageLWaitingSince(String metaFileName) {
        for (int i = 0; i < this.alarmImageWaitingSince.size(); i++) {
            String name = this.alarmImageWaitingSince.get(i).first;
            if (name != null && name.equals(metaFileName))
                return i;
        }
        return -1;
    }

    public static AppSettings getInstance(Context context) {
        // Only the context passed on the first call is used; contexts passed later are ignored.
        if (instance == null) {
            synchronized (AppSettings.class) {
                if (instance == null)
                    instance = new AppSettings(context);
            }
        }
        return instance;
    }

    private void clearAllCameraStorage() {
        try {
            FileStorage fileStorage = FileStorage.getInstance(appContext);
            fileStorage.clearAllStorages(appContext);
        }
        catch (Exception e) {
            Log2.rootTree.e(e, "Error deleting camera images");
        }
    }

    private void loadCameraWorkingMode() {
        // The hardware config file is not tied to a user, so the operation mode and the
        // start-on-boot flag survive account changes. The default mode is mixed (2).
        SharedPreferences sp = appContext.getSharedPreferences("cz.renrotix.securitycamera.config_hw", Context.MODE_PRIVATE);
        this.cameraOperationMode = sp.getInt("cameraOperationMode", 2);
    }

    /**
     * Returns true without checking any limit when purchases are not loaded, isExt is null or no
     * user is signed in; only isExt's nullness matters. Otherwise the limit depends on the ad-free
     * expiry. For example, usage 3 against a limit of 5 gives true, and usage 5 gives false.
     */
    public boolean canUseHdVideo(String isExt) {
        String userId = getUserId();
        if (!purchasesLoaded || isExt == null || userId == null)
            return true;
        long now = System.currentTimeMillis();
        if (noAds1YUntil > now) {
            return hdVideoUsage < AppConfig.getInstance().HD_VIDEO_LIMIT_NOADS();
        }
        return hdVideoUsage < AppConfig.getInstance().HD_VIDEO_LIMIT_FREE();
    }

    public void clearAlarmImageLWaiting() {
        synchronized(alarmImageWaitingSince) {
            int i = 0;
            // The index advances only when nothing is removed, because a removal shifts the next
            // entry into the current slot.
            while (i < this.alarmImageWaitingSince.size()) {
                Pair<String, Date> p = this.alarmImageWaitingSince.get(i);
                Date waited = p.second;
                // Entries with a null date, or whose timeout has fully elapsed, are dropped; an
                // entry exactly at the timeout counts as expired.
                if (waited == null || (waited.getTime() + AppConfig.getInstance().MONITOR_TIMEOUT_LARGE_IMAGE() <= System.currentTimeMillis()))
                    this.alarmImageWaitingSince.remove(i);
                else i++;
            }
        }
    }

    /**
     * The preferences file is named by the caller rather than taken from the user ID. setIAm also
     * nulls the cached IDs, and the storage clear runs on its own thread, so the keys may be
     * removed before the files are gone.
     */
    public void clearCamMonIds(String fileWithContainedIds) {
        FbTokenHelper.deleteFcmTokenCompletely(appContext);
        setIAm(MODE_NOT_DECIDED);
        clearCameraStorage();
        ConsentUtils.geofenceRegistrationRemoveAllGeofences(appContext);
        Log2.rootTree.d("Clearing camera and monitor IDs");
        this.cameraId = null;
        this.monitorId = null;
        SharedPreferences sp = appContext.getSharedPreferences(fileWithContainedIds, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.remove("cameraId");
        e.remove("monitorId");
        e.apply();
    }

    /**
     * Camera storage is cleared even with no user signed in; the stored ID and the cache are
     * cleared only when one is.
     */
    public void clearCameraId(boolean deleteCameraStorage) {
        if (deleteCameraStorage)
            clearCameraStorage();
        String userId = getUserId();
        if (userId == null)
            return;
        Log2.rootTree.d("Clearing camera ID from shared preferences");
        SharedPreferences sp = appContext.getSharedPreferences(userId, Context.MODE_PRIVATE);
        sp.edit().remove("cameraId").apply();
        this.cameraId = null;
    }

    /**
     * Unlike clearCamMonIds, this leaves the camera ID, the FCM token and the camera storage
     * untouched.
     */
    public void clearMonitorId(String fileWithContainedIds) {
        setIAm(MODE_NOT_DECIDED);
        ConsentUtils.geofenceRegistrationRemoveAllGeofences(appContext);
        this.monitorId = null;
        SharedPreferences sp = appContext.getSharedPreferences(fileWithContainedIds, Context.MODE_PRIVATE);
        sp.edit().remove("monitorId").apply();
    }

    public void deleteMonitorIdentity(String sharedPrefsRoot) {
        Log2.rootTree.d("Deleting monitor identity...");
        NotificationUtils.deleteAllNotificationChannels(appContext);
        // The ID must be read before clearMonitorId nulls the cache. The Firestore delete is
        // started without waiting for it, and the local ID is cleared whatever its outcome.
        String id = getMonitorId();
        if (id != null) {
            FirebaseFirestore firestore = FirebaseFirestore.getInstance();
            firestore.collection("monitors").document(id).delete();
        }
        clearMonitorId(sharedPrefsRoot);
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    public String getAppVersionName(String defaultValue) {
        return (appVersionName == null)? defaultValue : appVersionName;
    }

    /**
     * A null result is not cached, so each call rereads the file until an ID is stored. The cache
     * is not tied to a user; setIAm(MODE_NOT_DECIDED) is what empties it.
     */
    public String getCameraId() {
        String userId = getUserId();
        if (userId == null)
            return null;
        if (cameraId == null) {
            SharedPreferences sp = appContext.getSharedPreferences(userId, Context.MODE_PRIVATE);
            cameraId = sp.getString("cameraId", null);
        }
        return cameraId;
    }

    public int getCameraOperationMode() {
        return this.cameraOperationMode;
    }

    public int getHdVideoUsage() {
        return hdVideoUsage;
    }

    /**
     * True while less than the timeout has passed since setHotImageLWaiting(true). With a timeout
     * of 30000 ms set at time t, the result is true at t+10000 and false from t+30000.
     */
    public boolean getHotImageLWaiting() {
        return (hotImageWaitingSince.getTime() + AppConfig.getInstance().MONITOR_TIMEOUT_LARGE_IMAGE() > System.currentTimeMillis());
    }

    /**
     * The role lives in the default preferences rather than the per-user file, but it reads as not
     * decided whenever nobody is signed in.
     */
    public int getIAm() {
        String userId = getUserId();
        if (userId == null)
            return MODE_NOT_DECIDED;

        SharedPreferences sp = PreferencesProvider.getDefaultSharedPreferences(appContext);
        return sp.getInt("iAm", MODE_NOT_DECIDED);
    }

    public int getInterstitialCount() {
        String userId = getUserId();
        if (userId == null)
            return 0;
        SharedPreferences sp = appContext.getSharedPreferences(userId, Context.MODE_PRIVATE);
        return sp.getInt("interstitialCounter", 0);
    }

    public String getLanguagePref() {
        String userId = getUserId();
        if (userId == null)
            return "";
        SharedPreferences sp = appContext.getSharedPreferences(userId, Context.MODE_PRIVATE);
        return sp.getString("language", "");
    }

    public String getMonitorId() {
        String userId = getUserId();
        if (userId == null)
            return null;
        if (monitorId == null) {
            SharedPreferences sp = appContext.getSharedPreferences(userId, Context.MODE_PRIVATE);
            monitorId = sp.getString("monitorId", null);
        }
        return monitorId;
    }

    public long getNoAds1YUntil() {
        return this.noAds1YUntil;
    }
    /**
     * Returns -1 both when no user is signed in and when no mode has been stored.
     */
    public int getPreferredDarkMode() {
        String userId = getUserId();
        if (userId == null)
            return -1;
        SharedPreferences sp = appContext.getSharedPreferences(userId, Context.MODE_PRIVATE);
        return sp.getInt("darkMode", -1);

    }

    public String getUserEmail() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser curUser = auth.getCurrentUser();
        if (curUser == null)
            return null;
        return curUser.getEmail();
    }

    /**
     * Side effect: with no user signed in, a stored role is reset to not decided, so any per-user
     * getter called after sign-out clears the role. This path does not null the cached IDs.
     */
    public String getUserId() {

        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser curUser = auth.getCurrentUser();
        if (curUser == null) {
            SharedPreferences sp = PreferencesProvider.getDefaultSharedPreferences(appContext);
            int iam = sp.getInt("iAm", MODE_NOT_DECIDED);
            if (iam != MODE_NOT_DECIDED)
                sp.edit().putInt("iAm", MODE_NOT_DECIDED).apply();

            return null;
        }
        return curUser.getUid();
    }

    /**
     * Falls back to the email when the display name is null or empty, so the result can still be
     * null.
     */
    public String getUserName() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser curUser = auth.getCurrentUser();
        if (curUser == null)
            return null;
        String name = curUser.getDisplayName();
        if (name == null || name.isEmpty())
            name = curUser.getEmail();
        return name;
    }


    /**
     * Reads, increments and stores the counter, then returns the new value; for example, a stored
     * 4 becomes 5. apply writes asynchronously, but later reads through the same SharedPreferences
     * already see the new value.
     */
    public int incInterstitialCount() {
        String userId = getUserId();
        if (userId == null)
            return 0;
        SharedPreferences sp = appContext.getSharedPreferences(userId, Context.MODE_PRIVATE);
        int counter = sp.getInt("interstitialCounter", 0);
        sp.edit().putInt("interstitialCounter", ++counter).apply();
        Log2.rootTree.d("Interstitial counter raised to %s", counter);
        return counter;
    }

    /**
     * True only when an entry exists and its timeout has not yet passed. As a side effect, an
     * entry with a null date or an elapsed timeout is removed.
     */
    public boolean isAlarmImageLWating(String metaFileName) {
        synchronized (alarmImageWaitingSince) {
            int index = findAlarmImageLWaitingSince(metaFileName);
            if (index >= 0) {
                Date waited = this.alarmImageWaitingSince.get(index).second;
                if (waited == null) {
                    this.alarmImageWaitingSince.remove(index);
                    return false;
                }
                final boolean waitRet = waited.getTime() + AppConfig.getInstance().MONITOR_TIMEOUT_LARGE_IMAGE() > System.currentTimeMillis();
                if (!waitRet)
                    this.alarmImageWaitingSince.remove(index);
                return waitRet;
            }
        }
        return false;
    }

    /**
     * An expiry equal to the current millisecond already counts as unpaid.
     */
    public boolean isPaidAccount() {
        long now = System.currentTimeMillis();
        boolean paidAccount = noAds1YUntil > now;
        return paidAccount;
    }

    public boolean isStartAfterBoot() {
        SharedPreferences sp = appContext.getSharedPreferences("cz.renrotix.securitycamera.config_hw", Context.MODE_PRIVATE);
        return sp.getBoolean("cameraStartOnBoot", false);
    }

    /**
     * Once loaded, later calls return at once, even if a different user signs in afterwards. The
     * two preference keys are shared with setNoAds1YUntil and setHdVideoUsage.
     */
    public void loadPurchases() {
        if (purchasesLoaded)
            return;
        String userId = getUserId();
        if (userId == null)
            return;
        SharedPreferences sp = appContext.getSharedPreferences(userId, Context.MODE_PRIVATE);
        noAds1YUntil = sp.getLong("readGridGroupingCounter2", 0L);
        hdVideoUsage = sp.getInt("countAlfaBarrier", 0);
        purchasesLoaded = true;
    }

    public void resetInterstitialCount() {
        String userId = getUserId();
        if (userId == null)
            return;
        SharedPreferences sp = appContext.getSharedPreferences(userId, Context.MODE_PRIVATE);
        sp.edit().putInt("interstitialCounter", 0).apply();
    }

    public static void registerAuthListenerWithLifecycle(LifecycleOwner host, FirebaseAuth.IdTokenListener listener) {
        FirebaseAuth fbAuth = FirebaseAuth.getInstance();
        FirebaseAuthObserver obs = new FirebaseAuthObserver(fbAuth, listener);
        host.getLifecycle().addObserver(obs);
    }

    /**
     * Any existing entry is replaced by one stamped now, so the wait restarts and the name moves
     * to the end of the list.
     */
    public void setAlarmImageWaitingSince(String metaFileName) {
        synchronized (alarmImageWaitingSince) {
            int index = findAlarmImageLWaitingSince(metaFileName);
            if (index >= 0)
                this.alarmImageWaitingSince.remove(index);
            final Pair<String, Date> p = new Pair<>(metaFileName, new Date());
            this.alarmImageWaitingSince.add(p);
        }
    }

    /**
     * Unlike setMonitorId, this does not change the role. With no user signed in, the cache is not
     * updated either.
     */
    public void setCameraId(String id) {
        String userId = getUserId();
        if (userId == null)
            return;
        SharedPreferences sp = appContext.getSharedPreferences(userId, Context.MODE_PRIVATE);
        sp.edit().putString("cameraId", id).apply();
        this.cameraId = id;
    }

    public void setCameraOperationMode(int v) {
        // Values outside the three modes (0 service, 1 application, 2 mixed) are ignored silently,
        // without updating the field or the preferences.
        if (v == 0 || v == 1 || v == 2) {
            this.cameraOperationMode = v;
            SharedPreferences sp = appContext.getSharedPreferences("cz.renrotix.securitycamera.config_hw", Context.MODE_PRIVATE);
            sp.edit().putInt("cameraOperationMode", cameraOperationMode).apply();
        }
    }

    /**
     * The field is updated even with no user signed in, but the value is persisted only when one
     * is.
     */
    public void setHdVideoUsage(int hdVideoUsage) {
        this.hdVideoUsage = hdVideoUsage;
        String userId = getUserId();
        if (userId == null)
            return;
        SharedPreferences sp = appContext.getSharedPreferences(userId, Context.MODE_PRIVATE);
        sp.edit().putInt("countAlfaBarrier", this.hdVideoUsage).apply();
    }

    public void setHotImageLWaiting(boolean wait) {
        this.hotImageWaitingSince = wait ? new Date() : new Date(0);
    }

    /**
     * Any other value, and camera or monitor while nobody is signed in, is ignored.
     */
    public void setIAm(int val) {
        if (val == MODE_NOT_DECIDED) {
            PreferencesProvider.getDefaultSharedPreferences(appContext).edit().putInt("iAm", val).apply();
            // every sign-out resets the role: the next user's IDs are read from that user's file
            this.cameraId = null;
            this.monitorId = null;
            Log2.rootTree.d("Now I am NOT_DECIDED");
        } else if ((val == MODE_CAMERA || val == MODE_MONITOR) && getUserId() != null) {
            PreferencesProvider.getDefaultSharedPreferences(appContext).edit().putInt("iAm", val).apply();
            if (val == MODE_CAMERA)
                Log2.rootTree.d("Now I am CAMERA");
            else
                Log2.rootTree.d("Now I am MONITOR");
        }
    }

    public void setLanguagePref(String language) {
        String userId = getUserId();
        if (userId == null)
            return;
        SharedPreferences sp = appContext.getSharedPreferences(userId, Context.MODE_PRIVATE);
        // A null or empty language removes the key, so getLanguagePref returns "" again.
        if (language != null && !language.isEmpty())
            sp.edit().putString("language", language).apply();
        else
            sp.edit().remove("language").apply();
    }

    public void setMonitorId(String id) {
        String userId = getUserId();
        if (userId == null)
            return;
        SharedPreferences sp = appContext.getSharedPreferences(userId, Context.MODE_PRIVATE);
        sp.edit().putString("monitorId", id).apply();
        // setIAm requires a signed-in user, which the check above has already ensured.
        setIAm(MODE_MONITOR);
        this.monitorId = id;
    }

    /**
     * Same pattern as setHdVideoUsage: the field is always updated, and the value is persisted
     * only with a user.
     */
    public void setNoAds1YUntil(long noAds1YUntil) {
        this.noAds1YUntil = noAds1YUntil;
        String userId = getUserId();
        if (userId == null)
            return;
        SharedPreferences sp = appContext.getSharedPreferences(userId, Context.MODE_PRIVATE);
        sp.edit().putLong("readGridGroupingCounter2", this.noAds1YUntil).apply();
    }

    public void setPreferredDarkMode(int mode) {
        String userId = getUserId();
        if (userId == null)
            return;
        SharedPreferences sp = appContext.getSharedPreferences(userId, Context.MODE_PRIVATE);
        sp.edit().putInt("darkMode", mode).apply();
    }

    public void setStartAfterBoot(boolean start) {
        SharedPreferences sp = appContext.getSharedPreferences("cz.renrotix.securitycamera.config_hw", Context.MODE_PRIVATE);
        sp.edit().putBoolean("cameraStartOnBoot", start).apply();
    }

    /**
     * Ads are shown only when the config allows them and the ad-free expiry has passed. Before
     * loadPurchases succeeds, the expiry is 0, so the account counts as unpaid.
     */
    public boolean showAds() {
        boolean show = !AppConfig.getInstance().DO_NOT_SHOW_ADS();
        long now = System.currentTimeMillis();
        boolean paidAccount = noAds1YUntil > now;
        return !paidAccount && show;
    }

    public void unsetAlarmImageWaitingSince(String metaFileName) {
        synchronized (alarmImageWaitingSince) {
            int index = findAlarmImageLWaitingSince(metaFileName);
            // The log runs inside the lock and reports -1 when no entry matched.
            Log2.rootTree.d("+++ unsetAlarmImageWaitingSince " + metaFileName + ", index " + index);
            if (index >= 0)
                this.alarmImageWaitingSince.remove(index);
        }
    }

    /**
     * The role reset drops the cached IDs, but the IDs stored in the per-user file stay for that
     * user's next sign-in.
     */
    public void userSignedOut() {
        setIAm(MODE_NOT_DECIDED);
        NotificationUtils.deleteAllNotificationChannels(appContext);
        ConsentUtils.geofenceRegistrationRemoveAllGeofences(appContext);
    }
    /**
     * Immutable value holder whose equality and hash cover all three fields.
     */
    public static final class RtcData {
        private final String roomId;
        private final org.json.JSONObject data;
        private final long ts;

        public RtcData(String roomId,
            org.json.JSONObject data,
            long ts) {
            super();
            this.roomId = roomId;
            this.data = data;
            this.ts = ts;
        }

        public org.json.JSONObject data() {
            return data;
        }

        @Override
        public final boolean equals(Object o) {
            if (o instanceof RtcData) {
                RtcData other = (RtcData) o;
                return ts == other.ts 
                    && java.util.Objects.equals(roomId, other.roomId)
                    && java.util.Objects.equals(data, other.data);
            }
            return false;
        }
        @Override
        public final int hashCode() {
            // The timestamp is folded to an int the same way Long.hashCode folds it, then mixed
            // with the other two hashes using the multiplier 31.
            return ((int)(ts ^ (ts >>> 32)) * 31 + java.util.Objects.hashCode(roomId)) * 31 + java.util.Objects.hashCode(data);
        }
        public String roomId() {
            return roomId;
        }
        @Override
        public final String toString() {
            // Field names are paired with values by position, producing, for example,
            // "RtcData[roomId=r1, data={}, ts=5]".
            String[] f = "roomId;data;ts".split(";");
            Object[] o = new Object[]{roomId, data, ts};
            StringBuilder sb = new StringBuilder();
            sb.append(RtcData.class.getSimpleName());
            sb.append("[");
            for (int i = 0; i < f.length; i++) {
                sb.append(f[i]).append("=").append(o[i]);
                if (i != f.length - 1)
                    sb.append(", ");
            }
            return sb.append("]").toString();
        }
        public long ts() {
            return ts;
        }
    }

}
