/*
 * Runs one of two static actions on a CamPrefEventsDaysActivity when executed, chosen by the kind
 * fixed at construction. Kind 0 runs runDoDownload, and any other kind runs runShareLogFiles.
 */
package unnamed;

import cz.renrotix.securitycamera.monitor.CamPrefEventsDaysActivity;

public final class EventsDaysRunnable implements Runnable {
   public final int kind;
   public final CamPrefEventsDaysActivity activity;

   public EventsDaysRunnable(CamPrefEventsDaysActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final void run() {
      CamPrefEventsDaysActivity activity = this.activity;
      switch (this.kind) {
         case 0:
            CamPrefEventsDaysActivity.runDoDownload(activity);
            break;
         // Every nonzero kind lands here, not just 1.
         default:
            CamPrefEventsDaysActivity.runShareLogFiles(activity);
      }
   }
}
