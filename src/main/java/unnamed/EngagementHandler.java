/*
 * Delayed task that dispatches on taskId. Id 0 treats target as an EngagementTracker and records
 * engagement and upload timing. Any other id treats target as an UploadService and starts an
 * upload. Both branches first check that they run on the worker thread.
 */
package unnamed;

import android.os.SystemClock;

public final class EngagementHandler extends DelayedPoster
{
    public final int taskId;
    public final Object target;
    public EngagementHandler(Object target, AnalyticsHost analyticsHost, int taskId)
    {
        super(analyticsHost);
        this.taskId = taskId;
        this.target = target;
    }

    @Override
    public final void execute()
    {
        switch (taskId)
        {
            case 0:
            {
                // One elapsedRealtime clock feeds both the engagement record and the upload
                // scheduler; the clock.getClass calls only null-check the clock.
                EngagementTracker engagementTracker = (EngagementTracker) target;
                MeasurementClient measurementClient = (MeasurementClient) engagementTracker.appMeasurement;
                measurementClient.checkOnWorkerThread();
                AppContext appContext = (AppContext) measurementClient.host;
                appContext.clock.getClass();
                engagementTracker.recordEngagement(SystemClock.elapsedRealtime(), false, false);
                UploadScheduler uploadScheduler = appContext.getUploadScheduler();
                appContext.clock.getClass();
                uploadScheduler.recordTime(SystemClock.elapsedRealtime());
                return;
            }
            default:
            {
                // Every id other than 0 lands here, so a target of the wrong type fails with
                // ClassCastException.
                UploadService service = (UploadService) target;
                service.checkOnWorkerThread();
                service.getLogger().verbose.log("Starting upload from DelayedRunnable");
                service.manager.startUpload();
                return;
            }
        }
    }
}
