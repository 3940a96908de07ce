/*
 * Turns camera event log data into user-facing text and tracks the log files themselves.
 * EventLogFile wraps one log file on disk and takes its day id, date and keep flag from a file
 * name of eight digits followed by ".log" or "k.log". It can rename itself to the keep form and
 * moves between Android components as a Parcelable. LogEvent parses one semicolon-separated log
 * line into a time, group, event number and optional parameters. getDataItemReport maps a parsed
 * line to a localized description through string resources, using the private helpers to format
 * booleans, preference entries and lists of day time stamps.
 */
package cz.renrotix.securitycamera.monitor;

import cz.renrotix.securitycamera.R;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cz.renrotix.securitycamera.common.SCException;

import java.io.File;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Pattern;

import unnamed.AppConfig;
import unnamed.CameraUtils;
import unnamed.ErrorReporter;
import unnamed.Log2;
import unnamed.LiveFeedUtils;
import com.google.firebase.storage.StorageReference;
import unnamed.StringResources;

/**
 * Static helpers for event logs describing events of camera.
 */
public class EventLogHelper {

    /** Reference to file with meta data from this event log */
    public static class EventLogFile implements Parcelable {

        /**
         * filePath is the path as returned by File.getPath. id is the first eight characters of
         * the file name, the day time stamp that date is parsed from.
         */
        String filePath, id;
        Date date;
        /**
         * keep is true for files whose name has the "k.log" ending. No method here sets marked; it
         * is only carried through the parcel.
         */
        boolean keep;
        boolean marked = false;

        /**
         * Optional remote storage reference. It is not written to the parcel, so an object rebuilt
         * from a Parcel has it null until setStorageReference is called.
         */
        StorageReference reference;

        /**
         * Local file with no storage reference.
         */
        public EventLogFile(File file) throws SCException, ParseException {
            this(file, null);
        }

        /**
         * setFilePath answers a missing or badly named file with ErrorReporter.report rather than
         * a throw of its own, so after such a report id and date stay null. A date that fails to
         * parse surfaces here as ParseException.
         */
        public EventLogFile(File file, StorageReference reference) throws SCException, ParseException {
            super();
            setFilePath(file);
            this.reference = reference;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them: path, id, keep flag, marked
         * flag. Changing one side without the other shifts every later read.
         */
        public EventLogFile(Parcel parcel) {
            super();
            filePath = parcel.readString();
            id = parcel.readString();
            keep = parcel.readInt() != 0;
            marked = parcel.readInt() != 0;
            try {
                // date is not parcelled but rebuilt from id. If id does not parse, the error is
                // only logged and date stays null.
                date = CameraUtils.timeStampToDate(id);
            } catch (ParseException e) {
                Log2.rootTree.e("Cannot parse timeStamp");
            }
        }

        /**
         * Renames the file in place to its keep form, for example "20180822.log" becomes
         * "20180822k.log" in the same directory, so the new name matches PATTERN_LOGFILE_KEEP.
         * Returns false and leaves filePath and keep untouched when the path has no parent
         * directory or File.renameTo fails.
         */
        public boolean renameToKeep() {
            File oldFile = new File(filePath);
            // A path with no directory part has no parent, so there is nowhere to build the new
            // path.
            if (oldFile.getParentFile() == null ) {
                return false;
            }
            String directory = oldFile.getParentFile().getPath();
            // The new name is built from id, not from the old name, so id must already have been
            // set by setFilePath or the parcel.
            String newFileName = id + "k.log";
            File newFile = new File(directory, newFileName);
            if (!oldFile.renameTo(newFile)) {
                return false;
            }
            // State changes only after the rename succeeded, which keeps the object in step with
            // the disk.
            this.keep = true;
            this.filePath = newFile.getPath();

            return true;
        }

        public void setFilePath(File file) throws SCException, ParseException {
            if (file == null || !file.isFile()) {
                ErrorReporter.report("Event log file is not existing file");
                return;
            }
            // The path is stored before the name is checked, so a badly named file still records
            // its path while id, date and keep keep their previous values.
            filePath = file.getPath();
            // 20180822.log
            String fileName = file.getName();
            // Example: "20180822.log" matches, substring(0, 8) gives id "20180822", and
            // timeStampToDate turns that into date. A parse failure reaches the caller as
            // ParseException.
            if (EventLogHelper.PATTERN_LOGFILE.matcher(fileName).matches()) {
                this.id = fileName.substring(0, 8);
                this.date = CameraUtils.timeStampToDate(this.id);
                this.keep = false;
            }
            // 20180822k.log
            else if(EventLogHelper.PATTERN_LOGFILE_KEEP.matcher(fileName).matches()) {
                this.id = fileName.substring(0, 8);
                this.date = CameraUtils.timeStampToDate(this.id);
                this.keep = true;
            }
            else {
                // Any other name leaves id, date and keep unchanged.
                ErrorReporter.report("Event log file name has wrong format");
            }
        }

        /**
         * Needed after restoring from a Parcel, which does not carry the reference.
         */
        public void setStorageReference(StorageReference reference) {
            this.reference = reference;
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so there are no special content flags.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // This order is the contract the Parcel constructor reads back. date and reference are
            // not written.
            parcel.writeString(this.filePath);
            parcel.writeString(this.id);
            parcel.writeInt(this.keep ? 1 : 0);
            parcel.writeInt(this.marked ? 1 : 0);
        }

        /**
         * Required by the Parcelable protocol to rebuild EventLogFile objects, and arrays of them,
         * from a Parcel.
         */
        public static final Parcelable.Creator<EventLogFile> CREATOR = new Parcelable.Creator<EventLogFile>() {
            @Override
            public EventLogFile createFromParcel(Parcel parcel) {
                return new EventLogFile(parcel);
            }

            @Override
            public EventLogFile[] newArray(int size) {
                return new EventLogFile[size];
            }
        };
    }


    /** Regular expression pattern to recognize name of event log file */
    public static final Pattern PATTERN_LOGFILE = Pattern.compile("\\d{8}.log");

    /** Regular expression pattern to recognize name of keep event log files */
    public static final Pattern PATTERN_LOGFILE_KEEP = Pattern.compile("\\d{8}k.log");

    /**
     * Get error/event description from log line.
     * @param logLine One parsed line from camera log file
     * @return description of the event
     */
    public static String getDataItemReport(Context context, LogEvent logLine) {
        // Starts empty, so a group or event number with no branch below, or a line missing its
        // required parameters, yields an empty description.
        String result = "";
        // The try covers every branch, so a non-numeric parameter passed to Integer.parseInt
        // anywhere below ends in the "?" result instead of an exception.
        try {
            // LogEvent has already checked that the group indexes AppConfig.EVENT_GROUP_COLORS.
            // Only groups 0 to 4 have branches here; any other valid group leaves the result
            // empty.
            if (logLine.group == 0) {
            /* GROUP: camera start error */
                if (logLine.event == 1) { // Error: Cannot open camera
                    result = context.getString(StringResources.event_error_cannot_open_cam);
                }
                else if (logLine.event == 2) { // Error: Out of memory
                    result = context.getString(StringResources.event_error_out_of_memory);
                }
                else {
                    // Unknown start errors are explicitly empty, the same as unmatched events in
                    // the other groups.
                    result = "";
                }
            }
            else if (logLine.group == 1) {
            /* GROUP: system events */
                switch (logLine.event) {
                    case 1: // Camera intialized and opened
                        result = context.getString(StringResources.event_system_init);
                        break;
                    case 2: // Closing camera and finishing app
                        result = context.getString(StringResources.event_system_finish);
                        break;
                    case 3: // Motion mode started
                        result = context.getString(StringResources.event_system_motion_on);
                        break;
                    case 4: // Motion mode stopped
                        result = context.getString(StringResources.event_system_motion_off);
                        break;
                    case 5: // Motion start temporarily turned off
                        // Every event that needs a parameter checks paramsCount first. params is
                        // null when the line had only three fields, so params[0] would otherwise
                        // throw.
                        if (logLine.paramsCount >= 1) { // + param: text
                            // The raw parameter text is passed unchanged as the resource's format
                            // argument.
                            result = context.getString(StringResources.event_system_motion_over_limit, logLine.params[0]);
                        }
                        break;
                    case 6: // Cleaning old records over limit
                        if (logLine.paramsCount >= 1) { // + param: list of day timeStamps
                            // The comma-separated day time stamps are turned into readable dates
                            // by formatDayTimeStamps before they are inserted.
                            result = context.getString(StringResources.event_system_delete_alarms_over_limit, formatDayTimeStamps(logLine.params[0]));
                        }
                        break;
                    case 7: // Cleaning old camera files because of RAM limit
                        if (logLine.paramsCount >= 1) { // + param: number: how many images remaining in RAM
                            result = context.getString(StringResources.event_system_ram_remaining, logLine.params[0]);
                        }
                        break;
                    case 10: // Clicked BACK button
                        result = context.getString(StringResources.event_system_click_back);
                        break;
                    case 11: // Clicked set Operation Mode button
                        result = context.getString(StringResources.event_system_click_operation_mode);
                        break;
                    case 12: // Clicked LOGOUT button
                        result = context.getString(StringResources.event_system_click_logout);
                        break;
                    case 13: // Clicked PREVIEW button
                        result = context.getString(StringResources.event_system_click_preview);
                        break;
                    case 14: // Clicked Change to Monitor button
                        result = context.getString(StringResources.event_system_click_change_to_monitor);
                        break;
                }
            }
            else if (logLine.group == 2) {
            /* GROUP: alarm / events */
                if (logLine.event == 1) { // - alarm event created successfully
                    // Other alarm event numbers give empty text.
                    result = context.getString(StringResources.event_alarm_camera);
                }
            }
            else if (logLine.group == 3) {
            /* GROUP: messages */
                switch (logLine.event) {
                    case 1: // - arm camera
                        result = context.getString(StringResources.event_recv_switch_on);
                        break;
                    case 2: // - disarm camera
                        result = context.getString(StringResources.event_recv_switch_off);
                        break;
                    case 3: // - start RTC session
                        result = context.getString(StringResources.event_recv_start_rtc);
                        break;
                    case 5: // - delete TimeStamps
                        if (logLine.paramsCount >= 1) { // + param: text: timeStamps
                            // Unlike case 6, these time stamps are shown raw, without
                            // formatDayTimeStamps.
                            result = context.getString(StringResources.event_recv_delete_ts, logLine.params[0]);
                        }
                        break;
                    case 6: // - delete whole day
                        if (logLine.paramsCount >= 1) { // + param: text: day timeStamps
                            result = context.getString(StringResources.event_recv_delete_whole_days, formatDayTimeStamps(logLine.params[0]));
                        }
                        break;
                    case 7: // - pause image motion mode
                        if (logLine.paramsCount >= 1) { // + param: number: pause minutes
                            result = context.getString(StringResources.event_recv_pause_motion, logLine.params[0]);
                        }
                        break;
                    case 8: // - set camera facing
                        if (logLine.paramsCount >= 1) { // + param: number: camera facing
                            // The parameter is parsed as a camera facing number and mapped to its
                            // lower-cased name by CameraUtils.
                            result = context.getString(StringResources.event_recv_set_camera_facing,
                                    CameraUtils.getCameraFacingString(context, Integer.parseInt(logLine.params[0])).toLowerCase());
                        }
                        break;
                    case 9: // - set zoom
                        if (logLine.paramsCount >= 1) { // + param: number: zoom
                            result = context.getString(StringResources.event_recv_set_zoom,
                                    CameraUtils.getZoomText(Integer.parseInt(logLine.params[0])));
                        }
                        break;
                    case 10: // - set torch
                        if (logLine.paramsCount >= 1) { // + param: text: setting
                            result = context.getString(StringResources.event_recv_set_torch,
                                    CameraUtils.getTorchDescription(context, logLine.params[0]));
                        }
                        break;
                    case 11: // - set focus distance
                        if (logLine.paramsCount >= 1) { // + param: number: focus distance
                            result = context.getString(StringResources.event_recv_set_focus,
                                    CameraUtils.getFocusDistanceText(context, Integer.parseInt(logLine.params[0])).toLowerCase());
                        }
                        break;
                    case 12: // - set picture size
                        if (logLine.paramsCount >= 1) { // + param: text: image size
                            result = context.getString(StringResources.event_recv_set_pict_size, logLine.params[0]);
                        }
                        break;
                    case 13: // - set picture masked blocks
                        result = context.getString(StringResources.event_recv_set_pict_masked_blocks);
                        break;
                    case 14: // - set motion sensitivity
                        if (logLine.paramsCount >= 1) { // + param: number: alarm value
                            // The logged number goes through CameraUtils.alarmValueToSensitivity
                            // before display, so the text shows the sensitivity rather than the
                            // raw alarm value.
                            result = context.getString(StringResources.event_recv_set_sensitivity, CameraUtils.alarmValueToSensitivity(Integer.parseInt(logLine.params[0])));
                        }
                        break;
                    case 15: // - motion start/off
                        if (logLine.paramsCount >= 1) { // + param: boolean: 0/1
                            // getBooleanString takes the off text first: "0" gives
                            // event_recv_set_motion_off, "1" gives event_recv_set_motion_on, and
                            // anything else gives an empty string.
                            result = getBooleanString(context, logLine.params[0], StringResources.event_recv_set_motion_off, StringResources.event_recv_set_motion_on);
                        }
                        break;
                    case 16: // - set camera low light filter
                        if (logLine.paramsCount >= 1) {
                            // The parameter is looked up among the low light filter preference
                            // values and replaced by the matching entry text. With no match
                            // settingDesc is null and the result stays empty.
                            String settingDesc = findInPreferencesArray(context, R.array.pref_cam_low_light_filter_values,
                                    R.array.pref_cam_low_light_filter_entries, logLine.params[0]);
                            if (settingDesc != null) {
                                result = context.getString(StringResources.event_recv_set_nv, settingDesc.toLowerCase());
                            }
                        }
                        break;
                    case 17: // - set battery overheat temperature
                        if (logLine.paramsCount >= 1) {
                            result = context.getString(StringResources.event_recv_set_overheat_temp,
                                    CameraUtils.getOverHeatTemperature(context, Integer.parseInt(logLine.params[0])));
                        }
                        break;
                    case 18: // - scheduler off/on
                        if (logLine.paramsCount >= 1) { // + param: boolean: off/on
                            result = getBooleanString(context, logLine.params[0], StringResources.event_recv_set_scheduler_off, StringResources.event_recv_set_scheduler_on);
                        }
                        break;
                    case 19: // - scheduler data set
                        result = context.getString(StringResources.event_recv_set_scheduler_data);
                        break;
                    case 20: // - home detection off/on
                        if (logLine.paramsCount >= 1) { // + param: boolean: off/on
                            result = getBooleanString(context, logLine.params[0], StringResources.event_recv_set_home_detection_off, StringResources.event_recv_set_home_detection_on);
                        }
                        break;
                    case 21: // - set siren
                        if (logLine.paramsCount >= 1) { // + param: number: siren setting
                            result = context.getString(StringResources.event_recv_set_siren,
                                    CameraUtils.getSirenDescription(context,Integer.parseInt(logLine.params[0])).toLowerCase());
                        }
                        break;
                    case 22: // - set image storage
                        if (logLine.paramsCount >= 1) { // + param: text
                            // The parameter text is wrapped in a LiveFeedUtils.BackupStorage
                            // before CameraUtils describes it.
                            String settingDesc = CameraUtils.getCamImageStorageDescription(context, new LiveFeedUtils.BackupStorage(logLine.params[0]));
                            result = context.getString(StringResources.event_recv_set_ishr2, settingDesc);
                        }
                        break;
                    case 23: // - set camera name
                        if (logLine.paramsCount >= 1) { // + param: text
                            result = context.getString(StringResources.event_recv_set_camera_name, logLine.params[0]);
                        }
                        break;
                    case 24: // - set turn on off cam info
                        if (logLine.paramsCount >= 1) { // + param: boolean: off/on
                            result = getBooleanString(context, logLine.params[0], StringResources.event_recv_set_ts_image_off, StringResources.event_recv_set_ts_image_on);
                        }
                        break;
                    case 25: // - set cam info color
                        result = context.getString(StringResources.event_recv_set_ts_color);
                        break;
                    case 26: // - set GA enabled/disabled
                        if (logLine.paramsCount >= 1) { // + param: boolean: off/on
                            result = getBooleanString(context, logLine.params[0], StringResources.event_recv_set_ga_enabled_off, StringResources.event_recv_set_ga_enabled_on);
                        }
                        break;
                    case 27: // - set GA camera pin code
                        if (logLine.paramsCount >= 1) { // + param: boolean: off/on
                            result = getBooleanString(context, logLine.params[0], StringResources.event_recv_set_ga_pin_off, StringResources.event_recv_set_ga_pin_on);
                        }
                        break;
                    case 28: // - set IP camera enabled/disabled
                        if (logLine.paramsCount >= 1) { // + param: boolean: off/on
                            result = getBooleanString(context, logLine.params[0], StringResources.event_recv_set_ipcam_enabled_off, StringResources.event_recv_set_ipcam_enabled_on);
                        }
                        break;
                    case 29: // - set IP camera pin code
                        if (logLine.paramsCount >= 1) { // + param: boolean: off/on
                            result = getBooleanString(context, logLine.params[0], StringResources.event_recv_set_ipcam_pin_off, StringResources.event_recv_set_ipcam_pin_on);
                        }
                        break;
                    case 30: // - start ip camera
                        result = context.getString(StringResources.event_recv_ipcam_start);
                        break;
                    case 31: // - set ip camera enabled external IP
                        if (logLine.paramsCount >= 1) { // + param: boolean: off/on
                            result = getBooleanString(context, logLine.params[0], StringResources.event_recv_set_ipcam_external_ip_off, StringResources.event_recv_set_ipcam_external_ip_on);
                        }
                        break;
                    case 32: // - set camera facing & camera size
                        if (logLine.paramsCount >= 2) { // + params: number: camera facing; camera size
                            // Example: params "1","0" select the facing-only text, while "1","640"
                            // select the text that also shows the size "640". A non-numeric size
                            // turns the whole result into "?".
                            if (Integer.parseInt(logLine.params[1]) > 0) {

                                result = context.getString(StringResources.event_recv_set_camera_facing2,
                                        CameraUtils.getCameraFacingString(context, Integer.parseInt(logLine.params[0])).toLowerCase(),
                                        logLine.params[1]);

                            } else{
                                result = context.getString(StringResources.event_recv_set_camera_facing,
                                        CameraUtils.getCameraFacingString(context, Integer.parseInt(logLine.params[0])).toLowerCase());
                            }
                        }
                        break;
                    case 33: // - set live feed
                        if (logLine.paramsCount >= 1) { // + param: text: live feed state
                            result = context.getString(StringResources.event_recv_set_live_feed,
                                    LiveFeedUtils.liveFeedStateToSummary(context, logLine.params[0]));
                        }
                        break;
                    case 34: // - set motion mode images/video
                        if (logLine.paramsCount >= 1) { // + param: boolean: 0/1
                            // Here "0" selects the images text and "1" the video text, following
                            // the order of the two resource ids.
                            result = getBooleanString(context, logLine.params[0], StringResources.event_recv_set_motion_mode_images,
                                    StringResources.event_recv_set_motion_mode_video);
                        }
                        break;
                    case 35: // - set video scale
                        if (logLine.paramsCount >= 1) {
                            result = context.getString(StringResources.event_recv_set_video_size, logLine.params[0]);
                        }
                        break;
                    case 36: // - set metering mode matrix/center
                        if (logLine.paramsCount >= 1) {
                            // The off slot holds the unset resource, so "0" gives
                            // event_recv_unset_metering_to_center and "1" gives
                            // event_recv_set_metering_to_center.
                            result = getBooleanString(context, logLine.params[0], StringResources.event_recv_unset_metering_to_center,
                                    StringResources.event_recv_set_metering_to_center);
                        }
                        break;
                    case 37: // - Send battery state system notifications on/off
                        if (logLine.paramsCount >= 1) { // + param: boolean: 0/1
                            result = getBooleanString(context, logLine.params[0], StringResources.event_recv_send_batt_state_changes_off,
                                    StringResources.event_recv_send_batt_state_changes_on);
                        }
                        break;
                }
            }
            else if (logLine.group == 4) {
            /* GROUP: states */
                switch (logLine.event) {
                    case 1: // - Battery charging
                        if (logLine.paramsCount >= 2) { // + params: text: battery status; charge value
                            // The first parameter is a status text that is turned into a
                            // description; the second is inserted as given.
                            String settingDesc = CameraUtils.getCamBatteryStatusDescription(context,logLine.params[0]);
                            result = context.getString(StringResources.event_states_batt_charge, settingDesc, logLine.params[1]);
                        }
                        break;
                    case 2: // - Battery overheated
                        if (logLine.paramsCount >= 1) { // + param: number: temperature
                            // The temperature is parsed as an integer and formatted by
                            // CameraUtils.getLocalTempString.
                            result = context.getString(StringResources.event_states_batt_overheated,
                                    CameraUtils.getLocalTempString(context, Integer.parseInt(logLine.params[0])));
                        }
                        break;
                    case 3: // - Battery normal temperature (Battery cooled down)
                        result = context.getString(StringResources.event_states_batt_temp_normal);
                        break;
                    case 4: // - Low disc space
                        if (logLine.paramsCount >= 1) { // + param: number: how much space remaining
                            result = context.getString(StringResources.event_states_low_disc, logLine.params[0]);
                        }
                        break;
                    case 5: // - deleted disc log file
                        if (logLine.paramsCount >= 1) { // + param: text: timeStamp of deleted disc log file
                            String label = logLine.params[0];
                            // If the time stamp does not parse, the raw parameter is shown and the
                            // error is only logged.
                            try {
                                label = CameraUtils.formatDateLong(CameraUtils.timeStampToDate(label));
                            }
                            catch (ParseException e) {
                                Log2.rootTree.e("Cannot parse timeStamp");
                            }
                            result = context.getString(StringResources.event_states_old_disc_deleted, label);
                        }
                        break;
                    case 6: // - deleted gdrive log file
                        if (logLine.paramsCount >= 1) { // + param: text: timeStamp of deleted GDrive log file
                            String label = logLine.params[0];
                            // Same fallback as case 5: the raw text stays when parsing fails.
                            try {
                                label = CameraUtils.formatDateLong(CameraUtils.timeStampToDate(label));
                            }
                            catch (ParseException e) {
                                Log2.rootTree.e("Cannot parse timeStamp");
                            }
                            result = context.getString(StringResources.event_states_old_gdrive_deleted, label);
                        }
                        break;
                    case 7: // - camera orientation
                        if (logLine.paramsCount >= 1) { // + param: number: sensor orientation degree
                            result = context.getString(StringResources.event_states_orientation, logLine.params[0]);
                        }
                        break;
                    case 8: // - connected internet
                        result = context.getString(StringResources.event_states_connected_inet);
                        break;
                    case 9: // - disconnected internet
                        result = context.getString(StringResources.event_states_disconnected_inet);
                        break;
                    case 10: // - in dark mode
                        result = context.getString(StringResources.event_states_in_dark_mode);
                        break;
                    case 11: // - not in dark mode
                        result = context.getString(StringResources.event_states_not_in_dark_mode);
                        break;
                    case 12: // - Added new home location
                        if (logLine.paramsCount >= 1) { // + param: text: location name
                            result = context.getString(StringResources.event_states_home_add, logLine.params[0]);
                        }
                        break;
                    case 13: // - Removed home location
                        if (logLine.paramsCount >= 1) { // + param: text: location name
                            result = context.getString(StringResources.event_states_home_remove, logLine.params[0]);
                        }
                        break;
                    case 14: // - Scheduler turned on
                        result = context.getString(StringResources.event_states_scheduler_on);
                        break;
                    case 15: // - Scheduler turned off
                        result = context.getString(StringResources.event_states_scheduler_off);
                        break;
                    case 16: // - Camera automatically switched off torch
                        result = context.getString(StringResources.event_states_torch_timeout);
                        break;
                    case 17: // - RTC Stopped
                        if (logLine.paramsCount >= 1) { // + param: number: stop reason
                            // Example: "3" picks the timeout reason text, which is then wrapped in
                            // event_states_rtc_stopped. An unknown number wraps an empty reason,
                            // so the stopped message still appears.
                            switch (Integer.parseInt(logLine.params[0])) {
                                case 1:
                                    result = context.getString(StringResources.event_stop_rtc_closing_app);
                                    break;
                                case 2:
                                    result = context.getString(StringResources.event_stop_rtc_another_call);
                                    break;
                                case 3:
                                    result = context.getString(StringResources.event_stop_rtc_timeout);
                                    break;
                                case 4:
                                    result = context.getString(StringResources.event_stop_rtc_error);
                                    break;
                                case 5:
                                    result = context.getString(StringResources.event_stop_rtc_channel_closed);
                                    break;
                                case 6:
                                    result = context.getString(StringResources.event_stop_rtc_server_disconect);
                                    break;
                                default:
                                    result = "";
                                    break;
                            }
                            // result is reused: the reason picked above becomes the format
                            // argument of the outer message.
                            result = context.getString(StringResources.event_states_rtc_stopped, result);
                        }
                        break;
                    case 18: // - RTC Starting
                        result = context.getString(StringResources.event_states_rtc_starting);
                        break;
                    case 19: // - IP Cam server Starting
                        result = context.getString(StringResources.event_states_ip_cam_starting);
                        break;
                    case 20: // - IP Cam server Stopped
                        result = context.getString(StringResources.event_states_ip_cam_stopped);
                        break;
                    case 21: // - Low Google Drive space
                        if (logLine.paramsCount >= 1) { // + param: number: how much space remaining
                            result = context.getString(StringResources.event_states_low_gdrive, logLine.params[0]);
                        }
                        break;
                    case 22: // - Camera Switch Clicked
                        result = context.getString(StringResources.event_states_camera_switch_clicked);
                        break;
                    case 23: // - Reached day alarms limit
                        // The limit shown is read from AppConfig when the text is built, not from
                        // the log line.
                        result = context.getString(StringResources.event_states_day_alarms_limit_reached,
                                AppConfig.getInstance().CAMERA_DAY_ALARMS_MOTION_OFF());
                        break;
                    case 24: // - Day alarms limit reset
                        result = context.getString(StringResources.event_states_day_alarms_limit_reset);
                        break;
                }
            }
        }
        catch (NumberFormatException nfe) {
            // Any text built before the failing parse is discarded. Only number format errors are
            // caught here.
            result = "?";
        }
        return result;
    }

    /**
     * Search value in values array and get corresponding entry.
     * Arrays must have same length.
     * @return string of entry if found or null
     */
    private static String findInPreferencesArray(Context context, int valuesResource, int valuesOfResource,
                                                 String value) {
        // Both arrays are read from resources on each call. The entry at the index of the first
        // matching value is returned, so the entries array must be at least as long as the values
        // array.
        String[] valueArray = context.getResources().getStringArray(valuesResource);
        String[] valueOfArray = context.getResources().getStringArray(valuesOfResource);
        for (int i = 0; i < valueArray.length; i++) {
            // equals is called on the resource value, so a null value never matches and the method
            // returns null.
            if (valueArray[i].equals(value)) {
                return valueOfArray[i];
            }
        }
        // Null tells the caller no entry exists; the low light filter case then leaves its
        // description empty.
        return null;
    }

    private static String getBooleanString(Context context, String param, int offText, int onText) {
        // Exactly "0" picks offText and exactly "1" picks onText. Any other value, including null
        // or "true", yields an empty string rather than an error.
        if ("0".equals(param)) {
            return context.getString(offText);
        }
        else if ("1".equals(param)) {
            return context.getString(onText);
        }
        return "";
    }

    /**
     * Format list of day timeStamps to human readable dates
     * @param timeStamps List of timeStamps separated with comma
     * @return Formatted dates
     */
    private static String formatDayTimeStamps(String timeStamps) {
        // Example: "20180822,20180823" splits into two stamps, each replaced in place by its long
        // date form, and the results are joined with ", ". A stamp that fails to parse stays as
        // raw text, so the list keeps its length.
        String[] timeStampArray = timeStamps.split(",");
        for (int i = 0; i < timeStampArray.length; i++) {
            try {
                timeStampArray[i] = CameraUtils.formatDateLong(CameraUtils.timeStampToDate(timeStampArray[i]));
            }
            catch (ParseException e) {
                Log2.rootTree.e("Cannot parse timeStamp");
            }
        }

        return TextUtils.join(", ", timeStampArray);
    }

    /**
     * Data structure with event parameters
     */
    public static class LogEvent {

        /**
         * group and event are final and assigned only after validation, so any constructed
         * LogEvent has a group inside the AppConfig colors array. params is null whenever
         * paramsCount is 0.
         */
        final int group, event, paramsCount;
        /**
         * dateStr holds only the time of day, formatted by CameraUtils.formatTimeHms, or
         * "--:--:--" when the time stamp fails to parse.
         */
        String dateStr, params[];

        /**
         * Construct LogEvent object with parsed information. Throws exception when fails.
         */
        public LogEvent(String line) throws SCException {
            // Expected layout is timeStamp;group;event followed by any number of parameters.
            // String.split drops trailing empty fields, so a trailing semicolon adds no empty
            // parameter.
            String[] logLine = line.split(";");
            // Fewer than three fields cannot hold both group and event, so the line is rejected.
            if (logLine.length < 3) {
                throw new SCException("Wrong events params at line: " + line);
            }
            try {
                // An unreadable time stamp does not reject the line; only the displayed time falls
                // back.
                this.dateStr = CameraUtils.formatTimeHms(CameraUtils.timeStampToDate(logLine[0]));
            }
            catch (ParseException e) {
                dateStr = "--:--:--";
            }

            try {
                group = Integer.parseInt(logLine[1]);
                // The group must be usable as an index into AppConfig.EVENT_GROUP_COLORS, so
                // negative or too large values are rejected.
                if (group < 0 || group >= AppConfig.EVENT_GROUP_COLORS.length) {
                    throw new SCException("Group number out of bounds at line: " + line);
                }
            }
            catch (NumberFormatException nfe) {
                // Callers therefore see SCException for every malformed line, never
                // NumberFormatException.
                throw new SCException("Cannot recognize group number at line: " + line);
            }

            try {
                // The event number is not range-checked; getDataItemReport turns unknown numbers
                // into empty text.
                event = Integer.parseInt(logLine[2]);
            }
            catch (NumberFormatException nfe) {
                throw new SCException("Cannot recognize type number at line: " + line);
            }

            if (logLine.length > 3) {
                // Example: five fields give paramsCount 2, and params holds fields 3 and 4, copied
                // so that params starts at index 0.
                paramsCount = logLine.length - 3;
                params = Arrays.copyOfRange(logLine, 3, logLine.length);
            }
            else {
                // params stays null here, which is why each use in getDataItemReport checks
                // paramsCount first.
                paramsCount = 0;
            }
        }
    }
}
