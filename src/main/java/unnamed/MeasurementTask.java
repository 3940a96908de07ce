/*
 * Runs one of two measurement jobs on an AppMeasurementDynamiteService, chosen by the action code,
 * and reports back through the stored zzdg callback.
 */
package unnamed;

import com.google.android.gms.internal.measurement.zzdg;
import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;

public final class MeasurementTask implements Runnable {
    public final int action;
    public final zzdg callback;
    public final AppMeasurementDynamiteService service;

    public MeasurementTask(AppMeasurementDynamiteService appMeasurementDynamiteService, zzdg callback, int i) {
        this.action = i;
        this.callback = callback;
        this.service=appMeasurementDynamiteService;
    }

    @Override
    public final void run() {
        int i=this.action;
        AppMeasurementDynamiteService appMeasurementDynamiteService = this.service;
        switch(i){
            case 0:
                // Action 0 runs the thread and readiness checks first, then builds a request with
                // false and schedules an UploadTask with code 28 that carries the callback.
                MeasurementController controller = appMeasurementDynamiteService.a.controller();
                zzdg callback = this.callback;
                controller.checkThread();
                controller.checkReady();
                UploadTask uploadTask = new UploadTask(controller, controller.buildRequest(false), callback,28);
                controller.schedule(uploadTask);
                break;
            // Any code other than 0 delivers the enabled flag. A null or false enabled value is
            // sent as false, and only a non-null true is sent as true.
            default:
                CallbackDispatcher dispatcher = appMeasurementDynamiteService.a.dispatcher;
                AppMeasurementImpl.ensureReady(dispatcher);
                zzdg callback2 = this.callback;
                AppMeasurementImpl app = appMeasurementDynamiteService.a;
                Boolean bol = app.enabled;
                dispatcher.deliverBoolean(callback2, bol != null && true == bol.booleanValue());
                break;
        }
    }
}
