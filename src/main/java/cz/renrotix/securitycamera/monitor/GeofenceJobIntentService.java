/*
 * Runs three kinds of background work, picked by an integer job-type extra on the incoming Intent:
 * reporting geofence transitions, downloading a full alarm image, and downloading a full hot
 * image. Both download paths require owner, camera and timestamp extras plus a monitorId from
 * m.getInstance, and build a storage path ownerId/cameraId/monitorId/fileName. The image is
 * written to a local file through copyStreams and the result is reported to z5 or a local
 * broadcast. Each download path then clears a waiting flag on gNotifier on success, on a caught
 * error and on a failure callback.
 */
package cz.renrotix.securitycamera.monitor;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.g_2;

import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.h0;

import cz.renrotix.securitycamera.common.SCException;
import cz.renrotix.securitycamera.common.m;
import cz.renrotix.securitycamera.common.n;
import cz.renrotix.securitycamera.common.r;
import cz.renrotix.securitycamera.common.t;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.List;

import org.json.JSONObject;

/**
 * Job intent service, loading full images from firebase storage or google drive
 * and processing geofence transitions
 */
public class GeofenceJobIntentService extends g_2 {

    /**
     * Every piece of work for this service is queued under this one job id, whatever its job type.
     */
    private static final int JOB_ID = 1974;

    /**
     * Callers pick the task by putting 52, 53 or 54 into the
     * "cz.renrotix.securitycamera.jobIntentServiceType" extra of work before queuing it.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, GeofenceJobIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A missing extra yields -1, which matches no case and ends in the default branch.
        int jobType = intent.getIntExtra("cz.renrotix.securitycamera.jobIntentServiceType", -1);
        i.a.a.a("Intent job ID %d", jobType);

        switch (jobType) {
            //geofence transition
            case 52:
                geofenceTransition(intent);
                break;
            //full alarm image loading
            case 53:
                downloadAlarmImageL(intent);
                break;
            //full hot image loading from firebase storage
            case 54:
                downloadHotImageL(intent);
                break;
            default:
                i.a.a.c(new SCException("JobIntentService without valid job ID"));
        }
    }

    /**
     * Fetches img_hot_l.jpg from the storage path ownerId/cameraId/monitorId, saves it to a file
     * named from the timestamp, adds it to the gallery and broadcasts the camera id and timestamp
     * under "cz.renrotix.securitycamera.broadcastFullHotImage".
     */
    private void downloadHotImageL(Intent intent) {

        String ownerId = intent.getStringExtra("cz.renrotix.securitycamera.ownerId");
        final String cameraId = intent.getStringExtra("cz.renrotix.securitycamera.cameraId");
        final String hotImageTs = intent.getStringExtra("cz.renrotix.securitycamera.timeStamp");
        // All three extras must be present and non-empty, since each becomes a path segment or a
        // file name; otherwise nothing is fetched and the waiting flag is left as it is.
        if (ownerId == null || cameraId == null || hotImageTs == null || ownerId.isEmpty() || cameraId.isEmpty() || hotImageTs.isEmpty()) {
            i.a.a.b("Wrong input params");
            return;
        }

        final Context context = getApplicationContext();
        final m gNotifier = m.getInstance(context);
        final String monitorId = gNotifier.getMonitorId();
        // monitorId is the third path segment, so without it no reference can be built.
        if (monitorId == null) {
            i.a.a.b("No monitorId");
            return;
        }

        com.google.firebase.storage.m imgRef = com.google.firebase.storage.f_2.d().i()
                .h(ownerId)
                .h(cameraId)
                .h(monitorId)
                .h("img_hot_l.jpg");

        i.a.a.a("Loading full hot image, thread %d", Thread.currentThread().getId());

        imgRef.J(new h0.b_2() {
            @Override
            public void doInBackground(h0.d_2 state, InputStream inputStream) throws IOException {
                i.a.a.a("Full hot image ready to read from stream, thread %d", Thread.currentThread().getId());
                ContentResolver resolver = context.getContentResolver();
                try {
                    // A ParseException thrown here or later in the block is caught below; an
                    // IOException escapes doInBackground, but the finally block still clears the
                    // flag.
                    Uri imageFileUri = t.createMonitorImageFileL(context, hotImageTs);
                    OutputStream out = resolver.openOutputStream(imageFileUri);
                    // copyStreams closes both streams itself, so neither is closed here.
                    copyStreams(inputStream, out);
                    t.addImageToGallery(context, imageFileUri);

                    Intent localIntent = new Intent("cz.renrotix.securitycamera.broadcastFullHotImage");
                    localIntent.putExtra("cz.renrotix.securitycamera.cameraId", cameraId);
                    localIntent.putExtra("cz.renrotix.securitycamera.timeStamp", hotImageTs);
                    c.p.a.a.b(context).d(localIntent);

                    i.a.a.a("Deleting full hot image from server");
                    // Reached only after the copy, gallery step and broadcast have all completed,
                    // because an exception from any of them skips this line.
                    imgRef.u();
                } catch (ParseException e) {
                    i.a.a.d(e, "Error parsing timestamp: %s", e.getMessage());
                } finally {
                    // Clears the hot-image waiting flag on success, on a parse failure and on an
                    // IOException alike.
                    gNotifier.setHotImageLWaiting(false);
                }
            }
        }).D(error -> {
            i.a.a.d(error, "Full hot image loading error");
            gNotifier.setHotImageLWaiting(false);
            // The error is cast to StorageException without a check before its code is read.
            final int code =((StorageException) error).f();
            if (code != -13010) { //-13010 means object not found, no error is reported for it
                z5.fullHotImageLoadingError(context, cameraId, null);
            }
        });
    }

    /**
     * Chooses the image source from the optional gDriveLink extra: a non-empty link means the
     * Drive path, anything else means storage under ownerId/cameraId/monitorId with a file name
     * built from the timestamp.
     */
    private void downloadAlarmImageL(Intent intent) {
        String ownerId = intent.getStringExtra("cz.renrotix.securitycamera.ownerId");
        final String cameraId = intent.getStringExtra("cz.renrotix.securitycamera.cameraId");
        final String alarmImageTs = intent.getStringExtra("cz.renrotix.securitycamera.timeStamp");
        final String gDriveLink = intent.getStringExtra("cz.renrotix.securitycamera.gDriveLink");
        if (ownerId == null || cameraId == null || alarmImageTs == null || ownerId.isEmpty() || cameraId.isEmpty() || alarmImageTs.isEmpty()) {
            i.a.a.b("Wrong input params");
            return;
        }

        final Context context = getApplicationContext();
        final m gNotifier = m.getInstance(context);
        final String monitorId = gNotifier.getMonitorId();
        // This check runs before the source is chosen, so a missing monitorId also stops the Drive
        // path, which does not itself use it.
        if (monitorId == null) {
            i.a.a.b("No monitorId");
            return;
        }

        //decide if we could find alarm img in gDrive or Firebase storage
        if (gDriveLink != null && !gDriveLink.isEmpty()) {
            //load alarm image from google drive
            try {
                // The Drive path runs synchronously on this worker thread, and any Exception,
                // including a timestamp parse failure, is reported to z5 as a loading error.
                Uri alarmImageFile = t.createMonitorImageFileL(context, alarmImageTs);
                i.a.a.a("Loading full alarm image %s from gDrive", alarmImageFile.getPath());
                cz.renrotix.securitycamera.camera.a5.downloadAlarmImg(context, gDriveLink, alarmImageFile);
                z5.fullAlarmImageLoadingOK(context, cameraId, alarmImageTs, alarmImageFile);
            } catch (Exception e) {
                i.a.a.d(e, "Full alarm image loading error: %s", n.getGoogleErrorMessage(e));
                z5.fullAlarmImageLoadingError(context, cameraId, alarmImageTs, null);
            } finally {
                // Clears the waiting entry for this timestamp whether or not the Drive download
                // succeeded.
                gNotifier.unsetAlarmImageWaitingSince(alarmImageTs);
            }
        } else {
            //load alarm image from firebase storage
            final com.google.firebase.storage.m imgRef = com.google.firebase.storage.f_2.d().i()
                    .h(ownerId)
                    .h(cameraId)
                    .h(monitorId)
                    .h(t.getAlarmFileNameL(alarmImageTs));
            // Unlike the hot image, the alarm image is not added to the gallery; success goes only
            // to z5.fullAlarmImageLoadingOK.
            i.a.a.a("Loading full alarm image %s from fb storage", imgRef.F());

            imgRef.J(new h0.b_2() {
                @Override
                public void doInBackground(h0.d_2 state, InputStream inputStream) throws IOException {
                    //writing image into local file
                    try {
                        Uri imageFileUri = t.createMonitorImageFileL(context, alarmImageTs);
                        OutputStream out = context.getContentResolver().openOutputStream(imageFileUri);
                        copyStreams(inputStream, out);
                        z5.fullAlarmImageLoadingOK(context, cameraId, alarmImageTs, imageFileUri);

                        i.a.a.a("Deleting full alarm image from server");
                        // Skipped if the file could not be created or the copy failed, so the
                        // server copy remains in those cases.
                        imgRef.u();
                    } catch (ParseException e) {
                        i.a.a.d(e, "Error parsing timestamp: %s", e.getMessage());
                    } finally {
                        // An IOException leaves doInBackground without a report to z5, but this
                        // still clears the waiting entry.
                        gNotifier.unsetAlarmImageWaitingSince(alarmImageTs);
                    }
                }
            }).D(error -> {
                i.a.a.d(error, "Full alarm image loading error");
                final int code =((StorageException) error).f();
                if (code != -13010) { //-13010 means object not found, no error is reported for it
                    z5.fullAlarmImageLoadingError(context, cameraId, alarmImageTs, null);
                }
                // Runs after any error report, so the waiting entry is cleared for not-found
                // errors as well.
                gNotifier.unsetAlarmImageWaitingSince(alarmImageTs);
            });
        }

    }

    /**
     * Copies ins to outs in chunks and always flushes and closes both streams, even when a read or
     * write throws.
     */
    private void copyStreams(InputStream ins, OutputStream outs) throws IOException {
        try {
            // Chunks are 100 * 1024 = 102400 bytes; a 250000-byte image takes three reads of
            // 102400, 102400 and 45200 bytes before read returns -1.
            byte[] buffer = new byte[100*1024];
            int bytesRead;
            // Only bytesRead bytes are written, so a short final chunk does not carry stale bytes
            // from the previous read.
            while ((bytesRead = ins.read(buffer)) != -1) {
                outs.write(buffer, 0, bytesRead);
            }
        } finally {
            // The output stream is flushed and closed before the input stream, so the written file
            // is complete even if closing the input throws.
            outs.flush();
            outs.close();
            ins.close();
        }
    }

    /**
     * Sends the home status of each triggered geofence (camera) for ENTER and EXIT transitions
     * @param intent
     */
    private void geofenceTransition(Intent intent) {
        //extracting geofencing event from intent
        com.google.android.gms.location.d_2 geofencingEvent = com.google.android.gms.location.d_2.a(intent);
        // On an error event only the error code is reported and no request is sent.
        if (geofencingEvent.f()) {
            i.a.a.c(new SCException("GeofenceService return error code " + geofencingEvent.b()));
            return;
        }

        Context context = getApplicationContext();
        String monitorId = m.getInstance(context).getMonitorId();
        if (monitorId == null) {
            i.a.a.b("MonitorId is null");
            return;
        }

        try {
            //get transition type and found regions
            int transition = geofencingEvent.c();

            i.a.a.a("We have geofence transition %d", transition);

            // Only transition values 1 and 2 produce requests; any other value is reported by
            // number and then ignored.
            if ((transition == 1) || (transition == 2)) {
                JSONObject json;

                String sTransition;
                // Get the geofence that were triggered
                List<com.google.android.gms.location.b_2> triggeringGeofences = geofencingEvent.d();
                // Each triggering geofence gets its own request, and its request id is sent as the
                // cameraId; for example, two geofences in one event yield two separate JSON
                // payloads with the same transition and monitorId.
                for (com.google.android.gms.location.b_2 geofence : triggeringGeofences) {
                    // Only 1 or 2 can reach here, so 1 becomes ENTER and 2 becomes EXIT.
                    sTransition = transition == 1 ? "ENTER" : "EXIT";
                    Location location = geofencingEvent.e();
                    i.a.a.a("Geofence transition %1$s for camera %2$s at my postion lat: %3$f, lon: %4$f", sTransition, geofence.getRequestId(), location.getLatitude(), location.getLongitude());

                    //building JSON payload
                    json = new JSONObject();
                    t.jsonPut(json, "objType", "homeStatus");
                    t.jsonPut(json, "cameraId", geofence.getRequestId());
                    t.jsonPut(json, "monitorId", monitorId);
                    t.jsonPut(json, "transition", sTransition);
                    t.jsonPut(json, "manufacturer", Build.MANUFACTURER);
                    t.jsonPut(json, "model", Build.MODEL);
                    // The payload carries the device manufacturer and model along with the home
                    // status.
                    t.jsonPut(json, "timeToLive", 0);

                    r.b_2 callableRequest = new r.b_2("jsonForCameraC", json, new r.c_2() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            i.a.a.a("Geofence transition sent successfully");

                        }

                        @Override
                        public void onError(String message) {
                            i.a.a.b("Error sending geofence transition: %s", message);
                        }
                    });
                    // Each request is set to 5 retries with a factor of 1.5.
                    callableRequest.setRetries(5, 1.5f);
                    r.getInstance(getApplicationContext()).sendJsonToCallable(callableRequest);

                }

            }

        } catch (Exception e) {
            // An exception in any iteration ends the loop, so geofences later in the list are not
            // sent.
            i.a.a.d(e, "Error processing Geofence transition: %s", e.getMessage());
        }
    }

}
