/*
 * Holds process-wide shared state in static fields, plus a lazily created random device ID.
 */
package unnamed;

import android.hardware.SensorManager;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AppState {

    public static String deviceId;
    public static PendingListener pendingListener;
    public static SensorManager sensorManager;
    public static final AppState instance = new AppState();
    public static final AppEventBus eventBus = new AppEventBus();
    public static final AtomicBoolean firstRun = new AtomicBoolean(true);
    public static final AtomicBoolean running = new AtomicBoolean(false);
    public static volatile boolean sensorsActive;

    /**
     * Returns null, leaving deviceId untouched, when AppState is in InstrumentationGuard's
     * disabled set; otherwise the first call stores a random UUID string and later calls return
     * it. Any Throwable goes to handleThrowable and null is returned.
     */
    public static final String getDeviceId() {
        if (InstrumentationGuard.disabledClasses.contains(AppState.class)) {
            return null;
        }
        try {
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
            }
            String id = deviceId;
            return id;
        } catch (Throwable error) {
            InstrumentationGuard.handleThrowable(AppState.class, error);
            return null;
        }
    }
}
