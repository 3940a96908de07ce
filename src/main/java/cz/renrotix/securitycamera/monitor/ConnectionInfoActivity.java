/*
 * Shows a camera's connection details on two pager pages: an hourly Wi-Fi history and a connection
 * speed test. A ViewModel listens to the camera's "states" node in the realtime database, and the
 * observer sends the "wifihist", "connspeed" and "pingspeed" changes into WifiOverviewData and
 * ConnectionSpeedData, which then update whichever fragment exists. askMeasureConnection flags
 * measuring as started, asks the server for a download URL that a WorkManager job measures, and
 * deletes old pings before sending sequential ping requests in each direction. Measuring ends only
 * when monitor download, camera upload and both ping groups report ready. Results are saved to
 * SharedPreferences in onStop and restored in onCreate, where data older than one hour is dropped.
 */
package cz.renrotix.securitycamera.monitor;

import androidx.lifecycle.ViewModelProvider;
import unnamed.Log2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import unnamed.DeviceInfo;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.tasks.Task;

import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.NetWheel;
import cz.renrotix.securitycamera.common.UniversalWorker;
import cz.renrotix.securitycamera.utils.RowPingSpeed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.BaseCameraSettings;
import unnamed.CameraEventReceiver;
import unnamed.CameraUtils;
import unnamed.ConnectionSpeedListener;
import unnamed.DrawableIds;
import unnamed.LayoutRes;
import unnamed.LocalizedActivity;
import unnamed.StringResources;
import unnamed.ViewIds;
import androidx.core.view.ViewCompat;

public class ConnectionInfoActivity extends LocalizedActivity {

    /**
     * Bundle key for the request id of a Wi-Fi log request that is still unanswered, so a reply
     * that arrives after recreation still stops the refresh indicator.
     */
    private static final String WAITING_REQUEST_ID = "waitingRequestId";
    /**
     * Bundle key for the selected pager page, read back in onCreate.
     */
    private static final String PAGE_ITEM = "pageItem";
    /**
     * Bundle key for whether a speed measurement was running; the ConnectionSpeedData constructor
     * reads it to decide how strictly backups are filtered.
     */
    private static final String CONN_SPEED_RUNNING = "connSpeedRunning";
    /**
     * Page count, set to 2 in onCreate before the adapter, the dot indicators and refreshButtons
     * read it.
     */
    private static int num_pages;
    /**
     * Age limit used by checkTimestampAge: 3,600,000 ms, so any speed or ping data stamped more
     * than an hour ago is ignored.
     */
    private static final int MAX_VALID_DATA_MILLIS = 3600 * 1000; //one hour

    /*
     * NetSpeedData objects hold download or upload connection speed data
     */
    public static class NetSpeedData {
        /**
         * Progress percentage of the measurement; 100 or any negative value counts as finished
         * (see setData).
         */
        private int progressNo;
        private int kbps;
        private long timestamp;
        /**
         * Becomes true once a finished progress value arrives; only setDataReady turns it back to
         * false, which setMeasuringStarted does at the start of a run.
         */
        private boolean dataReady = false;

        /**
         * setData never clears dataReady, so intermediate values such as 40 or 70 after a finished
         * value keep it true. For example, progress -2 or 100 sets it true, and 55 leaves it as it
         * was.
         */
        private void setData(int progressNo, int kbps, long timestamp) {
            this.progressNo = progressNo;
            this.kbps = kbps;
            this.timestamp = timestamp;
            if (progressNo < 0 || progressNo == 100) dataReady  = true;
        }

        /**
         * Parses the "progress,kbps,timestamp" text written by toString. The value is applied only
         * if its timestamp is under an hour old and either a measurement is running or the stored
         * progress was final. For example, "100,2400,t" with a recent t is restored even when
         * idle, while "50,800,t" is restored only while measuring.
         */
        private void setInitialData(String initialData, boolean isMeasuring){
            try {
                String[] parts = initialData.split(",");
                int downSpeedProgress = Integer.parseInt(parts[0]);
                long downSpeedTimestamp = Long.parseLong(parts[2]);
                if (ConnectionInfoActivity.checkTimestampAge(downSpeedTimestamp)
                        && (isMeasuring || (downSpeedProgress < 0) || (downSpeedProgress == 100)))
                    setData(downSpeedProgress, Integer.parseInt(parts[1]), downSpeedTimestamp);
            } catch (Throwable t){
                // Any parse failure, including the empty default backup string or too few comma
                // parts, leaves all fields at their defaults: kbps 0, progress 0 and not ready.
                Log2.rootTree.e("Error setting NetSpeed data: %s", t.getMessage());
            }
        }

        @Override
        public String toString() {
            // The field order here must match the parse order in setInitialData, because this text
            // is what backupData stores.
            return progressNo + "," + kbps + "," + timestamp;
        }

        private void setDataReady(boolean dataReady) {
            this.dataReady = dataReady;
        }
    }

    /**
     * One ping round trip, tracked through the RowPingSpeed.PingSpeedState states. PREPARING and
     * MEASURING are the only states that are not final.
     */
    public static class PingMeasurement {
        private String requestId;
        private RowPingSpeed.PingSpeedState state;
        private long startPingTime;
        private long endPingTime;
        private final boolean isMonitor;
        /**
         * A ping still MEASURING after 8000 ms is marked TIMEOUT by the group's handler. A round
         * trip of up to 2000 ms counts as GOOD, and anything longer counts as SLOW.
         */
        private static final int PING_TIMEOUT = 1000 * 8;
        private static final int GOOD_PING_TIME = 1000 * 2;

        private PingMeasurement(boolean isMonitor) {
            this.isMonitor = isMonitor;
            state = RowPingSpeed.PingSpeedState.STATE_IDLE;
        }

        /**
         * Every state except PREPARING and MEASURING counts as final; the group is ready only when
         * all of its pings are final.
         */
        private boolean isInFinalState(){
            return (state == RowPingSpeed.PingSpeedState.STATE_IDLE)
                    || (state == RowPingSpeed.PingSpeedState.STATE_TIMEOUT)
                    || (state == RowPingSpeed.PingSpeedState.STATE_ERROR)
                    || (state == RowPingSpeed.PingSpeedState.STATE_GOOD)
                    || (state == RowPingSpeed.PingSpeedState.STATE_SLOW);
        }

        /**
         * Used for camera pings, whose start and end times both come from the database. Replies
         * for a ping that has already timed out or failed are ignored because of the MEASURING
         * check.
         */
        private void setMeasuredTime(long startPingTime, long endPingTime){
            if (state != RowPingSpeed.PingSpeedState.STATE_MEASURING) return;
            this.startPingTime = startPingTime;
            setMeasuredTime(endPingTime);
        }

        /**
         * No timeout check is made here because the group's handler enforces it. For example,
         * start 1000 and end 2500 gives 1500, which is GOOD, while end 3500 gives 2500, which is
         * SLOW.
         */
        private void setMeasuredTime(long endPingTime){
            if (state != RowPingSpeed.PingSpeedState.STATE_MEASURING) return;
            this.endPingTime = endPingTime;
            long pingDuration = endPingTime - startPingTime;
            Log2.rootTree.d("+++ we have ping requestId=%1$s, duration=%2$d", requestId, pingDuration);
            state = (pingDuration <= GOOD_PING_TIME) ? RowPingSpeed.PingSpeedState.STATE_GOOD : RowPingSpeed.PingSpeedState.STATE_SLOW;
        }

        /**
         * Classifies a finished ping loaded from the database without any timers. For example,
         * durations of 1500, 5000 and 9000 ms become GOOD, SLOW and TIMEOUT.
         */
        private void setInitialDataFromDb(String requestId, long startPingTime, long endPingTime){
            this.requestId = requestId;
            this.startPingTime = startPingTime;
            this.endPingTime = endPingTime;
            long duration = endPingTime - startPingTime;
            if (duration <= GOOD_PING_TIME) this.state = RowPingSpeed.PingSpeedState.STATE_GOOD;
            else if (duration <= PING_TIMEOUT) this.state = RowPingSpeed.PingSpeedState.STATE_SLOW;
            else this.state = RowPingSpeed.PingSpeedState.STATE_TIMEOUT;
        }

        /**
         * Copies every field from a parsed backup; isMonitor keeps this object's own value.
         */
        private void setInitialDataFromBackup(PingMeasurement backup){
            state = backup.state;
            requestId = backup.requestId;
            startPingTime = backup.startPingTime;
            endPingTime = backup.endPingTime;
        }

        private void setError(){
            this.state = RowPingSpeed.PingSpeedState.STATE_ERROR;
        }

        /**
         * The monitor's start time is taken on the local clock once the server call succeeds, so
         * the later duration check compares two local times.
         */
        private void setStartTime(){
            this.startPingTime = System.currentTimeMillis();
        }

        private void setTimeout(){
            state = RowPingSpeed.PingSpeedState.STATE_TIMEOUT;
        }

        /**
         * The first character of requestId is BASE_64_STRING.charAt(pingNo), so the ping's index
         * travels with the id and setInitialDataFromDb recovers it with indexOf; 5 random
         * characters follow. Monitor pings send only monitorId, and camera pings send both ids, to
         * the "cameraExistance" callable.
         */
        private Task<JSONObject> measure(Activity activity,
                                 String cameraId,
                                 String monitorId,
                                 int pingNo){
            requestId = CameraUtils.BASE_64_STRING.charAt(pingNo) + CameraUtils.getRandomString(5);
            state = RowPingSpeed.PingSpeedState.STATE_MEASURING;
            JSONObject json = new JSONObject();
            CameraUtils.jsonPut(json, "requestId", requestId);
            if (isMonitor) {
                CameraUtils.jsonPut(json, "objType", "measureMonPing");
                CameraUtils.jsonPut(json, "monitorId", monitorId);
            } else {
                CameraUtils.jsonPut(json, "objType", "measureCamPing");
                CameraUtils.jsonPut(json, "cameraId", cameraId);
                CameraUtils.jsonPut(json, "monitorId", monitorId);
            }
            return NetWheel.getInstance(activity).sendToCallable(
                    "cameraExistance", json);
        }

        /**
         * Queues the ping: measureNext starts the first PREPARING ping it finds. The times and id
         * are cleared so that old replies cannot match it.
         */
        private void prepare() {
            state = RowPingSpeed.PingSpeedState.STATE_PREPARING;
            startPingTime = 0L;
            endPingTime = 0L;
            requestId = null;
        }

        @Override
        public String toString() {
            // Serialises as "state:requestId:start:end", for example "g:<id>:1000:2500"; a null
            // requestId gives an empty field, as in "p::0:0".
            StringBuilder builder = new StringBuilder();
            switch (state) {
                case STATE_IDLE:
                    builder.append('i');
                    break;
                case STATE_PREPARING:
                    builder.append('p');
                    break;
                case STATE_MEASURING:
                    builder.append('m');
                    break;
                case STATE_TIMEOUT:
                    builder.append('t');
                    break;
                case STATE_ERROR:
                    builder.append('e');
                    break;
                case STATE_GOOD:
                    builder.append('g');
                    break;
                case STATE_SLOW:
                    builder.append('s');
                    break;
            }
            builder.append(':');
            if (requestId != null) builder.append(requestId);
            builder.append(':').append(startPingTime).append(':').append(endPingTime);
            return builder.toString();
        }

        /**
         * Reverses toString. A letter not listed in the switch leaves the constructor's IDLE
         * state. An empty id field stays null. Fewer than four parts or a non-numeric time makes
         * this return null, which the caller treats as a bad backup.
         */
        private static PingMeasurement parse(String backup) {
            String[] parts = backup.split(":");
            PingMeasurement measurement = new PingMeasurement(true);
            try {
                switch (parts[0]) {
                    case "i":
                        measurement.state = RowPingSpeed.PingSpeedState.STATE_IDLE;
                        break;
                    case "p":
                        measurement.state = RowPingSpeed.PingSpeedState.STATE_PREPARING;
                        break;
                    case "m":
                        measurement.state = RowPingSpeed.PingSpeedState.STATE_MEASURING;
                        break;
                    case "t":
                        measurement.state = RowPingSpeed.PingSpeedState.STATE_TIMEOUT;
                        break;
                    case "e":
                        measurement.state = RowPingSpeed.PingSpeedState.STATE_ERROR;
                        break;
                    case "g":
                        measurement.state = RowPingSpeed.PingSpeedState.STATE_GOOD;
                        break;
                    case "s":
                        measurement.state = RowPingSpeed.PingSpeedState.STATE_SLOW;
                        break;
                }
                if (!(parts[1].isEmpty())) measurement.requestId = parts[1];
                measurement.startPingTime = Long.parseLong(parts[2]);
                measurement.endPingTime = Long.parseLong(parts[3]);
                return measurement;
            } catch (Throwable t){
                Log2.rootTree.e("Error setting Ping data: %s", t.getMessage());
                return null;
            }
        }
    }

    /**
     * Runs a set of pings one after another, each guarded by a delayed Handler message whose
     * "what" value is the ping's index. The group reports progress through the listener and sets
     * dataReady when no ping is left waiting.
     */
    public static class PingGroup {
        private final PingMeasurement[] pings;
        private final Activity activity;
        private final String cameraId;
        private final String monitorId;
        private final boolean isMonitor;
        private boolean dataReady;
        private final PingsUpdateListener listener;

        /**
         * Fires 8 s after a ping was requested unless removeMessages cancelled it when a reply or
         * an error arrived. Indices out of range are consumed and ignored.
         */
        Handler.Callback onTimeout = new Handler.Callback() {
            @Override
            public boolean handleMessage(final Message msg) {
                if ((msg.what >= 0) && (msg.what < pings.length)) {
                    pings[msg.what].setTimeout();
                    measureNext();
                }
                return true;
            }
        };

        /**
         * The Handler is built without a Looper argument, so it uses the Looper of the
         * constructing thread; here that is the main thread, via the ConnectionSpeedData
         * constructor in onCreate.
         */
        private PingGroup(Activity activity, String camName, String monitorId, boolean isMonitor, int pingsNumber, PingsUpdateListener listener){
            this.isMonitor = isMonitor;
            this.activity = activity;
            this.cameraId = camName;
            this.monitorId = monitorId;
            this.listener = listener;
            pings = new PingMeasurement[pingsNumber];
            for (int i=0; i < pingsNumber ;i++) pings[i] = new PingMeasurement(isMonitor);
            timeoutHandler = new Handler(onTimeout);
        }

        public PingGroup(Activity activity, String cameraId, String monitorId, boolean isMonitor, PingsUpdateListener listener){
            // The activity always uses this constructor, so each group holds three pings.
            this(activity, cameraId, monitorId, isMonitor, 3, listener);
        }

        /**
         * Returns a new array of the current states for the fragment, so the caller cannot change
         * the group's own array.
         */
        private RowPingSpeed.PingSpeedState[] getPingStates(){
            RowPingSpeed.PingSpeedState[] result = new RowPingSpeed.PingSpeedState[pings.length];
            for (int i = 0; i < pings.length; i++) result[i] = pings[i].state;
            return result;
        }

        @Override
        public String toString() {
            // Each ping is followed by a comma, which leaves a trailing comma. String.split drops
            // the trailing empty entry, so on restore the part count equals the ping count.
            StringBuilder builder = new StringBuilder();
            for (PingMeasurement ping : pings) {
                builder.append(ping.toString()).append(',');
            }
            return builder.toString();
        }

        /**
         * Returns -1 for a null id or an id not in this round, so replies to pings from an earlier
         * round are ignored.
         */
        private int findPing(String requestId){
            if (requestId == null) return -1;
            for (int i = 0; i < pings.length ;i++){
                if (requestId.equals(pings[i].requestId)) return i;
            }
            return -1;
        }

        private void setDataReady(boolean dataReady) {
            this.dataReady = dataReady;
        }

        /**
         * Applies the backup all-or-nothing: every part is parsed and checked before any ping is
         * changed. When not measuring, each ping must be final and started within the last hour,
         * so an IDLE ping with start time 0 makes the whole backup be rejected.
         */
        private void setInitialDataFromBackup(String initialData, boolean isMeasuring){
            String[] pingsData = initialData.split(",");
            if (pingsData.length != pings.length) return;  // wrong data
            PingMeasurement[] backupPings = new PingMeasurement[pings.length];
            for (int i=0; i < pingsData.length; i++){
                backupPings[i] = PingMeasurement.parse(pingsData[i]);
                if ((backupPings[i] == null) || (!isMeasuring
                        && (!ConnectionInfoActivity.checkTimestampAge(backupPings[i].startPingTime)
                        || !backupPings[i].isInFinalState())))
                    return;
            }
            dataReady = true;
            for (int i=0; i < backupPings.length; i++){
                pings[i].setInitialDataFromBackup(backupPings[i]);
                // A ping restored in MEASURING gets a new 8 s timeout, so a reply lost during
                // recreation still ends as TIMEOUT and measuring can finish.
                if (pings[i].state == RowPingSpeed.PingSpeedState.STATE_MEASURING)
                    timeoutHandler.sendEmptyMessageDelayed(i, PingMeasurement.PING_TIMEOUT);
                // dataReady stays true only if every restored ping is final.
                if (!pings[i].isInFinalState()) dataReady = false;
                Log2.rootTree.d("+++ restored data isMonitor=%1$s, ping=%2$s", pings[i].isMonitor, pings[i].toString());
            }
        }

        /**
         * Used only when no measurement is running and only while every ping is still IDLE, so a
         * restored backup or a live run is never overwritten. The set must have exactly one entry
         * per ping, and every start time must be under an hour old.
         */
        private void setInitialDataFromDb(HashMap<String, Pair<Long, Long>> initialData){
            if (initialData.size() != pings.length) return;  // wrong data
            for (PingMeasurement ping : pings){
                if (ping.state != RowPingSpeed.PingSpeedState.STATE_IDLE) return;
            }
            for (Pair<Long, Long> item : initialData.values()){
                if (!ConnectionInfoActivity.checkTimestampAge(item.first)) return;  // timestamps not in range
            }
            for (Map.Entry<String, Pair<Long, Long> > item : initialData.entrySet()) {
                String requestId = item.getKey();
                Pair<Long, Long> times = item.getValue();
                // The slot comes from the id's first character, which measure built from the ping
                // index; an index at or beyond the ping count is skipped.
                int pos = CameraUtils.BASE_64_STRING.indexOf(requestId.charAt(0));
                if (pos >= pings.length)  continue;
                pings[pos].setInitialDataFromDb(requestId, times.first, times.second);
            }
            dataReady = true;
            for (PingMeasurement ping : pings){
                if (!ping.isInFinalState()) {
                    dataReady = false;
                    break;
                }
            }
        }

        /**
         * Accepts only replies for pings in this round that are still MEASURING. Each accepted
         * reply cancels its pending timeout, and measureNext runs once after the whole batch.
         */
        private void setMeasuredData(HashMap<String, Pair<Long, Long>> measured){
            boolean dataCompleted = false;
            for (Map.Entry<String, Pair<Long, Long> > item : measured.entrySet()) {
                String requestId = item.getKey();
                Pair<Long, Long> times = item.getValue();
                int pos = findPing(requestId);
                if (pos < 0) continue;
                if (pings[pos].state != RowPingSpeed.PingSpeedState.STATE_MEASURING) continue;
                timeoutHandler.removeMessages(pos);  // don't let it run
                pings[pos].setMeasuredTime(times.first, times.second);
                dataCompleted = true;
            }
            if (dataCompleted) measureNext();
        }

        /**
         * Monitor-side reply: the end time is local, and the start time was set by setStartTime
         * when the server call succeeded.
         */
        private void setMeasuredData(String requestId, long endTime) {
            int pos = findPing(requestId);
            if ((pos < 0) || (pings[pos].state != RowPingSpeed.PingSpeedState.STATE_MEASURING)) return;
            timeoutHandler.removeMessages(pos);  // don't let it run
            pings[pos].setMeasuredTime(endTime);
            measureNext();
        }

        /**
         * Created in the constructor; its message "what" values are ping indices.
         */
        private final Handler timeoutHandler;

        /**
         * Ping 0 starts at once and every later ping is only marked PREPARING, so the pings run in
         * order, each starting after the previous one ends.
         */
        private void startMeasuring(){
            for (int i=1; i < pings.length; i++) pings[i].prepare();
            measurePing(0);  // the first ping now, the others one after another when the previous one ends
        }

        /**
         * Called after every timeout, error or reply. When no PREPARING ping remains, the group
         * becomes ready and the listener is told, which lets ConnectionSpeedData check whether the
         * whole measurement has finished.
         */
        private void measureNext(){
            for (int i=0; i < pings.length; i++){
                if (pings[i].state == RowPingSpeed.PingSpeedState.STATE_PREPARING){
                    measurePing(i);
                    return;
                }
            }
            dataReady = true;
            listener.onPingsUpdate();
        }

        /**
         * The timeout is armed before the request is sent, so a call that never completes still
         * ends after 8 s. A failed call cancels that timeout, marks the ping ERROR and moves on.
         * The final listener call shows the MEASURING state at once.
         */
        private void measurePing(final int pingNo){
            if (pingNo >= pings.length) return;
            PingMeasurement ping = pings[pingNo];
            Log2.rootTree.d("+++ requesting ping no=%1$d, isMonitor=%2$s", pingNo, isMonitor);
            timeoutHandler.sendEmptyMessageDelayed(pingNo, PingMeasurement.PING_TIMEOUT);
            ping.measure(activity, cameraId, monitorId, pingNo).addOnCompleteListener(activity,
                    task -> {
                        if (task.isSuccessful()) {
                            ping.setStartTime();
                        } else {
                            timeoutHandler.removeMessages(pingNo);
                            ping.setError();
                            measureNext();
                        }
                    });
            listener.onPingsUpdate();
        }

    }

    /* ------- Incoming ping requests are forwarded here
     * by a local broadcast
     * */
     private final BroadcastReceiver broadcastMonPingReceiver = new BroadcastReceiver() {
        // Receives the monitor's side of a ping through a local broadcast registered in onResume;
        // the request id carried in the intent is matched against the monitor ping group.
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("cz.renrotix.securitycamera.pingIncoming".equals(intent.getAction())) {
                Log2.rootTree.d("Received broadcast with ping");
                String requestId = intent.getStringExtra("requestId");
                getConnectionsSpeed().onMonPingSpeedData(requestId);
            }
        }
    };

    /**
     * Tracks registration so that repeated onResume and onPause calls never register or unregister
     * the receiver twice.
     */
    private boolean isBroadcastMonPingReceiverRegistered;
    private ImageView[] dots;
    private Button btnLeft;
    private Button btnRight;
    /**
     * Forwards data changes to the speed fragment. ViewPager2 creates that fragment only when
     * needed, so every update is dropped while it does not exist.
     */
    private final ConnectionSpeedListener connectionSpeedListener = new ConnectionSpeedListener() {
        @Override
        public void onCamNetSpeedUpdate() {
            ConnSpeedFragment connSpeedFragment = getFragmentConnSpeed();
            if (connSpeedFragment != null) {
                connSpeedFragment.onCamNetSpeedUpdate(connectionsSpeed.getCamUpProgressNo(),
                        connectionsSpeed.getCamUpKbps());
            }
        }

        @Override
        public void onMonNetSpeedUpdate() {
            ConnSpeedFragment connSpeedFragment = getFragmentConnSpeed();
            if (connSpeedFragment != null) {
                connSpeedFragment.onMonNetSpeedUpdate(connectionsSpeed.getMonDownProgressNo(),
                        connectionsSpeed.getMonDownKbps());
            }
        }

        @Override
        public void onMonPingUpdate() {
            ConnSpeedFragment connSpeedFragment = getFragmentConnSpeed();
            if (connSpeedFragment != null) {
                connSpeedFragment.onMonPingUpdate(connectionsSpeed.getMonPingStates());
            }
        }

        @Override
        public void onCamPingUpdate() {
            ConnSpeedFragment connSpeedFragment = getFragmentConnSpeed();
            if (connSpeedFragment != null) {
                connSpeedFragment.onCamPingUpdate(connectionsSpeed.getCamPingStates());
            }
        }

        @Override
        public void onMeasuresFinished() {
            ConnSpeedFragment connSpeedFragment = getFragmentConnSpeed();
            if (connSpeedFragment != null) {
                connSpeedFragment.onConnectionSpeedMeasuresFinished();
            }
        }
    };

    /**
     * Registered in onResume and removed in onPause; it keeps the dots and buttons in step with
     * swipes as well as button clicks.
     */
    private final ViewPager2.OnPageChangeCallback onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            refreshButtons();
        }
    };

    /**
     * Hourly Wi-Fi values for daySize days, held oldest first in one array of daySize * 24 ints.
     * Hours with no loaded data hold the value 5.
     */
    public static class WifiOverviewData {
        private Calendar outDataCal;
        private String waitingRequestId;
        private final int daySize;
        private final int[] outData;

        /**
         * setData(null, null, null) sets outDataCal and fills the array, so the getters work
         * before any database data arrives.
         */
        public WifiOverviewData(int daySize) {
            this.daySize = daySize;
            outData = new int[daySize * 24];
            Arrays.fill(outData, 5);
            setData(null, null, null);
        }

        /**
         * Reads a "yyyyMMdd" prefix; the month is reduced by one because Calendar months start at
         * zero. A missing, short or non-matching prefix keeps today's date, and the time is always
         * set to 00:30.
         */
        private Calendar getCalendarFromCtString(String cTimestamp) {
            Calendar cal = Calendar.getInstance();
            if ((cTimestamp != null) && (cTimestamp.length() >= 8)
                    && AppConfig.PATTERN_DAY_TIMESTAMP.matcher(cTimestamp.substring(0, 8)).matches()) {
                try {
                    cal.set(Integer.parseInt(cTimestamp.substring(0, 4)),
                            Integer.parseInt(cTimestamp.substring(4, 6)) - 1,
                            Integer.parseInt(cTimestamp.substring(6, 8)));
                } catch (Throwable t) {
                    Log2.rootTree.e("Error parsing dateStr: %s", t.getMessage());
                }
            }
            resetCalendarTime(cal);
            return cal;
        }

        public int getDaySize() {
            return daySize;
        }

        /**
         * Each character gives two hourly values: its index in BASE_64_STRING split into the bits
         * above the lowest three (pos >> 3) and the lowest three bits (pos & 7). For example,
         * index 43 gives 5 and 3, so a string of n characters gives 2n values.
         */
        private int[] getDataFromStr(String data) {
            if ((data == null) || (data.length() == 0)) {
                return new int[0];
            }
            int[] result = new int[data.length() << 1];
            for (int i=0; i < data.length(); i++){
                int pos = CameraUtils.BASE_64_STRING.indexOf(data.charAt(i));
                result[i << 1] = pos >> 3;
                result[(i << 1) + 1] = pos & 7;
            }
            return result;
        }

        /**
         * Lines up the loaded hours with the window starting at outDataCal. If the data starts 48
         * hours before the window, its first 48 values are skipped; if it starts 24 hours into the
         * window, copying begins at slot 24. The copy is cut to whichever array ends first and
         * skipped when nothing overlaps.
         */
        private void loadCameraData(int[] newData, Calendar loadDataCal) {
            int srcPos = 0;
            int destPos;
            if (loadDataCal.getTimeInMillis() < outDataCal.getTimeInMillis()) {
                srcPos = CameraUtils.getDifferenceInHours(loadDataCal.getTimeInMillis(), outDataCal.getTimeInMillis());
                destPos = 0;
            } else {
                destPos = CameraUtils.getDifferenceInHours(outDataCal.getTimeInMillis(), loadDataCal.getTimeInMillis());
            }
            int length = Math.min(newData.length - srcPos, outData.length - destPos);
            if (length <= 0) return;
            System.arraycopy(newData, srcPos, outData, destPos, length);
        }

        /**
         * Both calendars use this same time of day, so the hour difference between them depends
         * only on the days and the offsets added later.
         */
        private void resetCalendarTime(Calendar cal) {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 30);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
        }

        /**
         * Shifts the camera's day start into monitor time. The camera's UTC offset in milliseconds
         * is removed unless it equals Integer.MAX_VALUE, then the status "td" and the device time
         * delta in seconds are applied, and finally the monitor's own UTC offset is added. With
         * null cameraData only the last step runs.
         */
        private static void setMonitorTimeFromCameraTime(Calendar cal, BaseCameraSettings cameraData) {
            if (cameraData != null) {
                if (cameraData.getUtcOffset() < Integer.MAX_VALUE) {
                    cal.add(Calendar.MILLISECOND, -cameraData.getUtcOffset());
                }
                long timeDelta = -cameraData.getStatusLong("td", 0L);
                cal.add(Calendar.SECOND, (int) (DeviceInfo.getTimeDeltaSecs() + timeDelta));
            }
            cal.add(Calendar.MILLISECOND, CameraUtils.getUtcOffset());
        }

        /**
         * Day 0 is the newest day. For example, with daySize 7, day 0 is outDataCal plus 6 days,
         * which is today, and day 6 is outDataCal itself.
         */
        public Calendar getOutDataDateHistory(int day) {
            Calendar cal = Calendar.getInstance(outDataCal.getTimeZone());
            cal.setTimeInMillis(outDataCal.getTimeInMillis());
            cal.add(Calendar.DAY_OF_MONTH, daySize - 1 - day);
            return cal;
        }

        /**
         * Day 0 takes the last 24 values. With daySize 7 the array holds 168 values: day 0 copies
         * 144 to 167, day 6 copies 0 to 23, and day 7 or more returns a row of 5s.
         */
        public int[] getOutDataDayHistory(int day) {
            int[] result = new int[24];
            int offset = day * 24;
            if (offset > outData.length - 24) {
                Arrays.fill(result, 5);
                return result;
            }
            System.arraycopy(outData, outData.length - 24 - offset, result, 0, 24);
            return result;
        }

        public String getWaitingRequestId() {
            return waitingRequestId;
        }

        /**
         * Rebuilds the whole array on each call, so hours missing from the new string fall back to
         * 5. The window starts daySize - 1 days before today at 00:30. It returns true only when
         * the text after the 8-character date equals the waiting request id, which marks the reply
         * to askWiFiLogs and clears that id.
         */
        public boolean setData(String cTimestamp, String loadData, BaseCameraSettings cameraData){
            Calendar loadDataCal = getCalendarFromCtString(cTimestamp);
            setMonitorTimeFromCameraTime(loadDataCal, cameraData);
            int[] newData = getDataFromStr(loadData);
            Arrays.fill(outData, 5);   // clear all outData for all days even days out of range
            outDataCal = Calendar.getInstance();
            resetCalendarTime(outDataCal);
            outDataCal.add(Calendar.DAY_OF_MONTH, 1-daySize);  // outDataCal is start of the oldest day
            loadCameraData(newData, loadDataCal);
            if ((cTimestamp != null) && (cTimestamp.length() > 8)
                    && cTimestamp.substring(8).equals(waitingRequestId)) {
                waitingRequestId = null;
                return true;
            } else return false;
        }

    }

    /**
     * Holds the state of one speed test: monitor download speed, camera upload speed and the two
     * ping groups, with isMeasuring and the ready flags deciding when onMeasuresFinished fires.
     */
    public static class ConnectionSpeedData {
        private final PingGroup monPings;
        private final PingGroup camPings;
        private final NetSpeedData camNetSpeed = new NetSpeedData();
        /**
         * Unlike camNetSpeed, this is restored from the SharedPreferences backup; camera upload
         * data comes back through the database instead.
         */
        private final NetSpeedData monNetSpeed;
        
        private final ConnectionSpeedListener listener;

        /**
         * setMeasuringStarted runs before the restore, so a run that was interrupted clears the
         * ready flags first, and restored final data can then set them again. The backup text is
         * "monitorSpeed;monitorPings;cameraPings", as written by backupData.
         */
        private ConnectionSpeedData(Activity activity, String userId, String cameraId, String monitorId,
                                   Bundle savedInstanceState, ConnectionSpeedListener listener){
            boolean wasMeasuring = (savedInstanceState != null) && savedInstanceState.getBoolean(CONN_SPEED_RUNNING);
            this.activity = activity;
            this.userId = userId;
            this.listener = listener;
            monNetSpeed = new NetSpeedData();
            monPings = new PingGroup(activity, cameraId, monitorId, true, new PingsUpdateListener() {
                @Override
                public void onPingsUpdate() {
                    listener.onMonPingUpdate();
                    if (monPings.dataReady) checkMeasuringFinished();
                }
            });
            camPings = new PingGroup(activity, cameraId, monitorId, false, new PingsUpdateListener() {
                @Override
                public void onPingsUpdate() {
                    listener.onCamPingUpdate();
                    if (camPings.dataReady) checkMeasuringFinished();
                }
            });
            if (wasMeasuring) {
                setMeasuringStarted();
            }

            // now get backup speed values. Overwrite them if fresh data is coming from server
            SharedPreferences sharedPref = activity.getSharedPreferences(userId, Context.MODE_PRIVATE);
            String backupData = sharedPref.getString("monDownloadSpeed", "");
            try {
                String[] pieces = backupData.split(";");
                if (pieces.length > 0)
                    monNetSpeed.setInitialData(pieces[0], wasMeasuring);
                if (pieces.length > 1)
                    monPings.setInitialDataFromBackup(pieces[1], wasMeasuring);
                if (pieces.length > 2)
                    camPings.setInitialDataFromBackup(pieces[2], wasMeasuring);
            } catch (Throwable t) {
                Log2.rootTree.e("Error loading old monitor conn speed data: %s", t.getMessage());
            }
        }

        private final Activity activity;
        private final String userId;

        /**
         * While the worker is RUNNING its progress data is read; when it has SUCCEEDED, FAILED or
         * been CANCELLED its output data is read. Other states are ignored. Values are stamped
         * with the current time, so no age check is needed for them.
         */
        private final Observer<WorkInfo> onMonNetSpeedData = workInfo -> {
            Log2.rootTree.d("+++ we have work info state: %s",
                    (workInfo != null) ? workInfo.getState().toString() : "null");
            if (workInfo == null) return;
            WorkInfo.State state = workInfo.getState();
            if ((state == WorkInfo.State.SUCCEEDED) || (state == WorkInfo.State.FAILED)
                    || (state == WorkInfo.State.CANCELLED) || (state == WorkInfo.State.RUNNING)){
                // progress data while running, output data when finished
                Data data = (state == WorkInfo.State.RUNNING) ?
                        workInfo.getProgress() : workInfo.getOutputData();
                if (data.hasKeyWithValueOfType("exportProgress", Integer.class)) {
                    int progress = data.getInt("exportProgress", -3);
                    int extraDownloadSpeedKbps = data.getInt("extraDownloadSpeedKbps", 0);
                    setMonNetSpeedData(progress, extraDownloadSpeedKbps, System.currentTimeMillis());
                }
            }
        };

        /**
         * Both groups start at the same time; each group runs its own pings in order.
         */
        private void startMeasurePings(){
            monPings.startMeasuring();
            camPings.startMeasuring();
        }

        /**
         * Pairs the "p-<id>" start time with the "q-<id>" end time and skips ids without both. If
         * any start is over an hour old, the whole set is dropped. An empty snapshot changes
         * nothing, because the batch has no entries and the initial load requires one entry per
         * ping.
         */
        private void onCamPingSpeedData(DataSnapshot dataSnapshot) {
            HashMap<String, Pair<Long, Long> > values = new HashMap<>();
            for (DataSnapshot child : dataSnapshot.getChildren()){
                String key = child.getKey();
                if ((key == null) || !key.startsWith("p-")) continue;
                String pingReqId = key.substring(2);
                Long startTime = (Long) child.getValue();
                if ((startTime != null) && dataSnapshot.hasChild("q-" + pingReqId)){
                    Long endTime = (Long) dataSnapshot.child("q-" + pingReqId).getValue();
                    if (endTime != null) {
                        values.put(pingReqId,new Pair<>(startTime, endTime));
                        Log2.rootTree.d("+++ cam ping data: requestId=%1$s, startTime=%2$d, endTime=%3$d", pingReqId, startTime, endTime);
                    }
                }
            }
            for (Pair<Long, Long> dataTimes : values.values()){
                if (!checkTimestampAge(dataTimes.first)) {
                    // some ping is too old, ignore the whole set
                    return;
                }
            }
            // A live run matches replies by request id; otherwise the stored results are shown as
            // they are.
            if (isMeasuring) camPings.setMeasuredData(values);
            else camPings.setInitialDataFromDb(values);
        }

        public int getCamUpKbps() {
            return camNetSpeed.kbps;
        }

        public boolean isMeasuring() {
            return isMeasuring;
        }

        /**
         * Set by setMeasuringStarted and cleared when every part is ready or has failed;
         * onSaveInstanceState stores it.
         */
        private boolean isMeasuring = false;

        /**
         * Expects "progress;kbps" text plus the "ut" timestamp. Null values, fewer than two parts
         * or non-numeric parts are dropped.
         */
        private void onCamNetSpeedData(String data, Long timestamp) {
            if ((data == null) || (timestamp == null)) return;
            Log2.rootTree.d("Measuring upload progress data: %1$s, time=%2$s", data, CameraUtils.getTimeStampFromMs(timestamp));
            String[] values = data.split(";");
            if (values.length < 2) return;
            int downProgress;
            int camDownKbps;
            try {
                downProgress = Integer.parseInt(values[0]);
                camDownKbps = Integer.parseInt(values[1]);
            } catch (Throwable t) {
                Log2.rootTree.e("Error parsing camera speed data: %s", t.getMessage());
                return;
            }
            setCamNetSpeedData(downProgress, camDownKbps, timestamp);
        }

        /**
         * Data over an hour old is ignored. While idle, only a finished value (100 or negative) is
         * shown, so intermediate values left in the database from an older run do not appear as
         * live progress.
         */
        private void setCamNetSpeedData(int progres, int camUpKbps, long timestamp){
            if (!checkTimestampAge(timestamp)) {
                // upload speed too old
                Log2.rootTree.d("+++ Incoming camera data too old");
                return;
            }
            if (!isMeasuring && (progres != 100) && (progres >= 0)) return;
            camNetSpeed.setData(progres, camUpKbps, timestamp);
            Log2.rootTree.d("+++ mon download update: progress=%1$d, kbps=%2$s, isMeasuring=%3$s, dataCamReady=%4$s, dataMonReady=%5$s",
                    progres, camUpKbps, isMeasuring, camNetSpeed.dataReady, monNetSpeed.dataReady);
            listener.onCamNetSpeedUpdate();
            if (isMeasuring && camNetSpeed.dataReady) checkMeasuringFinished();
        }

        public int getMonDownKbps() {
            return monNetSpeed.kbps;
        }

        /**
         * Called from the worker observer with the current time, so there is no age check here,
         * unlike the camera side.
         */
        private void setMonNetSpeedData(int progres, int camDownKbps, long timestamp){
            monNetSpeed.setData(progres, camDownKbps, timestamp);
            Log2.rootTree.d("+++ mon download update: progress=%1$d, kbps=%2$s, isMeasuring=%3$s, dataCamReady=%4$s, dataMonReady=%5$s",
                    progres, camDownKbps, isMeasuring, camNetSpeed.dataReady, monNetSpeed.dataReady);
            listener.onMonNetSpeedUpdate();
            if (isMeasuring && camNetSpeed.dataReady) checkMeasuringFinished();
        }

        /**
         * The ping phase could not start. Both groups are marked ready, so once both speed parts
         * are ready the run ends, either here or in a later checkMeasuringFinished call.
         */
        private void setMeasuringPingsFailed(){
            Log2.rootTree.d("+++ measuring set to failed by pings");
            monPings.setDataReady(true);
            camPings.setDataReady(true);
            if (monNetSpeed.dataReady && camNetSpeed.dataReady) {
                isMeasuring = false;
                listener.onMeasuresFinished();
            }
        }

        /**
         * The download URL could not be obtained, so both speed parts are marked ready and the run
         * ends here or when the ping groups complete.
         */
        private void setMeasuringSpeedFailed(){
            Log2.rootTree.d("+++ measuring set to failed by speed");
            monNetSpeed.setDataReady(true);
            camNetSpeed.setDataReady(true);
            if (monPings.dataReady && camPings.dataReady) {
                isMeasuring = false;
                listener.onMeasuresFinished();
            }
        }

        /**
         * Clears all four ready flags, so checkMeasuringFinished waits for new results from every
         * part.
         */
        private void setMeasuringStarted(){
            Log2.rootTree.d("+++ measuring set to started");
            isMeasuring = true;
            camNetSpeed.setDataReady(false);
            monNetSpeed.setDataReady(false);
            camPings.setDataReady(false);
            monPings.setDataReady(false);
        }

        public int getCamUpProgressNo() {
            return camNetSpeed.progressNo;
        }

        public int getMonDownProgressNo() {
            return monNetSpeed.progressNo;
        }

        /**
         * The run ends only when all four parts are ready; any one of them still pending keeps
         * isMeasuring true.
         */
        private void checkMeasuringFinished(){
            if (monNetSpeed.dataReady
                    && camNetSpeed.dataReady
                    && monPings.dataReady
                    && camPings.dataReady){
                isMeasuring = false;
                listener.onMeasuresFinished();
            }
        }

        public RowPingSpeed.PingSpeedState[] getMonPingStates() {
            return monPings.getPingStates();
        }

        public RowPingSpeed.PingSpeedState[] getCamPingStates() {
            return camPings.getPingStates();
        }

        /**
         * The end time uses the local clock, matching setStartTime, so the duration runs from the
         * successful call to the arrival of the broadcast.
         */
        private void onMonPingSpeedData(String requestId) {
            monPings.setMeasuredData(requestId, System.currentTimeMillis());
        }

        /**
         * Writes the format that the constructor parses, separated by ';'; it runs from onStop.
         */
        private void backupData() {
            SharedPreferences sharedPref = activity.getSharedPreferences(userId, Context.MODE_PRIVATE);
            String backupData = monNetSpeed.toString() + ";"
                    + monPings.toString() + ";" + camPings.toString();
            Log2.rootTree.d("+++ backup speed data: %s", backupData);
            sharedPref.edit().putString("monDownloadSpeed", backupData).apply();
        }
    }

    /**
     * A ViewModel, so it survives configuration changes. startListening must run before
     * getQuerySnapshotLiveData, which returns null until then; onCreate calls them in that order.
     */
    public static class ConnectionInfoViewModel extends ViewModel {
        public ConnectionInfoViewModel(){
            Log2.rootTree.d("+++ creating listener own");
        }

        private LiveData<SnapshotChanges> liveData;

        public void startListening(String userId, String cameraId){
            Log2.rootTree.d("+++ ConnInfoViewModel start listening");
            DatabaseReference cameraStatesReference = FirebaseDatabase.getInstance().getReference()
                    .child("states").child(userId).child(cameraId);
            liveData = new AlertsQueryLiveData(cameraStatesReference, "ConnInfo");
        }

        public LiveData<SnapshotChanges> getQuerySnapshotLiveData() {
            return liveData;
        }
    }

    /**
     * True for timestamps less than an hour old. Future timestamps give a negative difference and
     * also pass.
     */
    private static boolean checkTimestampAge(long timestamp){
        return System.currentTimeMillis() - timestamp < MAX_VALID_DATA_MILLIS;
    }


    private ViewPager2 mPager;
    /**
     * onCreate finishes the activity when this is null, so methods that run after a completed
     * onCreate can use it.
     */
    private BaseCameraSettings cameraData;  // may be null
    private String cameraId;
    private String userId;
    private String monitorId;
    private WifiOverviewData wifiOverviewData;
    private ConnectionSpeedData connectionsSpeed;
    private CameraEventReceiver toastInformator;
    /**
     * Routes each changed child of the camera's states node by its key; other keys are ignored.
     */
    private final Observer<SnapshotChanges> queryRtdbObserver = new Observer<SnapshotChanges>() {
        @Override
        public void onChanged(SnapshotChanges snapshotChanges) {
            Log2.rootTree.d("+++ Rtdb connection live data onChange");
            if (snapshotChanges.size() == 0) return;
            for (SnapshotChanges.Change change : snapshotChanges.getChanges()) {
                DataSnapshot dataSnapshot = change.getSnapshot();
                DatabaseReference dataReference = dataSnapshot.getRef();
                if ("wifihist".equals(dataReference.getKey())) {
                    String archivedData = (String) dataSnapshot.child("c").getValue();
                    String cTimestamp = (String) dataSnapshot.child("ct").getValue();
                    // The WifiInfoFragment refresh indicator stops only when this data answers the
                    // pending askWiFiLogs request, not on other updates.
                    boolean loadedRequestedData = wifiOverviewData.setData(cTimestamp, archivedData, cameraData);
                    WifiInfoFragment fragmentWifiInfo = getFragmentWifiInfo();
                    if (fragmentWifiInfo != null) {
                        fragmentWifiInfo.updateDaysGraphsView(wifiOverviewData);
                        if (loadedRequestedData) fragmentWifiInfo.setRefreshing(false);
                    }
                } else if ("connspeed".equals(dataReference.getKey())) {
                    String data = (String) dataSnapshot.child("u").getValue();
                    Long downloadTimeStamp = (Long) dataSnapshot.child("ut").getValue();
                    getConnectionsSpeed().onCamNetSpeedData(data, downloadTimeStamp);
                } else if ("pingspeed".equals(dataReference.getKey())) {
                    getConnectionsSpeed().onCamPingSpeedData(dataSnapshot);
                }
            }
        }
    };

    /**
     * ViewPager2 creates its fragments itself, so they are found by type in the fragment manager;
     * this returns null when the page has not been created yet.
     */
    private ConnSpeedFragment getFragmentConnSpeed(){
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ConnSpeedFragment) return (ConnSpeedFragment) fragment;
        }
        return null;
    }

    private WifiInfoFragment getFragmentWifiInfo(){
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof WifiInfoFragment) return (WifiInfoFragment) fragment;
        }
        return null;
    }

    /**
     * Position 0 gives the Wi-Fi history page, and every other position gives the speed page.
     */
    public static class ConnectionPagerAdapter extends FragmentStateAdapter {

        public ConnectionPagerAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @Override
        public Fragment createFragment(int position) {
            Log2.rootTree.d("+++ creating fragment %d", position);
            if (position == 0) {
                return WifiInfoFragment.create();
            } else {
                return ConnSpeedFragment.create();
            }
        }

        @Override
        public int getItemCount() {
            return num_pages;
        }
    }

    /**
     * Moves forward only when a next page exists, with a smooth scroll.
     */
    private void clickedNext(){
        if (mPager.getCurrentItem() < num_pages-1) mPager.setCurrentItem(mPager.getCurrentItem()+1, true);
    }

    private void clickedPrevious(){
        if (mPager.getCurrentItem() > 0) mPager.setCurrentItem(mPager.getCurrentItem()-1, true);
    }

    /**
     * Highlights the current dot. Only positions 0 and 1 set the buttons, each showing the button
     * that leads to the other page.
     */
    private void refreshButtons(){
        int pos = mPager.getCurrentItem();
        for (int i = 0; i < num_pages; i++) {
            dots[i].setImageResource((i == pos)? DrawableIds.intro_indicator_sel: DrawableIds.intro_indicator_unsel);
        }
        switch (pos){
            case 0:
                btnLeft.setVisibility(View.INVISIBLE);
                btnRight.setText(StringResources.conn_info_btn_conn_speed);
                btnRight.setOnClickListener(v -> clickedNext());
                btnRight.setVisibility(View.VISIBLE);
                break;
            case 1:
                btnLeft.setText(StringResources.conn_info_btn_wifi_overview);
                btnLeft.setOnClickListener(v -> clickedPrevious());
                btnLeft.setVisibility(View.VISIBLE);
                btnRight.setVisibility(View.INVISIBLE);
                break;
        }

    }

    private void registerBroadcastMonPingReceiver() {
        if (!isBroadcastMonPingReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastMonPingReceiver,
                    new IntentFilter("cz.renrotix.securitycamera.pingIncoming"));
            isBroadcastMonPingReceiverRegistered = true;
        }
    }

    /**
     * A missing URL ends the speed part as failed. The work is tagged so that onCreate can attach
     * to it again after recreation; the observer is bound to this activity's lifecycle.
     */
    private void startMeasureMonNetSpeed(String downloadUrl) {
        if ((downloadUrl == null) || downloadUrl.isEmpty()) {
            Log2.rootTree.e("No download URL");
            connectionsSpeed.setMeasuringSpeedFailed();
            return;
        }
        OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(UniversalWorker.class);
        LinkedHashMap<String, Object> inputMap = new LinkedHashMap<>();
        inputMap.put("cz.renrotix.securitycamera.workerManagerTag", "measureMonConnection");
        inputMap.put("downloadUrl", downloadUrl);
        Data inputData = new Data.Builder().putAll(inputMap).build();
        requestBuilder.setInputData(inputData);
        OneTimeWorkRequest workRequest = requestBuilder.addTag("measureMonitorConnectionTag").build();
        WorkManager workManager = WorkManager.getInstance(getApplicationContext());
        workManager.enqueue(workRequest);
        UUID uuid = workRequest.getId();
        Log2.rootTree.d("+++ now observing uuid=%s", uuid);
        workManager.getWorkInfoByIdLiveData(uuid).observe(this, connectionsSpeed.onMonNetSpeedData);
    }

    private void unregisterBroadcastMonPingReceiver() {
        if (isBroadcastMonPingReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastMonPingReceiver);
            isBroadcastMonPingReceiverRegistered = false;
        }
    }


    public ConnectionSpeedData getConnectionsSpeed(){
        return connectionsSpeed;
    }

    public WifiOverviewData getWifiOverviewData(){
        return wifiOverviewData;
    }

    /**
     * Flags measuring first, so the incoming data is treated as a live run. The speed test and the
     * ping test then start in parallel. Pings start only after the old "pingspeed" node is
     * deleted, so stale "p-" and "q-" entries from an earlier run cannot be mixed into this one.
     */
    public void askMeasureConnection(){
        connectionsSpeed.setMeasuringStarted();
        
        JSONObject data = new JSONObject();
        CameraUtils.jsonPut(data, "objType", "measureConn");
        CameraUtils.jsonPut(data, "timeToLive", 0);
        CameraUtils.jsonPut(data, "cameraId", cameraId);
        CameraUtils.jsonPut(data, "monitorId", monitorId);
        CameraUtils.jsonPut(data, "country", CameraUtils.getLocaleCountry(this));
        NetWheel.getInstance(this).sendToCallable("jsonForCameraC", data).addOnCompleteListener(this,
                task -> {
                    if (task.isSuccessful() && (task.getResult() != null)){
                        startMeasureMonNetSpeed(((JSONObject) task.getResult()).optString("downloadUrl"));
                    } else {
                        Log2.rootTree.e("Error asking measure connection");
                        connectionsSpeed.setMeasuringSpeedFailed();
                    }
                });
        
        // now delete old pings, then measure new ones
        FirebaseDatabase.getInstance().getReference().child("states").child(userId).child(cameraId).child("pingspeed").setValue(null).addOnCompleteListener(this,
                task -> {
                    if (task.isSuccessful()) {
                        connectionsSpeed.startMeasurePings();
                    } else {
                        Log2.rootTree.e("Error deleting old pings");
                        connectionsSpeed.setMeasuringPingsFailed();
                    }
                });

    }

    
    /**
     * The random id is sent with the request and returns as the suffix of the "ct" timestamp,
     * which setData matches. Only failure is handled here; on success the data arrives through the
     * database observer.
     */
    public void askWiFiLogs() {
        wifiOverviewData.waitingRequestId = CameraUtils.getRandomString(5);
        JSONObject data = new JSONObject();
        CameraUtils.jsonPut(data, "objType", "sendStateLogs");
        CameraUtils.jsonPut(data, "timeToLive", 0);
        CameraUtils.jsonPut(data, "cameraId", cameraId);
        CameraUtils.jsonPut(data, "monitorId", monitorId);
        CameraUtils.jsonPut(data, "requestId", wifiOverviewData.getWaitingRequestId());
        NetWheel.getInstance(this).sendToCallable("jsonForCameraC", data).addOnFailureListener(this,
                e -> {
                    WifiInfoFragment fragmentWifiInfo = getFragmentWifiInfo();
                    if (fragmentWifiInfo != null) fragmentWifiInfo.setRefreshing(false);
                    wifiOverviewData.waitingRequestId = null;
                    Toast.makeText(this, getText(StringResources.pref_cam_event_logs_error), Toast.LENGTH_SHORT).show();
                });
    }

    public String getCameraName(){
        return cameraData.getName();
    }

    public BaseCameraSettings getCameraData(){
        return cameraData;
    }

    public boolean isOnAndOnline(){
        return cameraData.isOnAndOnline();
    }

    /**
     * num_pages is set before the adapter, the dots and refreshButtons use it. The camera id and
     * data come from the saved state after recreation and from the intent on a first start. Wi-Fi
     * logs are requested only on a first start and only when the camera is on and online.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_connection_info);

        num_pages = 2;
        View activityRoot = findViewById(ViewIds.connInfoRoot);

        ViewCompat.setOnApplyWindowInsetsListener(activityRoot,
                (v, windowInsets) -> {
                    // system bars and display cutout
                    Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                    v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                    return WindowInsetsCompat.CONSUMED;
                });

        // Instantiate a ViewPager2
        mPager = (ViewPager2) findViewById(ViewIds.connInfoPager);

        // The pager adapter
        ConnectionPagerAdapter pagerAdapter = new ConnectionPagerAdapter(this);
        mPager.setAdapter(pagerAdapter);

        btnLeft = findViewById(ViewIds.connInfoBtnLeft);
        btnRight = findViewById(ViewIds.connInfoBtnRight);
        LinearLayout linIndicator = findViewById(ViewIds.connInfoDots);

        dots = new ImageView[num_pages];
        for (int i = 0; i < num_pages; i++) {
            dots[i] = new ImageView(this);
            LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lParam.setMargins(4,0,4,0);
            linIndicator.addView(dots[i], lParam);
        }
        if (savedInstanceState != null) {
            int lastPage = savedInstanceState.getInt(PAGE_ITEM, 0);
            // Restores the page the user last had open before the buttons are refreshed.
            mPager.setCurrentItem(lastPage);
        }

        refreshButtons();
        AppSettings as = AppSettings.getInstance(this);

        userId = as.getUserId();
        monitorId = as.getMonitorId();
        // finish() does not return, so onCreate returns right after it.
        if ((userId == null) || (monitorId == null)) { finish(); return; } // cannot continue without user
        Intent startingIntent = getIntent();
        if (savedInstanceState != null){
            cameraData = savedInstanceState.getParcelable("cz.renrotix.securitycamera.cameraData");
            cameraId = savedInstanceState.getString("cz.renrotix.securitycamera.cameraId");
        } else {
            cameraData = startingIntent.getParcelableExtra("cz.renrotix.securitycamera.cameraData");
            cameraId = startingIntent.getStringExtra("cz.renrotix.securitycamera.cameraId");
        }
        // Without camera data the page cannot be filled, so the activity closes before any
        // listeners are created.
        if (cameraData == null) { finish(); return; } // cannot continue without camera data

        toastInformator = new CameraEventReceiver(this);

        wifiOverviewData = new WifiOverviewData(AppConfig.getInstance().CAMERA_STATES_LOGS_HISTORY_DAYS());
        // Restores the pending Wi-Fi request id so that a reply arriving after recreation still
        // counts as answered.
        wifiOverviewData.waitingRequestId = (savedInstanceState == null) ? null : savedInstanceState.getString(WAITING_REQUEST_ID);
        connectionsSpeed = new ConnectionSpeedData(this, userId, cameraId, monitorId, savedInstanceState, connectionSpeedListener);
        // startListening runs before the live data is read, because getQuerySnapshotLiveData
        // returns null until then.
        ConnectionInfoViewModel model = (ConnectionInfoViewModel) new ViewModelProvider(this).get(ConnectionInfoViewModel.class);
        model.startListening(userId, cameraId);
        model.getQuerySnapshotLiveData().observe(ConnectionInfoActivity.this, queryRtdbObserver);

        // get workerLiveData and if RUNNING, show its progress
        LiveData<List<WorkInfo>> workManagerLiveData = WorkManager.getInstance(this)
                .getWorkInfosByTagLiveData("measureMonitorConnectionTag");
        // One-shot observer: it removes itself on the first list it receives and attaches the
        // speed observer to the first RUNNING measurement job, so progress keeps showing after
        // recreation.
        workManagerLiveData.observe(this, new Observer<List<WorkInfo>>() {
            @Override
            public void onChanged(List<WorkInfo> workInfoList) {
                WorkManager workManager = WorkManager.getInstance(ConnectionInfoActivity.this);
                workManagerLiveData.removeObserver(this);
                for (WorkInfo workInfo : workInfoList) {
                    WorkInfo.State state = workInfo.getState(); // ENQUEUED can be ignored
                    UUID uuid = workInfo.getId();
                    if (state == WorkInfo.State.RUNNING) {
                        Log2.rootTree.d("+++ we have workInfo RUNNING: %s", uuid.toString());
                        LiveData<WorkInfo> upLiveData = workManager.getWorkInfoByIdLiveData(uuid);
                        upLiveData.observe(ConnectionInfoActivity.this, connectionsSpeed.onMonNetSpeedData);
                        return;
                    }
                }

            }
        });

        // Skipped after recreation because the earlier request may still be pending under the
        // restored id.
        if (isOnAndOnline() && (savedInstanceState == null)) askWiFiLogs();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button closes the activity.
        if (item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause(){
        // Receivers and the page callback are active only while the activity is resumed; onResume
        // registers them again.
        super.onPause();
        unregisterBroadcastMonPingReceiver();
        // unregister page change callback
        mPager.unregisterOnPageChangeCallback(onPageChangeCallback);
        toastInformator.unregisterReceiver();
    }

    @Override
    public void onResume(){
        super.onResume();
        // register page change callback
        mPager.registerOnPageChangeCallback(onPageChangeCallback);
        toastInformator.registerReceiver();
        registerBroadcastMonPingReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(PAGE_ITEM, mPager.getCurrentItem());
        savedInstanceState.putString("cz.renrotix.securitycamera.cameraId", cameraId);
        savedInstanceState.putParcelable("cz.renrotix.securitycamera.cameraData", cameraData);
        savedInstanceState.putString(WAITING_REQUEST_ID, wifiOverviewData.getWaitingRequestId());
        savedInstanceState.putBoolean(CONN_SPEED_RUNNING, connectionsSpeed.isMeasuring());
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        // Saves speed and ping results so that a new instance can show them for up to an hour.
        super.onStop();
        connectionsSpeed.backupData();
    }
}
