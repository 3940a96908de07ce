package cz.renrotix.securitycamera;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import cz.renrotix.securitycamera.stub.Backend;

/**
 * Base of the app's tests: every test starts on an empty backend, with no signed-in user, and
 * with the app's singletons made anew for the new application of each Robolectric test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static final String[] SINGLETONS = {
            "cz.renrotix.securitycamera.common.AppSettings", "cz.renrotix.securitycamera.common.NetWheel",
            "unnamed.CameraStates", "unnamed.GoogleDriveLoader", "unnamed.GeofenceManager", "unnamed.StateLogWriter",
            "unnamed.EventLogUploader", "unnamed.CommLogFile", "unnamed.CloudStorage", "unnamed.FileStorage",
            "unnamed.CrashReporter", "unnamed.DeviceInfo", "unnamed.AppConfig"};

    protected final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshApp() throws Exception {
        Backend.reset();
        for (String name : SINGLETONS) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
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

    /** Runs the main looper until the condition holds (background work posts its results there). */
    protected static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
    }
}
