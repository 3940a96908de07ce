/*
 * Logs the device's network connection state as timestamped lines in daily log files, and uploads
 * a packed per-hour summary of recent days to Firebase Realtime Database. writeConnection appends
 * lines such as 143005;c;2 through writeToFile, while runUploadJob hands uploadStatesNow to the
 * executor. That method reads each day's file, from the oldest one found in the history window up
 * to today. It passes c lines to HourlyBitmapBuilder, which groups samples per hour in HourBuilder
 * and packs the 24 hourly codes into 12 characters per day.
 */
package unnamed;

import com.google.firebase.database.FirebaseDatabase;
import android.content.Context;

import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.SCException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class StateLogWriter extends BaseLogWriter {

    /**
     * Created lazily by getInstance; the constructor is private, so this is the only instance.
     */
    private static StateLogWriter instance;

    private StateLogWriter(Context appContext) {
        super(appContext,
                "LogsStates",
                "%s.log",
                AppConfig.getInstance().CAMERA_STATES_LOGS_HISTORY_DAYS());
    }

    /**
     * Only the first call's context is used, and later contexts are ignored.
     */
    public static StateLogWriter getInstance(Context applicationContext) {
        if (instance == null) {
            synchronized (StateLogWriter.class) {
                //another call on singleton may slip in while waiting to enter synchronized block
                if (instance == null) {
                    instance = new StateLogWriter(applicationContext);
                }
            }
        }
        return instance;
    }

    @Override
    public void writeHeader() {
        //we don't need any header in the file
        return;
    }

    /**
     * Codes 0 to 3 rank WiFi quality from worst to best, 6 means a non-WiFi link and 7 no
     * internet, all written to the log; 5 only fills hours with no samples. Every code fits in
     * three bits, which build relies on.
     */
    public static final int CONNECTION_INFO_WIRELESS_VERY_POOR = 0;
    public static final int CONNECTION_INFO_WIRELESS_POOR = 1;
    public static final int CONNECTION_INFO_WIRELESS_GOOD = 2;
    public static final int CONNECTION_INFO_WIRELESS_EXCELLENT = 3;
    public static final int CONNECTION_INFO_MISSING = 5;
    public static final int CONNECTION_INFO_NOT_WIFI = 6;
    public static final int CONNECTION_INFO_NO_INET = 7;

    /**
     * Synchronized so concurrent calls write their lines one at a time.
     */
    public synchronized void writeConnection() {
        StringBuilder logLine = new StringBuilder();
        String timeStamp = new SimpleDateFormat("HHmmss", Locale.US).format(new Date());
        logLine.append(timeStamp).append(";c;");
        switch (DeviceInfo.getConnectionType(appContext)) {
            case WIFI:
                float signal = DeviceInfo.getWiFiSignalStrength(appContext);
                // The signal is split into quarters; for example 0.6 falls below 0.75 and is
                // logged as 2.
                if (signal < 0.25f) {
                    logLine.append(CONNECTION_INFO_WIRELESS_VERY_POOR);
                } else if (signal < 0.5f) {
                    logLine.append(CONNECTION_INFO_WIRELESS_POOR);
                } else if (signal < 0.75f) {
                    logLine.append(CONNECTION_INFO_WIRELESS_GOOD);
                } else {
                    logLine.append(CONNECTION_INFO_WIRELESS_EXCELLENT);
                }
                break;
            case OTHER:
            case MOBILE:
                logLine.append(CONNECTION_INFO_NOT_WIFI);
                break;
            // Any other connection type, including none, is logged as no internet.
            default:
                logLine.append(CONNECTION_INFO_NO_INET);
                break;
        }
        Log2.rootTree.d("+++ Logging new connection status: %s", logLine.toString());
        writeToFile(logLine.toString());
    }

    public void runUploadJob(String logId, JSONObject data) {
        // Reading the files and writing to the database run on the executor, not on the caller's
        // thread.
        executor.execute(() -> uploadStatesNow(data, logId));
    }

    private void uploadStatesNow(JSONObject data, String logId) {
        String cameraUserId = AppSettings.getInstance(appContext).getUserId();
        if (cameraUserId == null) {
            // User is not logged in, ignore this call
            return;
        }
        //find the oldest day within history that has a log file
        int skipDays = 1 - AppConfig.getInstance().CAMERA_STATES_LOGS_HISTORY_DAYS();
        for (; skipDays < 0; skipDays++) {
            File logFile = getLogFileIfExists(CameraUtils.getTimeStampDayPartOfRelativeDay(skipDays));
            if (logFile != null) {
                break;
            }
        }
        // Read after the search, so it names the first day included in the summary.
        String timestampStartDate = CameraUtils.getTimeStampDayPartOfRelativeDay(skipDays);
        StringBuilder stateData = new StringBuilder();
        // Each day from that start up to today appends exactly 12 characters; a day without a file
        // still appends 12, all built from the missing code.
        for (; skipDays <= 0; skipDays++) {
            HourlyBitmapBuilder hourlyBitmapBuilder = new HourlyBitmapBuilder();
            File logFile = getLogFileIfExists(CameraUtils.getTimeStampDayPartOfRelativeDay(skipDays));
            if (logFile != null) {
                try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(logFile)));
                    String line = br.readLine();
                    while (line != null) {
                        String[] parts = line.split(";");
                        if (parts.length < 3) {
                            //not a valid line
                            line = br.readLine();
                            continue;
                        }
                        // Only lines whose second field is c are used; other line types are
                        // ignored.
                        if ("c".equals(parts[1])) {
                            //add data to log builder
                            hourlyBitmapBuilder.add(parts);
                        }
                        line = br.readLine();
                    }
                } catch (IOException e) {
                    // On a read error, the samples read so far still go into that day's summary.
                    Log2.rootTree.e("Error reading connection log file: %s", e.getMessage());
                }
            }
            String stateLogData = hourlyBitmapBuilder.build();
            stateData.append(stateLogData);
        }
        String requestId = data.optString("requestId");
        String stateLogData = stateData.toString();
        Log2.rootTree.d("Writing to states db: %s", stateLogData);
        Map<String, Object> stateDbData = new HashMap<>();
        stateDbData.put("c", stateLogData);
        // ct joins the start day's timestamp and the request id with no separator.
        stateDbData.put("ct", timestampStartDate + requestId);

        // setValue replaces whatever is stored at states/<userId>/<logId>/wifihist.
        FirebaseDatabase.getInstance().getReference()
                .child("states").child(cameraUserId).child(logId).child("wifihist").setValue(stateDbData);
    }

    // Builds the per-hour connection states of one day
    public static class HourlyBitmapBuilder {
        /**
         * Indexed by hour of day; hours that never receive a sample keep the missing code.
         */
        private final int[] hoursData = new int[24];
        /**
         * Builder of the hour currently being filled. Samples must come in time order, since a
         * change of hour flushes this builder and a later sample for that hour would overwrite its
         * result.
         */
        private HourBuilder hourBuilder;

        private HourlyBitmapBuilder() {
            Arrays.fill(hoursData, CONNECTION_INFO_MISSING);
        }

        private void add(String[] parts) {
            try {
                if (parts.length >= 3) {
                    String timeStamp = parts[0];
                    if (AppConfig.PATTERN_TIME_TIMESTAMP.matcher(timeStamp).matches()) {
                        int tsHours = Integer.parseInt(timeStamp.substring(0, 2));
                        if (tsHours < 0 || tsHours >= 24) {
                            throw new SCException("Wrong format of hour");
                        }
                        int tsMins = Integer.parseInt(timeStamp.substring(2, 4));
                        if (tsMins < 0 || tsMins >= 60) {
                            throw new SCException("Wrong format of minute");
                        }
                        int tsSec = Integer.parseInt(timeStamp.substring(4, 6));
                        if (tsSec < 0 || tsSec >= 60) {
                            throw new SCException("Wrong format of second");
                        }
                        // For 143005 this is 14*3600 + 30*60 + 5 = 52205 seconds.
                        int tsSecondsInDay = tsHours * 3600 + tsMins * 60 + tsSec;
                        int connection = Integer.parseInt(parts[2]);
                        // The range check accepts 0 to 7, so every stored code fits the three bits
                        // used in build.
                        if (connection < 0 || connection > 7) {
                            throw new SCException("Wrong format of connectionInfo");
                        }
                        if (hourBuilder == null) {
                            // The first hour of each day starts as connected; no outage is carried
                            // over from the previous day.
                            hourBuilder = new HourBuilder(tsHours, false);
                        }
                        if (tsHours != hourBuilder.hour) {
                            // When the hour changes, the finished hour is stored, and the new
                            // builder starts in outage if the last sample was no internet.
                            hoursData[hourBuilder.hour] = hourBuilder.build();
                            hourBuilder = new HourBuilder(tsHours, hourBuilder.endsWithNoConnection());
                        }
                        hourBuilder.add(tsSecondsInDay, connection);
                    }
                }
            } catch (Exception e) {
                //incorrect format? We don't care. Track it and continue
                Log2.rootTree.e("Error reading state log: %s", e.getMessage());
            }
        }


        /**
         * Stores the last open hour, then packs two hours per character, giving 12 characters for
         * the day.
         */
        private String build() {
            if (hourBuilder != null) {
                //set last hour
                hoursData[hourBuilder.hour] = hourBuilder.build();
            }
            StringBuilder logSb = new StringBuilder();
            for (int i = 0; i <= 22; i += 2) {
                // The even hour goes in the high three bits and the odd hour in the low three; for
                // example codes 7 and 2 give (7 << 3) + 2 = 58, always within 0 to 63.
                int index = (hoursData[i] << 3) + hoursData[i + 1];
                logSb.append(CameraUtils.BASE_64_STRING.charAt(index));
            }
            return logSb.toString();
        }

    }

    // Class with all details from single hour, can generate worst case state for this hour
    public static class HourBuilder {
        private final int hour;
        private final List<ConnectionSample> data = new ArrayList<>();
        /**
         * True when the previous hour ended with no internet, so the outage runs from this hour's
         * start.
         */
        private final boolean startsWithNoConnection;

        private HourBuilder(int hour, boolean startsWithNoConnection) {
            this.hour = hour;
            this.startsWithNoConnection = startsWithNoConnection;
        }

        private void add(int secondsTimeStamp, int connectionInfo) {
            data.add(new ConnectionSample(secondsTimeStamp, connectionInfo));
        }

        private int build() {
            if (data.size() == 0) {
                return CONNECTION_INFO_MISSING;
            }
            // An outage longer than a minute outweighs any signal quality in the hour.
            if (isNoConnection()) {
                return CONNECTION_INFO_NO_INET;
            }
            //transform data into worst case
            int min = CONNECTION_INFO_NOT_WIFI;
            for (ConnectionSample sample : data) {
                if (sample.connectionInfo < min) {
                    min = sample.connectionInfo;
                }
            }
            return min;
        }

        private boolean isNoConnection() {
            int noConnectionSum = 0;
            // When the hour starts without connection, the outage counts from the hour's start.
            int timeStartOfNoConnection = hour * 3600;
            boolean noConnection = startsWithNoConnection;
            for (ConnectionSample sample : data) {
                if (noConnection && sample.connectionInfo != CONNECTION_INFO_NO_INET) {
                    // Example: an outage starting at 52205 and ended by a sample at 52300 adds 95
                    // seconds.
                    noConnectionSum += sample.secondsTimeStamp - timeStartOfNoConnection;
                    noConnection = false;
                } else if (!noConnection && sample.connectionInfo == CONNECTION_INFO_NO_INET) {
                    timeStartOfNoConnection = sample.secondsTimeStamp;
                    noConnection = true;
                }
            }
            if (noConnection) {
                // An outage still open after the last sample is counted up to 86400, the end of
                // the day, not the end of this hour; for hour 14, an outage starting at 52205 adds
                // 34195 seconds.
                noConnectionSum += 86400 - timeStartOfNoConnection;
            }
            return noConnectionSum > 60;//no connection longer than minute=no connection
        }

        /**
         * Tells the next HourBuilder whether to start in outage.
         */
        private boolean endsWithNoConnection() {
            if (data.size() > 0) {
                ConnectionSample lastSample = data.get(data.size() - 1);
                if (lastSample.connectionInfo == CONNECTION_INFO_NO_INET) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * One parsed log entry: its second of the day and its connection code.
     */
    public static class ConnectionSample {
        private final int secondsTimeStamp;
        private final int connectionInfo;

        private ConnectionSample(int secondsTimeStamp, int connectionInfo) {
            this.secondsTimeStamp = secondsTimeStamp;
            this.connectionInfo = connectionInfo;
        }
    }
}
