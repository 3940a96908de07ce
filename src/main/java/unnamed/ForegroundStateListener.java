/*
 * Maps background changes onto one analytics event: going to the background starts
 * "app_in_background", and coming back stops it.
 */
package unnamed;

public final class ForegroundStateListener implements AppStateListener {
    public final AnalyticsLogger analytics;

    public ForegroundStateListener(AnalyticsLogger analyticsLogger) {
        this.analytics = analyticsLogger;
    }

    @Override
    public final void onBackgroundChanged(boolean isBackground) {
        AnalyticsLogger analyticsLogger = this.analytics;
        if (isBackground) {
            analyticsLogger.startEvent("app_in_background");
        } else {
            analyticsLogger.stopEvent("app_in_background");
        }
    }
}
