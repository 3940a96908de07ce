/*
 * Runs one of several background jobs for the monitor side, chosen by doWork from an operation
 * string in the worker's input Data. The jobs fetch a large hot or alarm image into the public
 * gallery, fetch a small wide image into the cache, send or verify a geofence home status for a
 * camera, and delete cached media or Google Drive videos. Each job reads its own input keys and
 * checks them, then blocks on the matching Firebase or network task with Tasks.await and a
 * timeout, and maps the outcome to a WorkManager Result. The image jobs also clear waiting flags
 * in AppSettings and tell the UI by notification or local broadcast. The companion chains a
 * geofence send job with a later check job, which retries until the camera's atHome list reflects
 * the transition.
 */
package cz.renrotix.securitycamera.monitor

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.location.Geofence
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageException
import com.google.firebase.storage.StorageReference
import cz.renrotix.securitycamera.common.AppSettings
import cz.renrotix.securitycamera.common.NetWheel
import cz.renrotix.securitycamera.common.SCException
import unnamed.AppNotifications
import unnamed.AppConfig
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import unnamed.CameraUtils
import unnamed.GoogleDriveLoader
import unnamed.GDriveSender
import unnamed.PermissionUtils
import unnamed.Log2
import unnamed.StringUtils
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.text.ParseException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.json.JSONObject

/**
 * Downloads large version of hot or alarm image from fb storage, in background.
 * Or deletes media from cache
 * Or sends a geofence status to camera
 */
class MonitorWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    /** Data parameters common for all downloaders */
    private val TAG_OPERATION = "cz.renrotix.securitycamera.workerManagerTag"
    /**
     * Input Data key for the camera owner's id, used as the first segment of the Firebase Storage
     * paths.
     */
    private val TAG_OWNER_ID = "cz.renrotix.securitycamera.ownerId"
    /**
     * Input Data key for the camera id used by the image and delete jobs; the companion writes the
     * geofence camera id under the plain key "cameraId", so the geofence jobs read that key
     * instead.
     */
    private val TAG_CAM_ID = "cz.renrotix.securitycamera.cameraId"
    /** Downloads large version of hot image from fb storage */
    private fun downloadHotImageL(inputData:Data):Result {
        // Validates the inputs and creates the destination gallery entry first, then streams
        // img_hot_l.jpg from ownerId/camId/monitorId in Storage into it. Because the entry is
        // created before the download, a bad timestamp or a failed file creation ends the job
        // without any network traffic.
        val context = applicationContext
        val ownerId = inputData.getString(TAG_OWNER_ID)
        val camId = inputData.getString(TAG_CAM_ID)
        val timeStamp = inputData.getString("cz.renrotix.securitycamera.timeStamp")
        val settings = AppSettings.getInstance(context)
        val monitorId = settings.monitorId
        // Assigned inside the try; every catch returns, so the value is always set when it is used
        // below.
        val img:CameraUtils.OutputUriPaths

        try {
            // Null and empty ids or timestamp are rejected together; the SCException is caught
            // below like the other creation errors and becomes a failure without a notification.
            if (ownerId==null || camId==null || timeStamp==null || ownerId.isEmpty() || camId.isEmpty() || timeStamp.isEmpty()) {
                throw SCException("Wrong input params")
            } else if (monitorId==null) {
                throw SCException("No monitorId")
            }
            // timeStampToDate can throw ParseException for a malformed timestamp, which also ends
            // the job as a failure.
            img = CameraUtils.createPublicImageFile(context, CameraUtils.getAlarmImageLFileName(timeStamp), CameraUtils.timeStampToDate(timeStamp).time)
        } catch (e:ParseException) {
            return failCreate("Cannot create large hot image in gallery: %s", e)
        } catch (e:IOException) {
            return failCreate("Cannot create large hot image in gallery: %s", e)
        } catch (e:SCException) {
            return failCreate("Cannot create large hot image in gallery: %s", e)
        }

        val hotImgRef = FirebaseStorage.getInstance().reference.child(ownerId).child(camId).child(monitorId).child("img_hot_l.jpg")
        Log2.rootTree.d("Loading full hot image, thread %d", StringUtils.currentThreadId())
        // The lambda runs on a Firebase background thread once the stream opens; the task
        // completes only after it returns, and an exception thrown from it fails the task.
        val task = hotImgRef.getStream { _, stream -> copyHotImageStream(img, timeStamp, camId, hotImgRef, stream) }

        try {
            // Blocks the worker thread for up to 60 seconds; a failed download surfaces as
            // ExecutionException whose cause is the storage error, which failHotTask inspects.
            Tasks.await(task, 60L, TimeUnit.SECONDS)
        }
        catch (e:ExecutionException) {
            return failHotTask(context, camId, e)
        }
        catch (e:InterruptedException) {
            return failHotTask(context, camId, e)
        }
        catch (e:TimeoutException) {
            return failHotTask(context, camId, e)
        }

        // finish worker
        Log2.rootTree.d("Worker job done downloading large hot image")
        return Result.success()
    }
    private fun failHotTask(context: Context, camId:String, e:Throwable):Result {
        // Clears the hot-image waiting flag on every failure path so the UI stops expecting the
        // large image. TimeoutException and InterruptedException from Tasks.await carry no
        // StorageException cause, so they end the job without a notification, as a missing object
        // does.
        Log2.rootTree.e("Full hot image loading error")
        AppSettings.getInstance(context).setHotImageLWaiting(false) // reset wait for large image
        // Notify only for storage errors other than a missing object
        if (e.cause is StorageException && (e.cause as StorageException).errorCode != StorageException.ERROR_OBJECT_NOT_FOUND) {
            AppNotifications.fullHotImageLoadingError(context, camId, null)
        }
        return Result.failure()
    }
    private fun failCreate(message:String, e:Throwable):Result {
        // The message is a format string whose single %s receives the exception text, and the
        // exception itself is logged with its stack trace; no notification is shown.
        Log2.rootTree.e(e, message, e.message)
        return Result.failure()
    }

    /** Downloads large version of alarm image from gDrive or fb storage */
    private fun downloadAlarmImageL(inputData:Data):Result {
        // Uses the Google Drive link when the input has a non-empty one; otherwise it streams the
        // timestamped alarm file from ownerId/camId/monitorId in Firebase Storage. In both paths
        // the alarm waiting entry for this timestamp is unset whether the download succeeds or
        // fails.
        val context = applicationContext
        val ownerId = inputData.getString(TAG_OWNER_ID)
        val camId = inputData.getString(TAG_CAM_ID)
        val timeStamp = inputData.getString("cz.renrotix.securitycamera.timeStamp")
        val gDriveLink = inputData.getString("cz.renrotix.securitycamera.gDriveLink")
        val settings = AppSettings.getInstance(context)
        val monitorId = settings.monitorId
        val img:CameraUtils.OutputUriPaths

        try {
            if (ownerId==null || camId==null || timeStamp==null || ownerId.isEmpty() || camId.isEmpty() || timeStamp.isEmpty()) {
                throw SCException("Wrong input params")
            } else if (monitorId==null) {
                throw SCException("No monitorId")
            }
            img = CameraUtils.createPublicImageFile(context, CameraUtils.getAlarmImageLFileName(timeStamp), CameraUtils.timeStampToDate(timeStamp).time)
        } catch (e:ParseException) {
            return failCreate("Cannot create large alarm image in gallery: %s", e)
        } catch (e:IOException) {
            return failCreate("Cannot create large alarm image in gallery: %s", e)
        } catch (e:SCException) {
            return failCreate("Cannot create large alarm image in gallery: %s", e)
        }

        // Download alarm image from gDrive
        if (gDriveLink!=null && gDriveLink.isNotEmpty()) {
            try {
                Log2.rootTree.d("Loading full alarm image %s from gDrive", img.uri.toString())
                // Writes straight into the gallery uri created above; any exception, including
                // Google API errors, goes to the catch below.
                GDriveSender.downloadAlarmImg(context, gDriveLink, img.uri)
                AppSettings.getInstance(context).unsetAlarmImageWaitingSince(timeStamp) // reset wait for large image
                // Before Android 10 the file is registered with the gallery explicitly through its
                // path.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) CameraUtils.addMediaToGallery(context, img.file)
                AppNotifications.fullAlarmImageLoadingOK(context, camId, timeStamp)
            }
            catch (e:Exception) {
                // fail task
                Log2.rootTree.e(e, "Full alarm image loading error: %s", PermissionUtils.getGoogleErrorMessage(e))
                AppSettings.getInstance(context).unsetAlarmImageWaitingSince(timeStamp) // reset wait for large image
                // Unlike the storage path, a Drive failure always shows an error notification.
                AppNotifications.fullAlarmImageLoadingError(context, camId, timeStamp, null)
                return Result.failure()
            }
            // finish worker
            Log2.rootTree.d("Worker job done downloading large alarm image")
            return Result.success()
        } else {
            // gDrive link not available, load from fb storage
            val alarmImgRef = FirebaseStorage.getInstance().reference.child(ownerId).child(camId).child(monitorId).child(CameraUtils.getAlarmImageLFileName(timeStamp))
            Log2.rootTree.d("Loading full alarm image %s from fb storage", alarmImgRef.path)
            val task = alarmImgRef.getStream { _, stream -> copyAlarmImageStream(img, timeStamp, camId, alarmImgRef, stream) }

            // synchronously wait for stream and for stream copying to complete
            try {
                Tasks.await(task, 60L, TimeUnit.SECONDS)
            }
            catch (e:ExecutionException) {
                return failAlarmTask(context, camId, timeStamp, e)
            }
            catch (e:InterruptedException) {
                return failAlarmTask(context, camId, timeStamp, e)
            }
            catch (e:TimeoutException) {
                return failAlarmTask(context, camId, timeStamp, e)
            }

            // finish worker
            Log2.rootTree.d("Worker job done downloading large alarm image")
            return Result.success()
        }
    }
    private fun failAlarmTask(context: Context, camId:String, timeStamp:String, e:Throwable):Result {
        // Mirrors failHotTask, but clears only the waiting entry for this timestamp and passes the
        // timestamp to the notification, so the error refers to the right alarm.
        Log2.rootTree.e("Full alarm image loading error")
        AppSettings.getInstance(context).unsetAlarmImageWaitingSince(timeStamp) // reset wait for large alarm image
        // Notify only for storage errors other than a missing object
        if (e.cause is StorageException && (e.cause as StorageException).errorCode != StorageException.ERROR_OBJECT_NOT_FOUND) {
            AppNotifications.fullAlarmImageLoadingError(context, camId, timeStamp, null)
        }
        return Result.failure()
    }

    /** Downloads wide image from fb storage to cache dir */
    private fun downloadWideImageS(inputData:Data):Result {
        // Fetches ownerId/camId/img_wide_s.jpg, a path with no monitorId segment, into a
        // per-camera cache file. It then records the load time and broadcasts the camera id. A
        // known userId from settings is required before anything is fetched.
        val context = applicationContext
        val ownerId = inputData.getString(TAG_OWNER_ID)
        val camId = inputData.getString(TAG_CAM_ID)
        val settings = AppSettings.getInstance(context)
        val userId = settings.userId

        if (userId==null || userId.isEmpty() || ownerId == null || ownerId.isEmpty() || camId == null || camId.isEmpty()) {
            Log2.rootTree.e("Wrong input params or userId is unknown")
            return Result.failure()
        }

        val imgRef = FirebaseStorage.getInstance().reference.child(ownerId).child(camId).child("img_wide_s.jpg")
        try {
            val cacheFile = CameraUtils.getMonitorWideImageS(context, camId)
            Log2.rootTree.d("Loading wide image %1\$s from fb storage, thread %2\$d", imgRef.path, Thread.currentThread().id)
            // getFile writes directly to cacheFile; the 30-second await throws on a timeout or a
            // download failure.
            val task = imgRef.getFile(cacheFile)
            Tasks.await(task, 30L, TimeUnit.SECONDS)
            Log2.rootTree.d("Wide image loaded, thread: %d", Thread.currentThread().id)
            val prefs = context.getSharedPreferences(CameraUtils.getCamStatePrefsName(camId), Context.MODE_PRIVATE)
            // wideImgTs is stored in the camera's own preferences file, so each camera keeps a
            // separate load time in milliseconds since the epoch.
            prefs.edit().putLong("wideImgTs", System.currentTimeMillis()).apply()

            // notify camera fragment about new wide image if it is running
            val intent = Intent("cz.renrotix.securitycamera.broadcastWideImage")
            intent.putExtra("cz.renrotix.securitycamera.cameraId", camId)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

        } catch (e: Exception) {
            // Any failure here, a timeout included, returns failure without logging and skips both
            // the prefs update and the broadcast.
            return Result.failure()
        }

        // finish worker
        return Result.success()
    }

    private fun copyAlarmImageStream(img:CameraUtils.OutputUriPaths, timeStamp: String, camId:String, alarmImgRef:StorageReference, stream:InputStream) {
        // Called on the Firebase stream thread. If copyStreamToUri throws, the exception leaves
        // the processor, fails the download task and reaches failAlarmTask through Tasks.await;
        // the steps after the copy run only when it succeeded.
        Log2.rootTree.d("Full alarm image ready to read from stream, thread %d", StringUtils.currentThreadId())
        val context = applicationContext
        try {
            CameraUtils.copyStreamToUri(context, stream, img.uri)
        }
        finally {
            // A failing close is ignored so it cannot turn a completed copy into a failed task.
            try { stream.close() } catch (e:Exception) {}
        }

        // reset wait for large image
        AppSettings.getInstance(context).unsetAlarmImageWaitingSince(timeStamp)

        // add image to gallery
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) CameraUtils.addMediaToGallery(context, img.file)

        // show success notification
        AppNotifications.fullAlarmImageLoadingOK(context, camId, timeStamp)

        // delete image from server
        Log2.rootTree.d("Deleting full alarm image from server")
        // The delete task is not awaited, so the worker may finish before it does, and its failure
        // is never seen here.
        alarmImgRef.delete()
    }

    private fun copyHotImageStream(img:CameraUtils.OutputUriPaths, timeStamp: String, camId:String, ref1:StorageReference, stream:InputStream) {
        // Follows the same flow as copyAlarmImageStream for the fixed-name hot image, except that
        // the UI learns of it through a local broadcast carrying the camera id and timestamp
        // instead of a notification. Only IOException from close is swallowed here.
        Log2.rootTree.d("Full hot image ready to read from stream, thread %d", StringUtils.currentThreadId())
        val context = applicationContext
        try {
            CameraUtils.copyStreamToUri(context, stream, img.uri)
        }
        finally {
            try { stream.close() } catch (e:IOException) {}
        }

        // add image to gallery
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) CameraUtils.addMediaToGallery(context, img.file)

        // reset wait for large image
        AppSettings.getInstance(context).setHotImageLWaiting(false)

        // notify camera fragment to load large image to window
        val intent = Intent("cz.renrotix.securitycamera.broadcastFullHotImage")
        intent.putExtra("cz.renrotix.securitycamera.cameraId", camId)
        intent.putExtra("cz.renrotix.securitycamera.timeStamp", timeStamp)
        // The broadcast goes out after the copy and the gallery registration, so a receiver can
        // read the finished image.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

        // delete image from server
        Log2.rootTree.d("Deleting full hot image from server")
        // Not awaited, like the alarm delete.
        ref1.delete()
    }

    /**
     * Verifies that the camera has applied a transition by looking for this device's Build.MODEL
     * in the status.atHome list of the camera document. ENTER succeeds once the model is present
     * and EXIT once it is absent. Otherwise the status is sent again and the job asks for a retry,
     * which WorkManager schedules with the exponential backoff set in sendGeofence.
     */
    private fun checkGeofenceTransition(inputData:Data):Result {
        // check current transition is still taking place
        val model = Build.MODEL

        if (model == null || model.isEmpty()) {
            Log2.rootTree.e("Cannot check geofence transition when model is empty")
            return Result.failure()
        }

        val monitorId = inputData.getString("monitorId")
        // A missing key yields 0, which matches neither ENTER nor EXIT, so the check below rejects
        // it.
        val transition = inputData.getInt("geofenceTransition", 0)
        val camId = inputData.getString("cameraId")

        if (monitorId == null || camId == null || (transition != Geofence.GEOFENCE_TRANSITION_ENTER && transition != Geofence.GEOFENCE_TRANSITION_EXIT)) {
            Log2.rootTree.e("Cannot find monitorId or cameraId or correct transition to check geofence transition")
            return Result.failure()
        }
        val tN:String = if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) "ENTER" else "EXIT"
        Log2.rootTree.d("Checking geofence transition %1\$s for camera %2\$s", tN, camId)

        val cam = FirebaseFirestore.getInstance().collection("cameras").document(camId).get()
        try {
            // Blocks for up to 30 seconds on the Firestore read; a timeout or a read error lands
            // in the Throwable catch.
            val camDoc = Tasks.await(cam, 30L, TimeUnit.SECONDS)
            if (camDoc != null && camDoc.exists()) {
                // The unchecked cast assumes status is a map; any other type throws
                // ClassCastException, which the outer catch turns into a failure.
                val status = camDoc.get("status") as HashMap<String, Any>?
                if (status == null) {
                    Log2.rootTree.e("Status of camera %s is null", camId)
                    return Result.failure()
                } else {
                    // atHome is read as one comma-separated string of device models.
                    val atHome = status["atHome"] as String?
                    Log2.rootTree.d("Got camera document with atHome status: %s", atHome)
                    if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                        // ENTER
                        if (findBuildModelInAtHome(atHome)) {
                            Log2.rootTree.d("Checking ENTER -> Found '%s' among devices at home, done", model)
                            return Result.success()
                        } else {
                            Log2.rootTree.d("Checking ENTER -> Not found '%s' at home among devices, will retry", model)
                            val rval = sendAtHomeToCamera(monitorId, camId, transition)
                            // A send result of 1 (retryable) or 0 (sent) both lead to retry,
                            // because the camera still has to be seen applying the change; only -1
                            // stops the job.
                            return if (rval==-1) Result.failure() else Result.retry()
                        }
                    } else {
                        // EXIT
                        return if (findBuildModelInAtHome(atHome)) {
                            Log2.rootTree.d("Checking EXIT -> Found '%s' among devices at home, will retry", model)
                            val rval = sendAtHomeToCamera(monitorId, camId, transition)
                            if (rval==-1) Result.failure() else Result.retry()
                        } else {
                            Log2.rootTree.d("Checking EXIT -> Not found '%s' at home among devices, done", model)
                            Result.success()
                        }
                    }
                }
            } else {
                Log2.rootTree.e("Camera not found at server")
                return Result.failure()
            }
        }
        catch (t:Throwable) {
            Log2.rootTree.e("Error checking geofence transition: %s", t.message)
            return Result.failure()
        }
    }

    /**
     * Exact, case-sensitive match after trimming each entry. Example: with atHome "ModelA, ModelB"
     * and Build.MODEL "ModelB", the split gives "ModelA" and " ModelB", the second trims to a
     * match and the result is true; a null atHome gives false.
     */
    private fun findBuildModelInAtHome(atHome:String?):Boolean {
        if (atHome!=null) {
            val a = atHome.split(",")
            for (i in a) {
                if (Build.MODEL == i.trim()) return true
            }
        }
        return false
    }

    /**
     * Builds a homeStatus JSON message and sends it through NetWheel's "jsonForCameraC" callable,
     * waiting up to 30 seconds. Returns 0 when sent, 1 when the NetWheelException cause has
     * errorCode 2000, which callers treat as retryable, and -1 for other errors, a null cause
     * included.
     */
    private fun sendAtHomeToCamera(monitorId:String, camId:String, transition:Int):Int {
        val tN = if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) "ENTER" else "EXIT"
        Log2.rootTree.d("Sending geofence transition %1\$s for camera %2\$s", tN, camId)

        val jObj = JSONObject()
        CameraUtils.jsonPut(jObj, "objType", "homeStatus")
        CameraUtils.jsonPut(jObj, "cameraId", camId)
        CameraUtils.jsonPut(jObj, "monitorId", monitorId)
        CameraUtils.jsonPut(jObj, "transition", tN)
        CameraUtils.jsonPut(jObj, "manufacturer", Build.MANUFACTURER)
        CameraUtils.jsonPut(jObj, "model", Build.MODEL)
        CameraUtils.jsonPut(jObj, "timeToLive", 0)

        try {
            val task = NetWheel.getInstance(applicationContext).sendToCallable("jsonForCameraC", jObj)
            Tasks.await(task, 30L, TimeUnit.SECONDS)
            Log2.rootTree.d("Geofence transition sent successfully")
            return 0
        } catch(t:Exception) {
            Log2.rootTree.e("Error sending geofence transition: %s", t.message)
            val e = t.cause as NetWheel.NetWheelException?
            if (e!=null && e.errorCode==2000) {
                Log2.rootTree.d("Will retry")
                return 1
            } else {
                return -1
            }
        }
    }

    private fun sendGeofenceTransition(inputData:Data):Result {
        // Validates like checkGeofenceTransition, then maps the send result: 0 to success, 1 to
        // retry with the linear backoff set in sendGeofence, and -1 to failure. Success lets the
        // chained check job start.
        val monitorId = inputData.getString("monitorId")
        val transition = inputData.getInt("geofenceTransition", 0)
        val camId = inputData.getString("cameraId")

        if (monitorId == null || camId == null || (transition != Geofence.GEOFENCE_TRANSITION_ENTER && transition != Geofence.GEOFENCE_TRANSITION_EXIT)) {
            Log2.rootTree.e("Cannot find monitorId or cameraId or correct transition to send geofence transition")
            return Result.failure()
        }
        val rval = sendAtHomeToCamera(monitorId, camId, transition)
        return if (rval==0) Result.success() else {
            if (rval==1) Result.retry() else Result.failure()
        }
    }

    /** Logic of the entire job */
    override fun doWork(): Result {
        // Dispatches on the operation key, whose values must match what the enqueuing code writes,
        // such as "sendGeofence" and "checkGeofence" in the companion. An absent or unknown
        // operation returns failure.
        val inputData = inputData
        val operation = inputData.getString(TAG_OPERATION)
        Log2.rootTree.d("Worker job: %s", operation)
        if ("hotImageL"==operation) {
            return downloadHotImageL(inputData)
        } else if ("alarmImageL"==operation) {
            return downloadAlarmImageL(inputData)
        } else if ("wideImageS"==operation) {
            return downloadWideImageS(inputData)
        } else if ("sendGeofence"==operation) {
            return sendGeofenceTransition(inputData)
        } else if ("checkGeofence"==operation) {
            return checkGeofenceTransition(inputData)
        } else if ("deleteCachedMedia"==operation) {
            return deleteMediaFromCache(inputData)
        } else if ("deleteAtGDrive"==operation) {
            return deleteVideosAtGDrive(inputData)
        }
        // job didn't do anything -> doesn't matter
        return Result.failure()
    }

    /** Deletes videos or images from cache */
    private fun deleteMediaFromCache(inputData:Data):Result {
        // Accepts any mix of four timestamp arrays and fails only when the camera id is missing or
        // all four arrays are absent. Deletions that find nothing are only logged, so the job
        // still succeeds.
        val camId = inputData.getString(TAG_CAM_ID)
        val videos = inputData.getStringArray("cz.renrotix.securitycamera.videoTimeStamps")
        val images = inputData.getStringArray("cz.renrotix.securitycamera.imageTimeStamps")
        val dirs = inputData.getStringArray("cz.renrotix.securitycamera.daysTimeStamps")
        val dirsToDelete = inputData.getStringArray("cz.renrotix.securitycamera.daysOlderThan")
        if (camId == null || (videos == null && images == null && dirs == null && dirsToDelete == null)) {
            Log2.rootTree.e("Delete video from cache, nothing to do, arguments null")
            return Result.failure()
        }
        if (images != null)
            deleteIndividualCachedImages(camId, images)
        if (videos!=null)
            deleteIndividualCachedVideos(camId, videos)
        if (dirs != null) {
            deleteCachedVideosOfDays(camId, dirs)
            deleteCachedImagesOfDays(camId, dirs)
        }
        if (dirsToDelete != null && dirsToDelete.isNotEmpty()) {
            // Only the first element of daysOlderThan serves as the cutoff; an empty array skips
            // this step.
            deleteCachedVideosOlderThan(camId, dirsToDelete[0])
            deleteCachedImagesOlderThan(camId, dirsToDelete[0])
        }
        return Result.success()
    }
    private fun deleteIndividualCachedImages(camId: String, images:Array<String>) {
        // Sorts the caller's array in place so that timestamps of one day are adjacent. It then
        // derives each file's day directory and small-image file name from the timestamp and
        // deletes the file; a missing file is logged, not treated as an error.
        var lastDir:File? = null
        var dir:File? = lastDir
        Log2.rootTree.d("Deleting %d images from cache", images.size)
        images.sort()
        for (image in images) {
            val dirTS = if (lastDir == null) "" else CameraUtils.getTimeStampDayPart(image)
            if (dir == null || "" != dirTS) dir = CameraUtils.getMonAlarmImagesCacheDir(applicationContext, camId, image) // handle dir change and keep last dir as optimization
            lastDir = dir
            val fname = CameraUtils.getAlarmImageSFileName(image)
            val file = File(dir, fname)
            if (file.delete()) {
                Log2.rootTree.d("Video file %s deleted from cache", fname)
            } else {
                Log2.rootTree.d("Video file %s not found or cannot be deleted", fname)
            }
        }
    }
    private fun deleteIndividualCachedVideos(camId: String, videos:Array<String>) {
        // Same procedure as for images, using the videos cache directory and the name from
        // getAlarmVideoFileName with its second argument false.
        var lastDir:File? = null
        var dir:File? = lastDir
        Log2.rootTree.d("Deleting %d videos from cache", videos.size)
        videos.sort()
        for (video in videos) {
            val dirTS = if (lastDir == null) "" else CameraUtils.getTimeStampDayPart(video)
            if (dir == null || "" != dirTS) dir = CameraUtils.getMonAlarmVideosCacheDir(applicationContext, camId, video) // handle dir change and keep last dir as optimization
            lastDir = dir
            val fname = CameraUtils.getAlarmVideoFileName(video, false)
            val file = File(dir, fname)
            if (file.delete()) {
                Log2.rootTree.d("Video file %s deleted from cache", fname)
            } else {
                Log2.rootTree.d("Video file %s not found or cannot be deleted", fname)
            }
        }
    }
    private fun deleteCachedVideosOfDays(camId: String, tS:Array<String>) {
        // Recursively deletes whole per-day video directories, one for each given timestamp.
        for (ts in tS) {
            Log2.rootTree.d("Deleting videos folder %s from cache", ts)
            val vDir = CameraUtils.getMonAlarmVideosCacheDir(applicationContext, camId, ts)
            CameraUtils.deleteRecursive(vDir)
        }
    }
    private fun deleteCachedImagesOfDays(camId: String, tS:Array<String>) {
        // delete all images of days tS
        for (ts in tS) {
            Log2.rootTree.d("Deleting images folder %s from cache", ts)
            // Same per-day recursive deletion, applied to the image cache directories.
            val iDir = CameraUtils.getMonAlarmImagesCacheDir(applicationContext, camId, ts)
            CameraUtils.deleteRecursive(iDir)
        }
    }
    private fun deleteCachedVideosOlderThan(camId: String, timeStamp:String) {
        // delete all videos older than timeStamp
        Log2.rootTree.d("Deleting videos folders from cache older than %s", timeStamp)
        // Lists the camera's video cache root and removes each day directory whose name matches
        // PATTERN_DAY_TIMESTAMP and sorts before timeStamp; entries that don't match the pattern
        // are left alone. The comparison is a plain string compareTo, so it follows time order
        // only as far as the day names sort that way.
        val videosDir = CameraUtils.getMonAlarmVideosCacheDir(applicationContext, camId)
        if (videosDir.exists() && videosDir.isDirectory) {
            // list() returns null on an I/O error, which the check below treats like an empty
            // directory.
            val days = videosDir.list()
            if (days != null && days.isNotEmpty()) {
                for (day in days) {
                    if (AppConfig.PATTERN_DAY_TIMESTAMP.matcher(day).matches() && day.compareTo(timeStamp) < 0) {
                        Log2.rootTree.d("Deleting videos folder %s from cache", day)
                        val dir = CameraUtils.getMonAlarmVideosCacheDir(applicationContext, camId, day)
                        CameraUtils.deleteRecursive(dir)
                    }
                }
            }
        }
    }
    private fun deleteCachedImagesOlderThan(camId: String, timeStamp:String) {
        // delete all images older than timeStamp
        Log2.rootTree.d("Deleting images folders from cache older than %s", timeStamp)
        // Same as the video variant, applied to the image cache root.
        val imagesDir = CameraUtils.getMonAlarmImagesCacheDir(applicationContext, camId)
        if (imagesDir.exists() && imagesDir.isDirectory) {
            val images = imagesDir.list()
            if (images != null && images.isNotEmpty()) {
                for (image in images) {
                    if (AppConfig.PATTERN_DAY_TIMESTAMP.matcher(image).matches() && image.compareTo(timeStamp) < 0) {
                        Log2.rootTree.d("Deleting images folder %s from cache", image)
                        val dir = CameraUtils.getMonAlarmImagesCacheDir(applicationContext, camId, image)
                        CameraUtils.deleteRecursive(dir)
                    }
                }
            }
        }
    }

    /** Deletes videos from gDrive */
    private fun deleteVideosAtGDrive(inputData:Data):Result {
        // Reads the timestamps through keyValueMap, because Data keeps a stored long array as a
        // boxed array; each element is cast to Long. If the key is absent or holds something other
        // than an array, the job fails.
        val camId = inputData.getString(TAG_CAM_ID)
        val timestamps = inputData.keyValueMap.get("cz.renrotix.securitycamera.timeStamps")
        val tSLms:LongArray? = if (timestamps is Array<*>) LongArray(timestamps.size) { i -> timestamps[i] as Long } else null
        if (camId == null || tSLms == null) {
            Log2.rootTree.e("Delete videos at GDrive, nothing to do, arguments null")
            return Result.failure()
        }
        val cUp = GoogleDriveLoader.getInstance()
        // Each deletion runs synchronously in turn, with its millisecond value converted to the
        // app's timestamp string; the job reports success once the loop ends without throwing.
        tSLms.forEach { ts -> cUp.deleteVideoFileSync(applicationContext, camId, CameraUtils.getTimeStampFromMs(ts)) }
        return Result.success()
    }

    companion object {
        /** Sends the geofence transition to camera, then checks that the camera applied it */
        @JvmStatic
        fun sendGeofence(context:Context, monitorId:String, camId:String, transition: Int) {
            // Both requests need a connected network. The send job retries with linear backoff
            // starting at 20 seconds, so its retries wait 20, 40, 60 seconds and so on.
            val sendRequest = OneTimeWorkRequest.Builder(MonitorWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.LINEAR, 20L, TimeUnit.SECONDS)
                .setInputData(
                    Data.Builder()
                        .putString("monitorId", monitorId)
                        .putString("cameraId", camId)
                        .putInt("geofenceTransition", transition)
                        .putString("cz.renrotix.securitycamera.workerManagerTag", "sendGeofence")
                        .build()
                )
                .build()
            // The check starts 30 seconds after the send succeeds, then retries with exponential
            // backoff of 1, 2, 4 minutes and so on.
            val checkRequest = OneTimeWorkRequest.Builder(MonitorWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInitialDelay(30L, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1L, TimeUnit.MINUTES)
                .setInputData(
                    Data.Builder()
                        .putString("monitorId", monitorId)
                        .putString("cameraId", camId)
                        .putInt("geofenceTransition", transition)
                        .putString("cz.renrotix.securitycamera.workerManagerTag", "checkGeofence")
                        .build()
                )
                .build()
            // Unique work named by camId with REPLACE cancels any unfinished send and check chain
            // for the same camera, so only the latest transition is pursued. Within the chain the
            // check runs only after the send succeeds; if the send fails, the check never runs.
            WorkManager.getInstance(context)
                .beginUniqueWork(camId, ExistingWorkPolicy.REPLACE, sendRequest)
                .then(checkRequest)
                .enqueue()
        }
    }
}
