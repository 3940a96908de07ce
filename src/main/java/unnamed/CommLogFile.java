/*
 * Keeps one communication log per process: lines go through the base writer into log files, and
 * the log directory can be uploaded to Firebase Storage. getInstance creates the shared instance
 * lazily under a class lock. upload hands the work to the inherited executor, so the caller does
 * not wait for file listing or network calls. The device role stored in AppSettings sets both the
 * header's id line and the prefix of uploaded file names.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import cz.renrotix.securitycamera.common.AppSettings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommLogFile extends BaseLogWriter {

	private static CommLogFile instance;
	
	public static CommLogFile getInstance(Context appContext) {		
		if (instance == null) {
            synchronized (CommLogFile.class) {// synchronized block ensures that only one thread can enter the block at a time.
            	if (instance == null) {
            		instance = new CommLogFile(appContext);
            	}
            }
		}
		return instance;
	}	
	
	private CommLogFile(Context appContext) {
		super(appContext, "LogsComm", "%s.log", AppConfig.getInstance().INTERNAL_COMM_LOG_HISOTRY_DAYS());
	}		
	
	/**
	 * Each line is written as time;clientId;msg, for example 14:03:07;c1;connected. Concurrent
	 * write calls are serialized on this instance.
	 */
	public synchronized void write(String clientId, String msg) {	
		writeToFile(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + ";" + clientId + ";" + msg);
	}

	private void uploadLogs() {
		AppSettings config = AppSettings.getInstance(appContext);
		String userId = config.getUserId();
        // Without a user id there is no storage folder to upload into, so nothing is uploaded.
        if (userId == null) {
            Log2.rootTree.e("Cannot store comm logs, userId is null");
        } else {
            int iAm = config.getIAm();
            // Role 1 uses the camera id and role 2 the monitor id. Any other role gets RND_ plus
            // 10 random characters, which are new on each call.
            String deviceId = iAm == 1 ? config.getCameraId()
                    : iAm == 2 ? config.getMonitorId() : "RND_" + CameraUtils.getRandomString(10);
            StorageReference ref = FirebaseStorage.getInstance().getReference().child(userId);
            // listFiles returns null when the directory is missing or can't be read, which is why
            // the loop is guarded.
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    // A file a.log on device cam1 is stored as cam1_a.log under the user id
                    // folder.
                    String logFileName = StringUtils.builder(deviceId, "_").append(f.getName()).toString();
                    Uri uri = Uri.fromFile(f);
                    Log2.rootTree.d("Uploading logfile as %s", logFileName);
                    ref.child(logFileName).putFile(uri);
                }
            }
		}
	}

	@Override
	public void writeHeader() {
		AppSettings config = AppSettings.getInstance(appContext);
		String userId = config.getUserId();
        if (userId == null) {
            userId = "?";
        } else {
            userId = config.getUserId();
        }
        String idInfo = "";
        int iAm = config.getIAm();
        if (iAm == 1) {
            idInfo = "CameraId: " + config.getCameraId();
        } else if (iAm == 2) {
            idInfo = "MonitorId: " + config.getMonitorId();
        }
        // zone is the UTC offset divided by 1000 and then by 60, so an offset of 3600000 is
        // written as 60.
        writeToFile("UserId: " + userId, idInfo, "Date: " + currentDayStamp + ", zone: " + CameraUtils.getUtcOffset() / 1000 / 60 +
                ", server: " + DeviceInfo.getTimeDeltaSecs(), "", "**************************************", "");		
	}

    public void upload() {
        executor.execute(this::uploadLogs);
    }
}
