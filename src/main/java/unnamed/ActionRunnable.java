/*
 * Runs one of four small actions chosen by kind, each acting on the target with the boolean flag
 * captured at construction. Kind 0 finishes a DelayedTask held in a ValueHolder, kind 1 reports ad
 * version info, kind 2 updates a MeasurementHost's default data-collection setting and logs
 * mismatches, and any other kind calls setEnabled on a MeasurementToggle. The target is cast per
 * kind, so the caller must pair each kind with the matching target type or run() throws
 * ClassCastException.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.internal.ads.zzaqx;
import com.google.android.gms.internal.ads.zzaqy;
import com.google.android.gms.internal.ads.zzaum;

public final class ActionRunnable implements Runnable {
   /**
    * Selects the branch in run(); any value other than 0, 1 and 2 falls through to the default
    * branch.
    */
   public final int kind;
   public final Object target;
   public final boolean flag;

   public ActionRunnable(Object target, boolean flag, int kind) {
      this.kind = kind;
      this.target = target;
      this.flag = flag;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0: {
            // The holder's value is the task, and the flag says whether the task actually starts.
            DelayedTask task = (DelayedTask) ((ValueHolder) this.target).value;
            if (this.flag) {
               task.started = true;
               // A zero or negative delay leaves the timer alone; otherwise cancelled is cleared
               // before schedule() so the timer runs again.
               if (task.delayMillis > 0L) {
                  RestartableTimer timer = task.timer;
                  timer.cancelled = false;
                  timer.schedule();
               }
            }

            // Cleared whether or not the task started, so a false flag only drops the pending
            // state.
            task.pending = false;
            return;
         }
         case 1: {
            AdInfoReporter reporter = (AdInfoReporter) this.target;
            boolean flag = this.flag;
            // Taken before the work so an error report can carry the elapsed milliseconds.
            long startMillis = System.currentTimeMillis();

            try {
               Context context = reporter.context;
               AdVersionInfo versionInfo = reporter.versionInfo;
               boolean clientFlag = reporter.clientFlag;
               zzaqx builder = zzaqy.zze();
               builder.zzb(flag);
               builder.zza(versionInfo.version);
               zzaqy info = (zzaqy) builder.zzbm();
               // Falls back to the given context when getApplicationContext() returns null.
               Context applicationContext = context.getApplicationContext();
               zzaum.zza(applicationContext != null ? applicationContext : context, info, clientFlag).zzm();
            } catch (NullPointerException e) {
               reporter.errorReporter.zzc(2027, System.currentTimeMillis() - startMillis, e);
            }
            return;
         }
         case 2: {
            MeasurementComponent component = (MeasurementComponent) this.target;
            // Read before the default is changed so the later comparison can tell whether the
            // change altered the enabled state.
            boolean wasEnabled = ((MeasurementHost) component.host).isDataCollectionEnabled();
            MeasurementHost host = (MeasurementHost) component.host;
            // A null default counts as false.
            boolean previousDefault = host.defaultDataCollection != null && host.defaultDataCollection;

            boolean flag = this.flag;
            host.defaultDataCollection = flag;
            // Setting the same value again only adds a log line; the value is still written and
            // the steps below still run.
            if (previousDefault == flag) {
               MeasurementLogger logger = host.logger;
               MeasurementHost.checkInitialized(logger);
               logger.stateLog.logWithArg("Default data collection state already set to", flag);
            }

            if (host.isDataCollectionEnabled() != wasEnabled) {
               if (host.isDataCollectionEnabled() != (host.defaultDataCollection != null && host.defaultDataCollection)) {
                  MeasurementLogger logger = host.logger;
                  MeasurementHost.checkInitialized(logger);
                  logger.statusLog.logWithArgs(flag, "Default data collection is different than actual status", wasEnabled);
               }
            } else {
               MeasurementLogger logger = host.logger;
               MeasurementHost.checkInitialized(logger);
               logger.statusLog.logWithArgs(flag, "Default data collection is different than actual status", wasEnabled);
            }

            // Runs after the logging in every path of this branch, so the new default always takes
            // effect.
            component.applyDataCollectionState();
            return;
         }
         default:
            ((MeasurementToggle) this.target).setEnabled(this.flag, false);
      }

   }
}
