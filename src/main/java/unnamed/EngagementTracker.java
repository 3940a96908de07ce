/*
 * Measures how long a screen stays exposed and reports it as an engagement event. The two Object
 * fields must hold an EngagementTask and a MeasurementClient before recordEngagement runs, because
 * it casts them directly. lastTime marks the previous record and windowEnd the current window, and
 * a successful record advances them and reschedules the task.
 */
package unnamed;

import android.os.Bundle;

public final class EngagementTracker {

    public Object engagementState;

    public long lastTime;

    public long windowEnd;

    public Object appMeasurement;

    /**
     * Starts the record clock at time and places the window end registrationWindow ms later; e.g.
     * time 10000 with window 500 gives windowEnd 10500. The two Object fields stay unset here.
     */
    public EngagementTracker(long time, int registrationWindow) {
        Checks.checkState(engagementState == null);
        this.lastTime = time;
        this.windowEnd = time + registrationWindow;
    }

    public boolean recordEngagement(long time, boolean force, boolean finalizeSession) {
        EngagementTask task = (EngagementTask) engagementState;
        long engagementTime;
        MeasurementClient measurementClient = (MeasurementClient) appMeasurement;
        measurementClient.ensureStarted();
        measurementClient.prepare();
        AppContext context = (AppContext) measurementClient.appContext;
        if ((context).isReady()) {
            ActivityTimer timer = measurementClient.getSessionState().activityTimer;
            context.clock.getClass();
            timer.setStartTime(System.currentTimeMillis());
        }
        // Elapsed time since the last record; e.g. time 5400 with lastTime 5000 gives 400, which
        // is dropped unless force is set, and lastTime then stays unchanged.
        engagementTime = time - lastTime;
        if (!force && engagementTime < 1000L) {
            measurementClient.getLogger().debugLog.debug("Screen exposed for less than 1000 ms. Event not sent. time", engagementTime);
            return false;
        }
        // Outside finalization, the reported duration is measured from windowEnd instead and
        // windowEnd moves up to time; e.g. windowEnd 3000 and time 5000 report 2000.
        if (!finalizeSession) {
            engagementTime = time - windowEnd;
            windowEnd = time;
        }
        measurementClient.getLogger().debugLog.debug("Recording user engagement, ms", engagementTime);
        Bundle eventParams = new Bundle();
        eventParams.putLong("", engagementTime);
        boolean isPersonalized = !context.consentSettings.isGranted();
        EventParams.applyParams(measurementClient.getTimeSource().getTimeValue(isPersonalized), eventParams, true);
        // A finalizing call builds the params but logs no event. Either way lastTime advances and
        // the task restarts with a delay read from a feature flag.
        if (!finalizeSession) measurementClient.getEvents().logEvent("auto", "", eventParams);
        lastTime = time;
        task.cancel();
        task.schedule((Long) FeatureFlags.windowFlag.get(null));
        return true;
    }

    public EngagementTracker(String name, byte[] data, long lastTime, long windowEnd) {
        this.engagementState = name;
        this.appMeasurement = data;
        this.lastTime = lastTime;
        this.windowEnd = windowEnd;
    }

    public EngagementTracker() {
    }
}
