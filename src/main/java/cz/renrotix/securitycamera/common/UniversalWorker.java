/*
 * Runs many background jobs under WorkManager in one Worker. doWork reads a tag from the input
 * data and hands off to one private routine, whose return value becomes the job's Result. The
 * routines register this device as a camera or a monitor in Firestore, take a signed-in user
 * through first setup and invitation acceptance, tear down camera mode, refresh Firebase tokens,
 * and measure upload or download speed with OkHttp. Firestore and Task calls are made blocking
 * with Tasks.await and timeouts, since doWork runs on a background thread. Outcomes reach callers
 * as output or progress Data keyed "resultCode", "exportProgress" and "extraDownloadSpeedKbps", or
 * as Realtime Database writes under states/userId/cameraId.
 */
package cz.renrotix.securitycamera.common;

import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.messaging.FirebaseMessaging;

import cz.renrotix.securitycamera.camera.CameraService;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.Pipe;

import org.json.JSONObject;

import unnamed.FileStorage;
import unnamed.CameraStates;
import unnamed.CameraUtils;
import unnamed.CrashReporter;
import unnamed.ErrorReporter;
import unnamed.FbTokenHelper;
import unnamed.Log2;
import unnamed.ProgressState;
import com.firebase.ui.auth.AuthUI;
import unnamed.SpeedCallback;
import unnamed.StringResources;
import unnamed.StringUtils;

public class UniversalWorker extends Worker {

    //////// work manager tags
    public static final String TAG_START_CAMERA_SERVICE = "startCameraService";
    /**
     * doWork compares each TAG value with the string stored under the
     * "cz.renrotix.securitycamera.workerManagerTag" input key, and an input with no match or no
     * tag ends with Result.failure. scheduleIdTokenRefresh enqueues TAG_ID_TOKEN_REFRESH itself.
     */
    public static final String TAG_DISPOSE_CAMERA = "disposeCamera";
    public static final String TAG_FB_TOKEN_UPDATE = "fbTokenUpdate";
    public static final String TAG_REGISTER_CAMERA = "registerCamera";
    public static final String TAG_REGISTER_MONITOR = "registerMonitor";
    public static final String TAG_ID_TOKEN_REFRESH = "idTokenRefresh";
    public static final String TAG_AFTER_SCREEN_SLIDE = "afterScreenSlide";
    public static final String TAG_MEASURE_CAM_CONNECTION = "measureCamConnection";
    public static final String TAG_MEASURE_MON_CONNECTION = "measureMonConnection";
    public static final String TAG_MEASURE_CAM_PING = "measureCamPing";

    /**
     * afterScreenSlide writes these codes under "resultCode" and returns each of them with
     * Result.success. The caller must read the code to tell a failed later step from a full
     * success, which also returns success but with code 0. Codes -1 and -2 come with
     * Result.failure instead.
     */
    public static final int RESULTCODE_SUCC_SKIPPED_OWN = 1;
    public static final int RESULTCODE_SUCC_INVITATION_NOT_FOUND = 2;
    public static final int RESULTCODE_FAIL_ACCEPT_INVITATION = 3;
    public static final int RESULTCODE_FAIL_STOP_CAMERA_SERVICE = 4;
    public static final int RESULTCODE_FAIL_SWITCH_TO_MONITOR = 5;
    public static final int RESULTCODE_FAIL_REFRESH_CLAIMS = 6;


    /**
     * Request body fed through an okio Pipe: one thread writes into sink() while OkHttp, in
     * writeTo, copies everything from the pipe's source to the connection. The pipe holds at most
     * 8192 bytes, so the writer blocks until OkHttp drains it. writeTo returns only once the
     * writer closes the sink, so a body that is never closed keeps the call waiting until its
     * timeout. Each instance serves a single request, because its pipe can be read only once.
     */
    public static final class PipeRequestBody extends RequestBody {
        public static final MediaType MEDIA_TYPE_MARKDOWN = MediaType.get("text/x-markdown; charset=utf-8");

        private final Pipe pipe = new Pipe(8192);
        private final BufferedSink sink;

        public PipeRequestBody() {
            // Buffered wrapper over the pipe's sink; written bytes sit in this buffer until it
            // fills, is flushed or is closed, and only then enter the pipe.
            this.sink = Okio.buffer(pipe.sink());
        }

        @Override
        public MediaType contentType() {
            return MEDIA_TYPE_MARKDOWN;
        }

        public BufferedSink sink() {
            return sink;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // writeAll returns at end of stream, which the pipe signals only after the writer side
            // has been closed.
            sink.writeAll(pipe.source());
        }
    }

    /**
     * Time in ms of the last progress update that sendDownloadProgress let through. It starts at
     * 0, so the first update always passes the 500 ms check, and all download callbacks of one
     * worker instance share it.
     */
    private long lastMeasureConnSentTs;

    public UniversalWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Data inData = getInputData();
        String workerTag = inData.getString("cz.renrotix.securitycamera.workerManagerTag");

        Log2.rootTree.d("Worker job: %s", workerTag);

        Context context = getApplicationContext();

        if (TAG_START_CAMERA_SERVICE.equals(workerTag)) {
            CameraService.startAfterBoot(context);
            return Result.success();
        } else if (TAG_DISPOSE_CAMERA.equals(workerTag)) {
            disposeCamera(context);
            return Result.success();
        } else if (TAG_FB_TOKEN_UPDATE.equals(workerTag)) {
            return fbTokenUpdate(context, inData.getString("cz.renrotix.securitycamera.token"));
        } else if (TAG_MEASURE_CAM_CONNECTION.equals(workerTag)) {
            return measureCamConnection(inData.getString("uploadUrl"));
        } else if (TAG_MEASURE_MON_CONNECTION.equals(workerTag)) {
            return measureMonConnection(inData.getString("downloadUrl"));
        } else if (TAG_MEASURE_CAM_PING.equals(workerTag)) {
            // Data keeps a long as a Long; any other type or a missing key falls back to 0, which
            // is then written as the ping value.
            Object pingTime = inData.getKeyValueMap().get("pingTime");
            long pingTimeValue = ((Number) (pingTime instanceof Long ? pingTime : 0L)).longValue();
            return measureComPing(inData.getString("requestId"), pingTimeValue);
        } else if (TAG_REGISTER_CAMERA.equals(workerTag)) {
            return registerCamera();
        } else if (TAG_REGISTER_MONITOR.equals(workerTag)) {
            return registerMonitor();
        } else if (TAG_AFTER_SCREEN_SLIDE.equals(workerTag)) {
            return afterScreenSlide(inData);
        } else if (TAG_ID_TOKEN_REFRESH.equals(workerTag)) {
            return idTokenRefresh();
        } else {
            return Result.failure();
        }
    }

    /**
     * Waits up to 60 s for FbTokenHelper.updateFbToken. A failed or timed-out task returns retry,
     * so WorkManager runs the job again under its backoff policy. An interrupt returns failure and
     * is not retried, and a null token fails at once without calling the helper.
     */
    private ListenableWorker.Result fbTokenUpdate(Context context, String fbToken) {
        Log2.rootTree.d("Starting to update token, thread %s", StringUtils.currentThreadName());
        if (fbToken == null) {
            return Result.failure();
        }
        Task<Void> task = FbTokenHelper.updateFbToken(context, fbToken);
        try {
            Tasks.await(task, 60, TimeUnit.SECONDS);
            Log2.rootTree.d("Token update done");
            return Result.success();
        } catch (ExecutionException | TimeoutException e) {
            Log2.rootTree.e("Error updating token, will retry: %s", e.getMessage());
            return Result.retry();
        } catch (InterruptedException e) {
            Log2.rootTree.e("Error updating token: %s", e.getMessage());
            return Result.failure();
        }
    }

    /**
     * Drops local camera state and then registers again. It calls clearCameraId(false), deletes
     * the FCM token with a 15 s wait and clears all file storages; errors in the last two are only
     * logged, so the steps continue. The final getCameraFbToken goes through registerCameraTask,
     * which re-reads the camera id, so adding a new camera or updating the old one depends on what
     * clearCameraId left in settings. Exceptions from that registration propagate to the caller.
     */
    private void clearLocalCamera() throws Exception {
        //clear app settings
        AppSettings.getInstance(getApplicationContext()).clearCameraId(false);
        //remove fb token
        Log2.rootTree.d("Deleting fb token");
        try {
            // A failure or timeout here is logged only; registration goes on with whatever token
            // FbTokenHelper returns next.
            Tasks.await(FirebaseMessaging.getInstance().deleteToken(), 15, TimeUnit.SECONDS);
            Log2.rootTree.d("Firebase token deleted");
        } catch (Exception e) {
            Log2.rootTree.e("Error deleting Firebase token");
        }

        //clear all camera storages
        Log2.rootTree.d("Deleting camera storage");
        try {
            FileStorage.getInstance(getApplicationContext()).clearAllStorages(getApplicationContext());
        } catch (Exception e) {
            Log2.rootTree.e(e, "Error deleting camera storage");
        }
        //write fb token to firebase
        getCameraFbToken();
    }

    private void addNewCameraToServer(String fbToken) throws Exception {
        Log2.rootTree.d("Adding new camera to firestore");
        AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();

        String userId = appSettings.getUserId();
        if (userId == null) {
            ErrorReporter.report("UserId is null");
            return;
        }

        Map<String, Object> cam = new HashMap();
        cam.put("userId", userId);
        cam.put("fbToken", fbToken);
        cam.put("name", Build.MODEL);
        cam.put("owner", appSettings.getUserName());
        cam.put("created", FieldValue.serverTimestamp());
        cam.put("settings", null);
        cam.put("status", null);
        cam.put("sharings", null);
        cam.put("model", Build.MODEL);
        cam.put("manufacturer", Build.MANUFACTURER);

        Task<DocumentReference> task = firestore.collection("cameras").add(cam);
        Tasks.await(task, 15, TimeUnit.SECONDS);
        String cameraId = task.getResult().getId();
        Log2.rootTree.d("New camera successfully written %s", cameraId);
        //save cameraId
        appSettings.setCameraId(cameraId);
        afterCameraRegistration(cameraId);
    }

    /**
     * Refreshes a known camera document with update(), which in Firestore fails when the document
     * does not exist, so a deleted camera surfaces here as an exception. status is reset to null,
     * while name, owner and the other fields keep their stored values.
     */
    private void updateExistingCameraAtServer(String cameraId, String fbToken) throws Exception {
        Log2.rootTree.d("Refreshing existing camera in firestore %s", cameraId);
        Map<String, Object> settings = new HashMap();
        settings.put("fbToken", fbToken);
        settings.put("status", null);
        settings.put("model", Build.MODEL);
        settings.put("manufacturer", Build.MANUFACTURER);
        Task<Void> task = FirebaseFirestore.getInstance().collection("cameras").document(cameraId).update(settings);

        Tasks.await(task, 15, TimeUnit.SECONDS);
        Log2.rootTree.d("Existing camera refreshed");
        afterCameraRegistration(cameraId);
    }

    /**
     * Shared tail of both registration paths. It flags the token as stored, sets the mode to
     * camera and saves the device model as camName in the camera's own preferences file, named by
     * CameraUtils.getCamStatePrefsName; apply() writes that file asynchronously.
     */
    private void afterCameraRegistration(String cameraId) {
        FbTokenHelper.setFbTokenStored(getApplicationContext(), true);
        AppSettings.getInstance(getApplicationContext()).setIAm(AppSettings.MODE_CAMERA);
        getApplicationContext().getSharedPreferences(CameraUtils.getCamStatePrefsName(cameraId),
                Context.MODE_PRIVATE).edit().putString("camName", Build.MODEL).apply();
    }

    /**
     * Takes one of three paths. With no saved camera id it registers a new camera. With an id
     * whose document exists it updates that document. With an id whose document is missing it
     * clears local data first and then registers again. Any exception escaping these steps,
     * including one from clearLocalCamera inside the inner catch, reaches the outer catch and
     * gives failure without retry.
     */
    private ListenableWorker.Result registerCamera() {
        Log2.rootTree.d("Starting camera registration process, thread %s", StringUtils.currentThreadName());
        try {
            String cameraId = AppSettings.getInstance(getApplicationContext()).getCameraId();
            if (cameraId == null) {
                getCameraFbToken();
            } else {
                //camera seems to be registered already, check the server
                Log2.rootTree.d("We already have cameraId %s, trying to find camera at server", cameraId);
                FirebaseFirestore firestore = FirebaseFirestore.getInstance();
                try {
                    Task<DocumentSnapshot> task = firestore.collection("cameras").document(cameraId).get();
                    Tasks.await(task, 15, TimeUnit.SECONDS);

                    DocumentSnapshot document = task.getResult();
                    if (document != null && document.exists()) {
                        Log2.rootTree.d("Camera found at server, will will update this later");
                        //will be updated
                        getCameraFbToken();
                    } else {
                        Log2.rootTree.d("Camera not found at server, clearing previous data");
                        clearLocalCamera();
                    }
                } catch (Exception e) {
                    // Tasks.await wraps a task's error in ExecutionException, so a Firestore error
                    // is checked both directly and as the cause. Any Firestore error, not only a
                    // missing document, is treated as the camera being gone. Other errors, such as
                    // a TimeoutException, fail without touching local data.
                    if (e instanceof FirebaseFirestoreException || e.getCause() instanceof FirebaseFirestoreException) {
                        Log2.rootTree.d("Camera not found at server, clearing previous data");
                        clearLocalCamera();
                    } else {
                        Log2.rootTree.e("Error checking camera at server: %s", e.getMessage());
                        return Result.failure();
                    }
                }
            }
            return Result.success();
        } catch (Exception e) {
            Log2.rootTree.e("Error when registering camera: %s", e.getMessage());
            return Result.failure();
        }
    }

    /**
     * Waits up to 15 s for a token from FbTokenHelper and passes it to registerCameraTask. It is
     * shared by first registration, re-registration after clearing, and the refresh of an existing
     * camera.
     */
    private void getCameraFbToken() throws Exception {
        Log2.rootTree.d("Getting token...");
        Task<String> task = FbTokenHelper.getFbTokenWhenRegistering(getApplicationContext());
        Tasks.await(task, 15, TimeUnit.SECONDS);
        String token = task.getResult();
        Log2.rootTree.d("Token obtained %s", CameraUtils.shortenString(token, 30));
        registerCameraTask(token);
    }

    /**
     * Reads the camera id afresh instead of taking it from the caller, so after clearLocalCamera
     * it sees the cleared state.
     */
    private void registerCameraTask(String fbToken) throws Exception {
        Log2.rootTree.d("Starting camera registration...");
        AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
        String cameraId = appSettings.getCameraId();
        if (cameraId == null) {
            addNewCameraToServer(fbToken);
        } else {
            updateExistingCameraAtServer(cameraId, fbToken);
        }
    }

    /**
     * Thin wrapper over registerMonitorDo: any exception becomes failure, with no retry.
     */
    private ListenableWorker.Result registerMonitor() {
        Log2.rootTree.d("Starting monitor registration process, thread %s", StringUtils.currentThreadName());
        try {
            registerMonitorDo(getApplicationContext());
            return Result.success();
        } catch (Exception e) {
            Log2.rootTree.e("Error when registering monitor: %s", e.getMessage());
            return Result.failure();
        }
    }

    /**
     * Registers or refreshes this device as a monitor document in "monitors". It waits for a
     * token, reads the user's document in "users", and copies that document's sharings and
     * providing maps into the record only when they are present. With no saved monitor id it adds
     * a new document with created and saves the new id. Otherwise set with merge overwrites only
     * the keys in the map and keeps other fields, and only this branch sets the mode to monitor.
     * Each await has a 15 s limit, and errors propagate to the caller.
     */
    private void registerMonitorDo(Context context) throws Exception {
        Log2.rootTree.d("Getting token...");
        Task<String> task = FbTokenHelper.getFbTokenWhenRegistering(context);
        Tasks.await(task, 15, TimeUnit.SECONDS);
        String token = task.getResult();
        Log2.rootTree.d("Token obtained %s", CameraUtils.shortenString(token, 30));

        //read user's sharings
        Log2.rootTree.d("FB token ready, reading user sharings");
        AppSettings appSettings = AppSettings.getInstance(context);
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        Task<DocumentSnapshot> taskRead = firestore.collection("users").document(appSettings.getUserId()).get();
        Tasks.await(taskRead, 15, TimeUnit.SECONDS);
        DocumentSnapshot document = taskRead.getResult();

        //prepare monitor map
        Map<String, Object> monitor = new HashMap();
        monitor.put("userId", appSettings.getUserId());
        monitor.put("fbToken", token);
        monitor.put("model", Build.MODEL);
        monitor.put("manufacturer", Build.MANUFACTURER);
        monitor.put("appCode", appSettings.getAppVersionCode());
        monitor.put("androidVer", Build.VERSION.RELEASE);
        monitor.put("lastRun", FieldValue.serverTimestamp());

        //sharings
        HashMap sharings = (HashMap) document.get("sharings");
        // An absent map is left out of the record rather than written as null, so on the merge
        // path an earlier stored copy stays untouched.
        if (sharings != null) {
            monitor.put("sharings", sharings);
        }
        //providing
        HashMap providing = (HashMap) document.get("providing");
        if (providing != null) {
            monitor.put("providing", providing);
        }

        String monitorId = appSettings.getMonitorId();
        if (monitorId == null) {
            Log2.rootTree.d("Writing new monitor to firestore");
            //prepare completely new monitor map
            monitor.put("created", FieldValue.serverTimestamp());
            Task<DocumentReference> taskWrite = firestore.collection("monitors").add(monitor);
            Tasks.await(taskWrite, 15, TimeUnit.SECONDS);
            Log2.rootTree.d("New monitor successfully written");
            //save monitorId
            appSettings.setMonitorId(taskWrite.getResult().getId());
        } else {
            Log2.rootTree.d("Updating current monitor in firestore");
            //merge existing monitor data
            Task<Void> taskUpdate = firestore.collection("monitors").document(monitorId).set(monitor, SetOptions.merge());
            Tasks.await(taskUpdate, 15, TimeUnit.SECONDS);
            Log2.rootTree.d("Current monitor successfully updated");
            appSettings.setIAm(AppSettings.MODE_MONITOR);
        }
        // Both paths reach this only after their write has been awaited, so the flag is set only
        // once the monitor record holds this token.
        FbTokenHelper.setFbTokenStored(context, true);
    }

    /**
     * getIdToken(true) forces a new ID token from the server even while the cached one is valid,
     * and that reloads custom claims such as the logged country. No user, a failure or the 10 s
     * timeout all give failure without retry, since every Throwable is caught.
     */
    private ListenableWorker.Result idTokenRefresh() {
        try {
            Log2.rootTree.d("Refreshing idToken...");
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user == null) {
                Log2.rootTree.e("No authenticated user");
                return Result.failure();
            }
            Task<GetTokenResult> task = user.getIdToken(true);
            Tasks.await(task, 10, TimeUnit.SECONDS);
            GetTokenResult tokenResult = task.getResult();
            Log2.rootTree.d("Refreshing idToken done, country in claims: %s", tokenResult.getClaims().get("country"));
            return Result.success();
        } catch (Throwable e) {
            Log2.rootTree.e("Refreshing idToken failed");
            return Result.failure();
        }
    }

    /**
     * Enqueues this same worker class as a one-time job carrying TAG_ID_TOKEN_REFRESH, to run
     * after delaySec seconds; doWork then sends it to idTokenRefresh. Scheduling errors are only
     * logged, so the caller goes on either way.
     */
    private void scheduleIdTokenRefresh(int delaySec) {
        try {
            Map<String, Object> inputValues = new LinkedHashMap();
            inputValues.put("cz.renrotix.securitycamera.workerManagerTag", TAG_ID_TOKEN_REFRESH);
            OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(UniversalWorker.class);
            Data inputData = new Data(inputValues);
            Data.toByteArrayInternal(inputData);
            builder.setInputData(inputData);
            OneTimeWorkRequest request = builder.setInitialDelay(delaySec, TimeUnit.SECONDS).build();
            WorkManager.getInstance(getApplicationContext()).enqueue(request);
        } catch (Exception e) {
            Log2.rootTree.e("Error registering id token refresh flow: %s", e.getMessage());
        }
    }

    /**
     * Setup after sign-in, run in stages that each publish progress. The stages are country lookup
     * and the user record, then, when an invitation id is present, stopping the camera service,
     * switching to monitor mode, accepting the invitation and refreshing claims. Failures before
     * the invitation stages return Result.failure with resultCode -1 or -2, and failures in the
     * invitation stages return Result.success with a RESULTCODE_ value. A full run returns success
     * with 0. Progress goes 33, 67 without an invitation and 15, 30, 45, 60, 75, 90 with one.
     */
    private ListenableWorker.Result afterScreenSlide(Data inData) {
        Log2.rootTree.d("Starting after screen slide process, thread %s", StringUtils.currentThreadName());

        String invitationId = inData.getString("invitationId");
        String country = inData.getString("countryName");

        Log2.rootTree.d("+++ Data incoming: invitationId: %1$s, country: %2$s", invitationId, country);
        // Without a country from the caller, it asks the server through NetWheel with a 10 s
        // limit. A forbidden country ends the job at once with failure code -2. Any other error is
        // only logged, and the flow continues with no country, so the user record is written
        // without one and no token refresh is scheduled.
        if (country == null || country.isEmpty()) {
            Task<JSONObject> taskInitVal = NetWheel.getInstance(getApplicationContext()).sendToHttpRequest("initialValidation");
            try {
                JSONObject response = Tasks.await(taskInitVal, 10, TimeUnit.SECONDS);
                if (response.optBoolean("isForbiddenCountry")) {
                    Map<String, Object> result = new LinkedHashMap();
                    result.put("resultCode", -2);
                    Data outData = new Data(result);
                    Data.toByteArrayInternal(outData);
                    return Result.failure(outData);
                } else {
                    country = response.optString("country", "");
                }
            } catch (Exception e) {
                Log2.rootTree.e("Error when getting initial validation: %s", e.getMessage());
            }
        }

        ProgressState state = new ProgressState(12);
        Map<String, Object> progressValues = state.values;
        state.setStep(0);
        progressValues.put("exportProgressText", "");

        Context context = getApplicationContext();

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        FirebaseUser authUser = FirebaseAuth.getInstance().getCurrentUser();
        // An empty invitation id counts as none; this flag also picks the progress step values
        // below.
        boolean hasInvitation = (invitationId != null && !invitationId.isEmpty());

        try {
            if (authUser != null) {
                String uid = authUser.getUid();
                CrashReporter.getInstance().setUserId(uid);

                //write user record to firestore
                state.setStep(hasInvitation ? 15 : 33);
                progressValues.put("exportProgressText", context.getString(StringResources.intro_progress_user));
                setProgressAsync(state.toData());

                Log2.rootTree.d("Looking up user in firebase");
                // Only a missing user document gets written; an existing one is left unchanged,
                // including its country.
                Task<DocumentSnapshot> taskUser = firestore.collection("users").document(uid).get();
                Tasks.await(taskUser, 10, TimeUnit.SECONDS);

                DocumentSnapshot document = taskUser.getResult();
                if (document != null && document.exists()) {
                    Log2.rootTree.d("User was found in db");
                } else {
                    Log2.rootTree.d("User not found in db, storing him to firebase");
                    state.setStep(hasInvitation ? 30 : 67);
                    progressValues.put("exportProgressText", context.getString(StringResources.intro_progress_user));
                    setProgressAsync(state.toData());

                    Map<String, Object> toWrite = new HashMap();
                    toWrite.put("created", FieldValue.serverTimestamp());
                    if (authUser.getEmail() != null) {
                        toWrite.put("email", authUser.getEmail());
                    }
                    if (authUser.getDisplayName() != null) {
                        toWrite.put("displayName", authUser.getDisplayName());
                    }
                    if (authUser.getPhotoUrl() != null) {
                        toWrite.put("photoURL", authUser.getPhotoUrl().toString());
                    }
                    if (country != null && !country.isEmpty()) {
                        toWrite.put("country", country);
                    }
                    // Email, display name, photo URL and country are added only when known, so no
                    // field is written as null; created takes the server time.
                    Task<Void> taskSetUser = firestore.collection("users").document(uid).set(toWrite, SetOptions.merge());
                    Tasks.await(taskSetUser, 10, TimeUnit.SECONDS);
                    Log2.rootTree.d("User stored");

                    //refresh token to get country in claims
                    if (country != null && !country.isEmpty()) {
                        // Custom claims in an ID token change only when the token is reissued.
                        // This schedules a separate refresh job 10 s later, and only when a
                        // country was written.
                        scheduleIdTokenRefresh(10);
                    }
                }
            } else {
                throw new SCException("No authenticated user");
            }
        } catch (Throwable e) {
            Log2.rootTree.e("Error after screen slide: %s", e.getMessage());
            // Tasks.await throws TimeoutException itself, unwrapped, so a slow Firestore call maps
            // to code -1. Every other error maps to -2, including the missing user thrown above.
            if (e instanceof TimeoutException) {
                Map<String, Object> result = new LinkedHashMap();
                result.put("resultCode", -1);
                Data outData = new Data(result);
                Data.toByteArrayInternal(outData);
                return Result.failure(outData);
            } else if (e instanceof ExecutionException && e.getCause() != null) {
                Log2.rootTree.e("Error after screen slide cause: %s", e.getCause().getMessage());
            }
            Map<String, Object> result = new LinkedHashMap();
            result.put("resultCode", -2);
            Data outData = new Data(result);
            Data.toByteArrayInternal(outData);
            return Result.failure(outData);
        }

        // Without an invitation the job ends here with code 0, and the camera service and mode are
        // left as they are.
        if (!hasInvitation) {
            Log2.rootTree.d("No invitation");
            Map<String, Object> result = new LinkedHashMap();
            result.put("resultCode", 0);
            Data outData = new Data(result);
            Data.toByteArrayInternal(outData);
            return Result.success(outData);
        }

        //stopping camera service
        try {
            if (CameraService.isServiceRunning(context)) {
                Log2.rootTree.d("Stopping camera service");

                state.setStep(45);
                progressValues.put("exportProgressText", context.getString(StringResources.intro_progress_camera_service));
                setProgressAsync(state.toData());

                CameraService.stopCameraAppHard(context);
                //wait for result
                int maxWait = 15;
                // Polls once per second: each pass checks the service, then sleeps. The pass with
                // i = 14 throws right after its sleep without a further check, so the limit is
                // about 15 s. This timeout and any other error give
                // RESULTCODE_FAIL_STOP_CAMERA_SERVICE with success status.
                for (int i = 0; i < maxWait; i++) {
                    //still running?
                    if (!CameraService.isServiceRunning(context)) break;
                    Thread.sleep(1000);
                    if (i == maxWait - 1) {
                        throw new SCException("Timeout " + maxWait + " sec exceeded");
                    }
                }
            }
        } catch (Throwable e) {
            Log2.rootTree.e("Error stopping camera service: %s", e.getMessage());
            Map<String, Object> result = new LinkedHashMap();
            result.put("resultCode", RESULTCODE_FAIL_STOP_CAMERA_SERVICE);
            Data outData = new Data(result);
            Data.toByteArrayInternal(outData);
            return Result.success(outData);
        }

        //switch from none or camera to monitor
        try {
            AppSettings settings = AppSettings.getInstance(context);
            int iAm = settings.getIAm();
            // Only the not-decided and camera modes switch; a device already in monitor mode skips
            // registration. The mode is saved before registerMonitorDo, so if registration throws,
            // the mode stays monitor while code 5 is returned.
            if (iAm == AppSettings.MODE_NOT_DECIDED || iAm == AppSettings.MODE_CAMERA) {
                Log2.rootTree.d("Not in monitor mode, switching to monitor");
                state.setStep(60);
                progressValues.put("exportProgressText", context.getString(StringResources.intro_progress_monitor));
                setProgressAsync(state.toData());

                settings.setIAm(AppSettings.MODE_MONITOR);
                registerMonitorDo(context);
            }
        } catch (Throwable e) {
            Log2.rootTree.e("Error switching to monitor: %s", e.getMessage());
            Map<String, Object> result = new LinkedHashMap();
            result.put("resultCode", RESULTCODE_FAIL_SWITCH_TO_MONITOR);
            Data outData = new Data(result);
            Data.toByteArrayInternal(outData);
            return Result.success(outData);
        }

        //http request to accept invitation
        Log2.rootTree.d("Accepting invitation");
        try {
            state.setStep(75);
            progressValues.put("exportProgressText", context.getString(StringResources.intro_progress_invitation));
            setProgressAsync(state.toData());

            JSONObject obj = new JSONObject();
            CameraUtils.jsonPut(obj, "invitationId", invitationId);
            Tasks.await(NetWheel.getInstance(context).sendToCallable("acceptInvitationC", obj), 10, TimeUnit.SECONDS);
            Log2.rootTree.d("Invitation successfully accepted");
        } catch (Throwable e) {
            // Tasks.await wraps the callable's failure in ExecutionException, so the server's
            // error is read from the cause.
            if (e.getCause() != null) {
                Throwable serverError = e.getCause();
                // A NetWheelException with error code 1001 and the message "skipped_own" or
                // "invitation_not_found" is an expected outcome and maps to code 1 or 2. Any other
                // message, code or error, a timeout included, gives code 3.
                if (serverError instanceof NetWheel.NetWheelException && ((NetWheel.NetWheelException) serverError).getErrorCode() == 1001) {
                    if ("skipped_own".equals(serverError.getMessage())) {
                        Log2.rootTree.d("Skipping invitation to own camera");
                        Map<String, Object> result = new LinkedHashMap();
                        result.put("resultCode", RESULTCODE_SUCC_SKIPPED_OWN);
                        Data outData = new Data(result);
                        Data.toByteArrayInternal(outData);
                        return Result.success(outData);
                    } else if ("invitation_not_found".equals(serverError.getMessage())) {
                        Log2.rootTree.d("Invitation isn't already on server");
                        Map<String, Object> result = new LinkedHashMap();
                        result.put("resultCode", RESULTCODE_SUCC_INVITATION_NOT_FOUND);
                        Data outData = new Data(result);
                        Data.toByteArrayInternal(outData);
                        return Result.success(outData);
                    }
                }
            }
            Log2.rootTree.e("Error accepting invitation %1$s, cause %2$s", e.getMessage(), (e.getCause() == null ? "null" : e.getCause().getMessage()));
            Map<String, Object> result = new LinkedHashMap();
            result.put("resultCode", RESULTCODE_FAIL_ACCEPT_INVITATION);
            Data outData = new Data(result);
            Data.toByteArrayInternal(outData);
            return Result.success(outData);
        }

        //refresh the token so that claims reflect the accepted invitation
        Log2.rootTree.d("Refreshing claims in token");
        try {
            state.setStep(90);
            progressValues.put("exportProgressText", context.getString(StringResources.intro_progress_invitation));
            setProgressAsync(state.toData());

            // authUser is non-null here, because a null user already ended the job in the user
            // step. Forcing a new token makes its claims reflect the accepted invitation. A
            // failure gives code 6, while the invitation itself stays accepted.
            Task<GetTokenResult> task = authUser.getIdToken(true);
            Tasks.await(task, 10, TimeUnit.SECONDS);
        } catch (Throwable e) {
            Log2.rootTree.e("Refreshing claims in token failed");
            Map<String, Object> result = new LinkedHashMap();
            result.put("resultCode", RESULTCODE_FAIL_REFRESH_CLAIMS);
            Data outData = new Data(result);
            Data.toByteArrayInternal(outData);
            return Result.success(outData);
        }

        Map<String, Object> result = new LinkedHashMap();
        result.put("resultCode", 0);
        Data outData = new Data(result);
        Data.toByteArrayInternal(outData);
        return Result.success(outData);
    }

    /**
     * Ends camera mode on this device. When the camera operation mode is neither 0 nor 2, it asks
     * the camera thread to stop through a local broadcast; otherwise it stops the service hard. It
     * then polls the camera thread state every 500 ms for up to 60 s, ignoring interrupts, and
     * goes on once the state is 0 or less or the time is up. The camera id is cleared in every
     * case. Only a device that was in camera mode is reset to not decided, signed out through
     * AuthUI and told by broadcast to close the app.
     */
    private void disposeCamera(Context context) {
        Log2.rootTree.d("Starting to dispose camera, thread %s", StringUtils.currentThreadName());
        AppSettings settings = AppSettings.getInstance(context);
        if (settings.getCameraOperationMode() != 0 && settings.getCameraOperationMode() != 2) {
            //stop async, for now
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("cz.renrotix.securitycamera.broadcastStopCamStatusCameraThread"));
        } else {
            //stopped hard
            CameraService.stopCameraAppHard(context);
        }

        //wait for end
        long timeout = System.currentTimeMillis() + 60000; //60sec
        while (CameraStates.getCameraThreadState() > 0 && System.currentTimeMillis() < timeout) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ie) {
            }
        }
        Log2.rootTree.d("Service state is 0 now, clearing camera data");

        boolean resetIAM = false;
        // The decision is recorded in resetIAM, so sign-out and the close broadcast happen only
        // after the camera id is cleared.
        if (settings.getIAm() == AppSettings.MODE_CAMERA) {
            settings.setIAm(AppSettings.MODE_NOT_DECIDED);
            resetIAM = true;
        }

        settings.clearCameraId(true);

        if (resetIAM) {
            AuthUI.getInstance().signOut(context);
            Log2.rootTree.d("User signed out");
            //close application
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("cz.renrotix.securitycamera.broadcastCameraCloseApp"));
        }
        Log2.rootTree.d("Camera dispose done");
    }

    /**
     * Stores a ping sample in the Realtime Database under states/userId/cameraId/pingspeed.
     * p-<requestId> holds the pingTime from the input and q-<requestId> the server timestamp at
     * write, both keyed by the same request id. updateChildren changes only these two keys, and
     * the write is not awaited, so success returns before it reaches the server. A missing request
     * id, user id or camera id gives failure.
     */
    private ListenableWorker.Result measureComPing(String requestId, long pingTime) {
        if (requestId == null) return Result.failure();

        AppSettings settings = AppSettings.getInstance(getApplicationContext());
        String userId = settings.getUserId();
        String camId = settings.getCameraId();
        if (userId == null || camId == null) return Result.failure();

        // endTs is used only in the log line.
        long endTs = System.currentTimeMillis();
        Log2.rootTree.d("+++ Storing ping speed, startTs=%1$d, endTs=%2$dkbps", pingTime, endTs);

        Map<String, Object> toWrite = new HashMap();
        toWrite.put("p-" + requestId, pingTime);
        toWrite.put("q-" + requestId, ServerValue.TIMESTAMP);

        FirebaseDatabase.getInstance().getReference().child("states").child(userId).child(camId).child("pingspeed").updateChildren(toWrite);
        return Result.success();
    }

    /**
     * Measures upload speed to uploadUrl and publishes each step to the database through
     * storeUploadResult. An unparsable or missing URL stores -3 and still returns success. If the
     * first upload fails, its callback has already stored -1 and the job ends. Otherwise the later
     * uploads are sized from its speed: 1000 KB in 2000 ms is 8 × 1000 × 1,024,000 / 1024 / 2000 =
     * 4000 kbps, above 2000, so each later upload is 4000 KB. The final record is -2 with the
     * average if any later upload failed, or 100 with it.
     */
    private ListenableWorker.Result measureCamConnection(String uploadUrl) {
        okhttp3.HttpUrl url = uploadUrl == null ? null : okhttp3.HttpUrl.parse(uploadUrl);

        if (url == null) {
            Log2.rootTree.e("Cannot parse url and measure upload");

            storeUploadResult(-3, 0);
            return Result.success();
        }

        //one upload checks the connection, three more measure the average speed
        final int[] currentProgress = {0};
        // Single-element arrays let the lambdas update the counters, since captured locals must be
        // effectively final; both phases share them.
        final int[] failedCount = {0};
        final SpeedMeter speedMeter = new SpeedMeter();

        //make first call to determine if internet connecion exists
        getUploadSpeed(uploadUrl, 1000, 1, 8, (isSuccess, totalBytes, totalMilis) ->
                onCamUploadProgress(currentProgress, failedCount, speedMeter, isSuccess, totalBytes, totalMilis));
        if (failedCount[0] > 0) return Result.success();

        //make 3 more calls, with 4MB on a fast connection
        int uploadKbps = SpeedMeter.averageKbpsOf(speedMeter);
        // The 8 s call timeout bounds each upload: 4000 KB is 32,000 kbit, so an upload of that
        // size completes only above roughly 4000 kbps.
        getUploadSpeed(uploadUrl, uploadKbps > 2000 ? 4000 : 1000, 3, 8, (isSuccess, totalBytes, totalMilis) ->
                onCamUploadProgressAlt(currentProgress, speedMeter, failedCount, isSuccess, totalBytes, totalMilis));

        if (failedCount[0] == 4) {
            storeUploadResult(-1, 0);
        } else if (failedCount[0] > 0) {
            storeUploadResult(-2, SpeedMeter.averageKbpsOf(speedMeter));
        } else {
            storeUploadResult(100, SpeedMeter.averageKbpsOf(speedMeter));
        }
        return Result.success();
    }

    /**
     * Measures download speed from two fixed files under downloadUrl, file1m.bin once and
     * file4m.bin three times, and returns the outcome in output Data rather than the database. The
     * second phase runs even when the first download failed. All four failing gives -1 with 0
     * kbps, some failing gives -2 with the average of the successes, and none failing gives 100.
     * Intermediate progress goes out through sendDownloadProgress.
     */
    private ListenableWorker.Result measureMonConnection(String downloadUrl) {
        final int[] currentProgress = {0};
        final int[] failedCount = {0};
        final SpeedMeter speedMeter = new SpeedMeter();

        //download a small 1MB file to determine if internet connecion exists
        getDownloadSpeed(downloadUrl + "/file1m.bin",
                1, 8, (isSuccess, totalBytes, totalMilis) ->
                        onMonDownloadProgress(currentProgress, failedCount, speedMeter, isSuccess, totalBytes, totalMilis));
        //make other 3 calls with 4MB for vast download
        getDownloadSpeed(downloadUrl + "/file4m.bin",
                3, 8, (isSuccess, totalBytes, totalMilis) ->
                        onMonDownloadProgressAlt(currentProgress, speedMeter, failedCount, isSuccess, totalBytes, totalMilis));

        Map<String, Object> outData = new LinkedHashMap();
        if (failedCount[0] == 4) {
            outData.put("exportProgress", -1);
            outData.put("extraDownloadSpeedKbps", 0);
        } else if (failedCount[0] > 0) {
            outData.put("exportProgress", -2);
            outData.put("extraDownloadSpeedKbps", SpeedMeter.averageKbpsOf(speedMeter));
        } else {
            outData.put("exportProgress", 100);
            outData.put("extraDownloadSpeedKbps", SpeedMeter.averageKbpsOf(speedMeter));
        }
        Data resultData = new Data(outData);
        Data.toByteArrayInternal(resultData);
        return Result.success(resultData);
    }

    /**
     * Writes "u" as "progress;kbps", for example "50;8000", with the server timestamp in "ut"
     * under states/userId/cameraId/connspeed. Negative progress values carry the codes -1, -2 and
     * -3 used above. Nothing is written without both a user id and a camera id, and the write is
     * not awaited.
     */
    private void storeUploadResult(int progress, int kbps) {
        AppSettings settings = AppSettings.getInstance(getApplicationContext());
        String userId = settings.getUserId();
        String camId = settings.getCameraId();
        if (userId == null || camId == null) {
            return;
        }

        Log2.rootTree.d("+++ Storing upload speed, progress=%1$d, upload=%2$dkbps", progress, kbps);

        Map<String, Object> toWrite = new HashMap();
        toWrite.put("u", progress + ";" + kbps);
        toWrite.put("ut", ServerValue.TIMESTAMP);

        FirebaseDatabase.getInstance().getReference().child("states").child(userId).child(camId).child("connspeed").updateChildren(toWrite);
    }

    /**
     * Publishes download progress to WorkManager observers. A call within 500 ms of the last one
     * sent is dropped, not queued: a 50 update arriving 300 ms after 25 is skipped. The job's
     * output Data carries the final state.
     */
    private void sendDownloadProgress(int progress, int kbps) {
        //send at most one progress update per 500 ms
        if (System.currentTimeMillis() - lastMeasureConnSentTs < 500) return;
        lastMeasureConnSentTs = System.currentTimeMillis();

        Map<String, Object> outData = new LinkedHashMap();
        outData.put("exportProgress", progress);
        outData.put("extraDownloadSpeedKbps", kbps);
        Data progressData = new Data(outData);
        Data.toByteArrayInternal(progressData);
        setProgressAsync(progressData);
    }

    /**
     * Callback for the first upload. Progress advances by 25 per upload whether or not the upload
     * succeeds. A failure is counted, stores -1 and returns false. A success adds bytes and time
     * to the meter and stores the running average while progress is below 100, so the four uploads
     * store 25, 50 and 75, and measureCamConnection writes the final value.
     */
    private boolean onCamUploadProgress(int[] currentProgress, int[] failedCount, SpeedMeter speedMeter, boolean isSuccess, long totalBytes, long totalMilis) {
        currentProgress[0] += 25;
        if (!isSuccess) {
            failedCount[0]++;
            storeUploadResult(-1, 0);
            return false;
        }

        SpeedMeter.recordMeasure(speedMeter, totalBytes, totalMilis);

        Log2.rootTree.d("+++ On progress measuring %1$d%%, AVG speed=%2$.2f Mbps", currentProgress[0], 1F * SpeedMeter.averageKbpsOf(speedMeter) / 1024);
        if (currentProgress[0] < 100) {
            storeUploadResult(currentProgress[0], SpeedMeter.averageKbpsOf(speedMeter));
        }
        return true;
    }

    /**
     * Callback for the three later uploads. A failure only increments the count; progress still
     * advances and is stored with the average of the successes so far. For example, if the first
     * upload succeeds and the second fails, 50 is stored with the first upload's speed.
     */
    private boolean onCamUploadProgressAlt(int[] currentProgress, SpeedMeter speedMeter, int[] failedCount, boolean isSuccess, long totalBytes, long totalMilis) {
        currentProgress[0] += 25;
        if (isSuccess) {
            SpeedMeter.recordMeasure(speedMeter, totalBytes, totalMilis);
        } else {
            failedCount[0]++;
        }

        Log2.rootTree.d("+++ On progress measuring %1$d%%, AVG speed=%2$.2f Mbps", currentProgress[0], 1F * SpeedMeter.averageKbpsOf(speedMeter) / 1024);
        if (currentProgress[0] < 100) {
            storeUploadResult(currentProgress[0], SpeedMeter.averageKbpsOf(speedMeter));
        }
        return true;
    }

    /**
     * Download version of onCamUploadProgress that reports through sendDownloadProgress. A failure
     * sends -1 with 0 kbps, subject to the 500 ms throttle.
     */
    private boolean onMonDownloadProgress(int[] currentProgress, int[] failedCount, SpeedMeter speedMeter, boolean isSuccess, long totalBytes, long totalMilis) {
        currentProgress[0] += 25;
        if (!isSuccess) {
            failedCount[0]++;
            sendDownloadProgress(-1, 0);
            return false;
        }

        SpeedMeter.recordMeasure(speedMeter, totalBytes, totalMilis);

        Log2.rootTree.d("+++ On progress download measuring %1$d%%, AVG speed=%2$.2f Mbps", currentProgress[0], 1F * SpeedMeter.averageKbpsOf(speedMeter) / 1024);
        if (currentProgress[0] < 100) {
            sendDownloadProgress(currentProgress[0], SpeedMeter.averageKbpsOf(speedMeter));
        }
        return true;
    }

    /**
     * Download version of onCamUploadProgressAlt: failures are counted but do not stop progress,
     * which goes out while below 100.
     */
    private boolean onMonDownloadProgressAlt(int[] currentProgress, SpeedMeter speedMeter, int[] failedCount, boolean isSuccess, long totalBytes, long totalMilis) {
        currentProgress[0] += 25;
        if (isSuccess) {
            SpeedMeter.recordMeasure(speedMeter, totalBytes, totalMilis);
        } else {
            failedCount[0]++;
        }

        Log2.rootTree.d("+++ On progress download measuring %1$d%%, AVG speed=%2$.2f Mbps", currentProgress[0], 1F * SpeedMeter.averageKbpsOf(speedMeter) / 1024);
        if (currentProgress[0] < 100) {
            sendDownloadProgress(currentProgress[0], SpeedMeter.averageKbpsOf(speedMeter));
        }
        return true;
    }

    /**
     * Runs repeats POSTs of uploadSizeKB KB each to url and reports each to callback as success
     * with bytes and ms, or as failure with zeros. An OkHttp EventListener on a client built for
     * this run does the timing: it starts when the request body begins and stops when the response
     * headers end, so the time covers the body transfer plus the server's reply. Bytes are the
     * change in the device-wide TrafficStats send counter, which includes headers and any other
     * traffic in that window. With repeats of zero or less, the problem is reported and nothing is
     * sent.
     */
    private void getUploadSpeed(String url, int uploadSizeKB, int repeats, int timeoutSec, SpeedCallback callback) {
        if (repeats <= 0) {
            ErrorReporter.report("Repeats cannot be zero");
            return;
        }

        // measures[0] holds the start time, then elapsed ms, and measures[1] holds the starting
        // counter, then bytes sent. The listener fills both during each call, and the callback
        // reads them after execute returns.
        final long[] measures = new long[2];

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        long timeout = timeoutSec;
        clientBuilder.connectTimeout(timeout, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(timeout, TimeUnit.SECONDS);
        clientBuilder.readTimeout(timeout, TimeUnit.SECONDS);
        // callTimeout bounds the whole call, body upload included, at timeoutSec seconds.
        clientBuilder.callTimeout(timeout, TimeUnit.SECONDS);
        clientBuilder.eventListener(new EventListener() {
            @Override
            public void requestBodyStart(Call call) {
                measures[0] = System.currentTimeMillis();
                measures[1] = TrafficStats.getTotalTxBytes();
            }

            @Override
            public void responseHeadersEnd(Call call, Response response) {
                measures[0] = System.currentTimeMillis() - measures[0];
                measures[1] = TrafficStats.getTotalTxBytes() - measures[1];
                Log2.rootTree.d("+++ responseHeadersEnd time=%1$dmS, bytes=%2$dkB, speed=%3$.2f Mbps", measures[0], measures[1] / 1024, 8F * measures[1] * 1000 / measures[0] / 1024 / 1024);
            }
        });
        final OkHttpClient client = clientBuilder.build();

        // One 1024-character string of letters and digits is built once and written uploadSizeKB
        // times. These characters take one byte each in UTF-8, so each write adds 1 KB.
        final Random random = new Random();
        final StringBuilder stringBuilder = new StringBuilder(1024);
        while (stringBuilder.length() < 1024) {
            stringBuilder.append("abcdefghijklmnopqrstuvwxyz1234567890".charAt(random.nextInt(36)));
        }

        final String packet1kB = stringBuilder.toString();
        Log2.rootTree.d("+++ string created: %s", packet1kB);

        for (int i = 0; i < repeats; i++) {
            // Each request gets a new body and writer thread because a pipe is read once. The
            // writer fills the pipe while execute below sends it. Closing the sink in finally ends
            // the stream, so writeTo can finish even after a write error.
            final PipeRequestBody pipeBody = new PipeRequestBody();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.method("POST", pipeBody);
            Request request = requestBuilder.build();

            new Thread("pipeBodyWriter") {
                @Override
                public void run() {
                    BufferedSink sink = null;
                    try {
                        sink = pipeBody.sink();
                        for (int j = 1; j <= uploadSizeKB; j++) {
                            sink.writeUtf8(packet1kB);
                        }
                    } catch (IOException e) {
                        Log2.rootTree.e("Error writing to sink: %s", e.getMessage());
                    } finally {
                        if (sink != null) {
                            try {
                                sink.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            }.start();

            Log2.rootTree.d("Posting %1$s to page %2$s", CameraUtils.getBytesFormated(uploadSizeKB * 1024L), url);
            try (Response response = client.newCall(request).execute()) {
                // A non-2xx code is turned into an IOException so it is reported like a network
                // failure; try-with-resources closes the response.
                if (!(response.code() >= 200 && response.code() < 300)) throw new IOException("Unsuccessful response from request");

                callback.onPartialResult(true, measures[1], measures[0]);
            } catch (IOException e) {
                Log2.rootTree.e("Error calling POST request: %s", e.getMessage());
                callback.onPartialResult(false, 0, 0);
            }
        }
    }

    /**
     * Runs repeats GETs of url, reads each body to the end into a throwaway 1 KB buffer, and
     * reports bytes and ms to callback. Timing runs from responseBodyStart to responseBodyEnd,
     * which excludes connection setup and server wait. Bytes are the change in the device-wide
     * TrafficStats receive counter. Any exception, including a non-2xx code or a missing body,
     * reports failure with zeros.
     */
    private void getDownloadSpeed(String url, int repeats, int timeoutSec, SpeedCallback callback) {
        if (repeats <= 0) {
            ErrorReporter.report("Repeats cannot be zero");
            return;
        }

        final long[] measures = new long[2];

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        long timeout = timeoutSec;
        clientBuilder.connectTimeout(timeout, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(timeout, TimeUnit.SECONDS);
        clientBuilder.readTimeout(timeout, TimeUnit.SECONDS);
        clientBuilder.callTimeout(timeout, TimeUnit.SECONDS);
        clientBuilder.eventListener(new EventListener() {
            @Override
            public void responseBodyStart(Call call) {
                super.responseBodyStart(call);
                measures[0] = System.currentTimeMillis();
                measures[1] = TrafficStats.getTotalRxBytes();
            }

            @Override
            public void responseBodyEnd(Call call, long byteCount) {
                super.responseBodyEnd(call, byteCount);
                measures[0] = System.currentTimeMillis() - measures[0];
                measures[1] = TrafficStats.getTotalRxBytes() - measures[1];
                Log2.rootTree.d("+++ requestBody done time=%1$dmS, bytes=%2$dkB, speed=%3$.2f Mbps", measures[0], measures[1] / 1024, 8F * measures[1] * 1000 / measures[0] / 1024 / 1024);
            }
        });
        final OkHttpClient client = clientBuilder.build();

        for (int i = 0; i < repeats; i++) {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            Request request = requestBuilder.build();
            Log2.rootTree.d("Downloading from %s", url);

            byte[] buffer = new byte[1024];
            try (Response response = client.newCall(request).execute()) {
                if (!(response.code() >= 200 && response.code() < 300) || response.body() == null) {
                    throw new IOException("Unsuccessful response from request");
                }

                // Reading to the end of the stream is what pulls the bytes over the network, and
                // it lets responseBodyEnd record the full count before the callback reads
                // measures.
                while (response.body().source().read(buffer) != -1) { }

                callback.onPartialResult(true, measures[1], measures[0]);
            } catch (Exception e) {
                Log2.rootTree.e("Error downloading request: %s", e.getMessage());
                callback.onPartialResult(false, 0, 0);
            }
        }
    }

    /**
     * Adds up bytes and milliseconds over successful transfers. The average is total bytes over
     * total time, not a mean of per-transfer speeds, so longer transfers weigh more. Static
     * helpers wrap the private instance methods, and UniversalWorker, as the enclosing class, can
     * still call the private constructor.
     */
    public static class SpeedMeter {
        private long totalBytes = 0, totalMilis = 0;

        private SpeedMeter() {
        }

        static public void recordMeasure(SpeedMeter speedMeter, long bytes, long milis) {
            speedMeter.addMeasure(bytes, milis);
        }

        private void addMeasure(long bytes, long milis) {
            this.totalBytes += bytes;
            this.totalMilis += milis;
        }

        static public int averageKbpsOf(SpeedMeter sm) {
            return sm.getAveragekbps();
        }

        /**
         * Converts bytes per ms to kilobits per second with integer math, truncating: 8 × 1000 ×
         * bytes / 1024 / ms. For example, 1,024,000 + 4,096,000 bytes over 1000 + 4000 ms gives
         * 8000 kbps. A total time of zero returns 0, so a meter with no successes reads 0.
         */
        private int getAveragekbps() {
            if (totalMilis == 0) return 0;
            return (int) (8 * 1000 * totalBytes / 1024 / totalMilis);
        }
    }

}
