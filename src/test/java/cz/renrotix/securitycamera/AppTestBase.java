/*
 * Gives every Robolectric test of the app the same starting point: a test WorkManager that runs
 * work on one background thread, an empty backend with its functions server newly started, an
 * online Wi-Fi device with free storage, and no app singleton or androidx static cache left from
 * an earlier test. Subclasses then sign in or register a camera through the helpers. They drive
 * asynchronous work by pumping the main looper with waitFor or runUntil, which poll a condition
 * instead of failing on a timeout.
 */
package cz.renrotix.securitycamera;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.robolectric.RuntimeEnvironment;

import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

import com.google.android.gms.tasks.Task;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Executors;

import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.NetWheel;
import cz.renrotix.securitycamera.common.UniversalWorker;
import cz.renrotix.securitycamera.stub.Backend;
import cz.renrotix.securitycamera.stub.FunctionsServer;

/**
 * Base of the app's tests: every test starts on an empty backend, with no signed-in user, and
 * with the app's singletons made anew for the new application of each Robolectric test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Classes whose static, non-final fields of their own type freshApp nulls before each test, so
     * that their getInstance calls build new objects on the new Application; Class.forName fails
     * the setup if a name here no longer resolves.
     */
    private static final String[] SINGLETONS = {
            "cz.renrotix.securitycamera.common.AppSettings", "cz.renrotix.securitycamera.common.NetWheel",
            "unnamed.CameraStates", "unnamed.GoogleDriveLoader", "unnamed.GeofenceManager", "unnamed.StateLogWriter",
            "unnamed.EventLogUploader", "unnamed.CommLogFile", "unnamed.CloudStorage", "unnamed.FileStorage",
            "unnamed.CrashReporter", "unnamed.DeviceInfo", "unnamed.AppConfig"};

    protected final Context context = RuntimeEnvironment.getApplication();

    /** The lens data of the device's cameras, which Robolectric's camera parameters lack. */
    @Implements(Camera.Parameters.class)
    public static class CameraLens extends ShadowCamera.ShadowParameters {
        /**
         * The values Camera.Parameters reports: the focal length in millimetres and the horizontal
         * view angle in degrees.
         */
        @Implementation
        protected float getFocalLength() {
            return 4.0f;
        }

        @Implementation
        protected float getHorizontalViewAngle() {
            return 60f;
        }
    }

    @Before
    public void freshApp() throws Exception {
        // Robolectric's process is not the app's default process, where WorkManager would only
        // queue work: the test WorkManager runs it, on a background thread as the app's does.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build());
        Backend.reset();
        // androidx keeps the first test's Application in its shared view model factory
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        // the local broadcasts of one process: none left registered by an earlier test's screens
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // FileProvider keeps the paths of the first test's data directories (a new one per test)
        Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        // each Robolectric sandbox has its own backend: the Cloud Functions stand-in of this one,
        // where NetWheel's property points the app's callables and HTTP requests
        FunctionsServer.stop();
        // stop comes first so that ensureStarted creates a server for this sandbox; the URL it
        // returns must be in the system property before app code makes its first request.
        System.setProperty(NetWheel.FUNCTIONS_URL_PROPERTY, FunctionsServer.ensureStarted());
        // the device is online and has 1 GB free
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        // Block counts for the root: 2^20 blocks in all and 2^18 free and available, which with
        // Robolectric's 4096-byte blocks is 4 GiB in total and 1 GiB free.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 18, 1 << 18);
        for (String name : SINGLETONS) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                // Only fields typed as the class itself, the cached instance, are cleared; static
                // finals and fields of other types survive, and a class with no such field is left
                // as it was.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && field.getType().getName().equals(name)) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Signs the test user in, as the sign-in flow does. */
    protected static void signIn() {
        Backend.signIn("uid-1", "user@example.com", "password");
    }

    /** Waits for a task of the app's backend, whose listeners run on the main looper. */
    protected static <T> T awaitTask(Task<T> task) throws InterruptedException {
        // waitFor gives up silently after its rounds, so a task that never completes reaches
        // getResult unfinished and fails there rather than in waitFor.
        waitFor(task::isComplete);
        return task.getResult();
    }

    /** Runs the main looper until the condition holds (background work posts its results there). */
    protected static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 s of real time; the loop never fails by itself, so
        // the caller's assertion must catch a condition that never became true.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        // One more idle after the loop runs whatever the round that met the condition posted to
        // the main looper.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs the app until the condition holds, the clock going on by half a second a step (the
     * camera thread's delayed work follows Robolectric's clock).
     */
    protected static void runUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        waitFor(() -> {
            if (condition.getAsBoolean()) return true;
            // Robolectric's clock moves on only while the condition is still false, 500 ms per
            // round, so up to 100 s of simulated time pass in 200 rounds.
            ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
            return false;
        });
    }

    /** A signed-in user whose device is registered as a camera (UniversalWorker registerCamera). */
    protected void registerCamera(int operationMode) throws Exception {
        signIn();
        // Permissions are granted before the work is queued, so that registration and the later
        // camera start find them.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        OneTimeWorkRequest register = new OneTimeWorkRequest.Builder(UniversalWorker.class)
                .setInputData(new Data.Builder().putString("cz.renrotix.securitycamera.workerManagerTag",
                        UniversalWorker.TAG_REGISTER_CAMERA).build()).build();
        WorkManager.getInstance(context).enqueue(register);
        waitFor(() -> workState(register) == WorkInfo.State.SUCCEEDED);
        AppSettings settings = AppSettings.getInstance(context);
        assertNotNull("camera registered", settings.getCameraId());
        // iAm and the operation mode are set only after registration has succeeded; MainActivity
        // routes on them at the next start.
        settings.setIAm(1);
        settings.setCameraOperationMode(operationMode);
    }

    protected WorkInfo.State workState(OneTimeWorkRequest request) {
        try {
            WorkInfo info = WorkManager.getInstance(context).getWorkInfoById(request.getId()).get();
            // Null when WorkManager knows no such request; any failure of the future's get becomes
            // an AssertionError, so tests need not declare it.
            return info == null ? null : info.getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A private field of the app's object (state the screen keeps but does not show). */
    protected static Object field(Object owner, String name) {
        try {
            // getDeclaredField searches only the runtime class of owner, not its superclasses, so
            // the field must be declared there.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
