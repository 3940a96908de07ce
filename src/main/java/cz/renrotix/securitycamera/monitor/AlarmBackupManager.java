/*
 * Removes marked or previewed alarm records from a flat list of day headers and their media boxes,
 * keeps an undo snapshot of everything removed, and then either restores it or commits the
 * deletion. A remove call (removeMarkedAlarms or removePreviewAlarms) edits the shared list,
 * reports each change to the BoxEventListener by list position, records DayBackup and BoxBackup
 * snapshots and builds the JSON request in jsonFunc. Afterwards restoreAlarms puts the snapshots
 * back at positions found by binary search and clears the backup. Alternatively, deleteAlarms
 * sends the request to a server callable and queues GDrive video deletion through WorkManager.
 * Timeline boxes are rebuilt rather than edited, so the backup also tracks the new ids they get.
 */
package cz.renrotix.securitycamera.monitor;

import android.content.Context;
import android.os.Build;

import cz.renrotix.securitycamera.common.AppSettings;
import cz.renrotix.securitycamera.common.NetWheel;
import cz.renrotix.securitycamera.common.SCException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.BoxEventListener;
import unnamed.CameraUtils;
import androidx.work.Constraints;
import androidx.work.Data;
import cz.renrotix.securitycamera.monitor.DayHeader;
import unnamed.ErrorReporter;
import unnamed.ErrorReporter;
import cz.renrotix.securitycamera.monitor.ImageBox;
import unnamed.Log2;
import unnamed.NamedItem;
import androidx.work.NetworkType;
import androidx.core.util.Pair;
import unnamed.StringUtils;
import androidx.work.WorkManager;
import androidx.work.OneTimeWorkRequest;

/**
 * A remove call and the restore or delete that follows must use the same instance, because the
 * counts, the request and the backup are kept in fields.
 */
public class AlarmBackupManager {
    private final Context context;
    /**
     * Each DayHeader is followed by its boxes, and the list must stay sorted for the binary
     * searches used to find headers and boxes by id. Every structural change is reported to
     * deleteBackEvents with the affected index.
     */
    private final List<NamedItem> data;
    private final String cameraId;
    private BoxEventListener deleteBackEvents;
    private final AppSettings gNotifier;
    /**
     * Snapshots of each day touched by the last remove call, in the order first touched.
     * restoreAlarms sets it to null, after which deleteAlarms returns at once.
     */
    private List<DayBackup> backupDays;
    /**
     * The most recently added DayBackup. setBackupBox and setBackupAlarm write into it, so
     * setBackupDay has to run first for each header.
     */
    private DayBackup currentDay;
    /**
     * Records removed by the last remove call. The preview paths overwrite it, while the normal
     * path sums it day by day.
     */
    private int removedCount;
    /**
     * Marks put back by the last restoreAlarms, reset to zero at its start and summed over merged
     * and recreated boxes.
     */
    private int restoredMarkedCount;
    /**
     * Request body built by the last remove call and sent by deleteAlarms.
     */
    private JSONObject jsonFunc;
    /**
     * Box and record index of the current preview removal. restoreBoxToExisting replaces
     * previewedBox when it rebuilds a timeline, and checks it to choose which animation to
     * request.
     */
    private AlertsGroup previewedBox;
    private int indexInBox;

    /**
     * Starts with an empty backup and no request. The listener can be swapped later with
     * setEventsListener.
     */
    public AlarmBackupManager(Context context, List<NamedItem> data, String cameraId, BoxEventListener deleteBackEvents) {
        this.context = context;
        this.data = data;
        this.cameraId = cameraId;
        this.deleteBackEvents = deleteBackEvents;
        gNotifier = AppSettings.getInstance(context);
        backupDays = new ArrayList<>();
        currentDay = null;
        jsonFunc = null;
        previewedBox = null;
    }

    //region helpers

    private void deleteVideosAtGDrive(long[] toDelete) {
        //worker deletes the videos from GDrive once the network is connected
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(MonitorWorker.class);
        // The work request runs only under a CONNECTED network constraint.
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        builder.setConstraints(constraints);
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("cz.renrotix.securitycamera.cameraId", cameraId);
        // The primitive timestamps are boxed one by one into a Long[] for the Data map. Because
        // the values are copied here, the caller may refill its array once this returns, and
        // deleteAlarms does exactly that.
        int length = toDelete.length;
        Long[] timeStamps = new Long[length];
        for (int i = 0; i < length; i++) {
            timeStamps[i] = toDelete[i];
        }
        map.put("cz.renrotix.securitycamera.timeStamps", timeStamps);
        map.put("cz.renrotix.securitycamera.workerManagerTag", "deleteAtGDrive");
        Data inputData = new Data.Builder().putAll(map).build();
        builder.setInputData(inputData);
        OneTimeWorkRequest worker = builder.build();
        WorkManager.getInstance(context).enqueue(worker);
    }

    /**
     * Binary search over data with the box id as the key. A negative result encodes the insertion
     * point as -(point) - 1, which restoreBoxToNew decodes.
     */
    private int findBoxPosition(String boxId) {
        return Collections.binarySearch(data, boxId);
    }

    /**
     * Headers are searched with "x" appended to their id, so the key compared against the list is
     * the suffixed id, not the bare one. A negative result is an encoded insertion point, as in
     * findBoxPosition.
     */
    private int findHeaderPosition(String headerId) {
        return Collections.binarySearch(data, headerId.concat("x"));
    }

    //endregion

    //region functions

    private void removeAlarmsNormal() throws SCException {
        // Walks data header by header. It removes every marked record from the boxes and, for
        // collapsed headers, either the whole day or its bckMarked entries, snapshotting each
        // touched day and box before it changes. Image ids go to timeStamps, video ids to
        // videoTimeStamps and fully marked collapsed days to wholeDays. Days that lost images are
        // listed under rtdbDays or rtdbDaysMedia, depending on their image source.
        Log2.rootTree.d("Removing marked");
        jsonFunc = new JSONObject();
        CameraUtils.jsonPut(jsonFunc, "cameraId", cameraId);
        CameraUtils.jsonPut(jsonFunc, "monitorId", gNotifier.getMonitorId());
        JSONArray tStamps = new JSONArray();
        JSONArray tVideos = new JSONArray();
        JSONArray whole = new JSONArray();
        JSONArray rtdb = new JSONArray();
        JSONArray rtdbM = new JSONArray();
        MediaRecord alarmRecord;
        // Reset here and increased by each day's inDay at the end of its header pass.
        removedCount = 0;

        int headerPos = 0;
        // headerPos must point at a DayHeader, otherwise SCException is thrown. Each pass ends by
        // moving it to the first item after that header's boxes.
        while (headerPos < data.size()) {
            if (!(data.get(headerPos) instanceof DayHeader)) {
                throw new SCException("Data at pos " + headerPos + " is not header");
            }
            boolean reloadDay = false;
            DayHeader header = (DayHeader) data.get(headerPos);
            Pair pair = null;
            // Counts records removed from this day. It later lowers the day's count and adds to
            // removedCount.
            int inDay = 0;

            int i = headerPos + 1;
            while (i < data.size() && data.get(i) instanceof AlertsGroup) {
                AlertsGroup box = (AlertsGroup) data.get(i);
                // Boxes without marks are skipped untouched and get no backup entry.
                if (box.markedCount == 0) {
                    i++;
                    continue;
                }
                List<MediaRecord> list;

                //backup day
                setBackupDay(header);
                // The snapshot is taken before any record is removed, so it holds the box's
                // original alertPosition, timeline position and markedCount.
                setBackupBox(box);
                boolean isImages = box instanceof ImageBox;
                // Image boxes are edited in place so the listener can be told about each removed
                // image. They also flag the day for the RTDB day lists.
                if (isImages) {
                    reloadDay = true;
                    list = box.getAlarmsData();
                } else {
                    if (box instanceof AlarmTimeline) {
                        //position updates are supported only for timeline
                        pair = ((AlarmTimeline) box).getPositionIdAndDiff();
                    }
                    //timeline boxes get a copy of the list, the box is recreated afterwards
                    list = new ArrayList<>(box.getAlarmsData());
                }

                // Removing at j shifts later records down, so j is decremented after each removal
                // to look at the same index again. For example, with marks at 0 and 1, both are
                // removed while j stays at 0.
                for (int j = 0; j < list.size(); j++) {
                    alarmRecord = list.get(j);
                    if (alarmRecord.marked) {
                        //backup alarm record
                        setBackupAlarm(alarmRecord);
                        Log2.rootTree.d("Removing alarm %s", alarmRecord.getId());

                        list.remove(j);
                        inDay++;
                        if (isImages) {
                            tStamps.put(alarmRecord.getId());
                            deleteBackEvents.onNotifyImageRemoved(i, j);
                            // alertPosition moves down when a record before it is removed and is
                            // clamped to the last index. Example: size 3, position 2, removing j =
                            // 0 gives position 1; then removing j = 1 leaves size 1 and clamps 1
                            // to 0. An emptied list yields -1.
                            if (box.alertPosition > j) box.alertPosition--;
                            if (box.alertPosition >= list.size())
                                box.alertPosition = list.size() - 1;
                        } else if (box instanceof AlarmTimeline) {
                            tVideos.put(alarmRecord.getId());
                        }
                        j--;
                    }
                }
                //clear marked count
                box.markedCount = 0;
                // An emptied box is dropped and i is stepped back, so the shared i++ below lands
                // on the item that moved into its place.
                if (list.isEmpty()) {
                    //delete empty box
                    Log2.rootTree.d("Removing box %s", box.getName());
                    deleteBackEvents.onNotifyBeforeBoxRemoved(i);
                    data.remove(i);
                    deleteBackEvents.onNotifyBoxRemoved(i);
                    i--;
                } else {
                    deleteBackEvents.onBoxAnimationRequest(i);
                    if (isImages) {
                        deleteBackEvents.onNotifyBoxChanged(i, "adapterImagesRemoved");
                    } else if (box instanceof AlarmTimeline) {
                        //make new timeline
                        Log2.rootTree.d("+++ recreating M3U8 list, thread %d", Thread.currentThread().getId());
                        // The timeline is rebuilt from the shortened copy with the saved position
                        // pair reapplied. The backup learns the new id so that restore can still
                        // find this box.
                        AlarmTimeline newBox = new AlarmTimeline((List) list, box.getMinImageRatio());
                        if (pair != null) {
                            newBox.setPositionIdAndDiff((String) pair.first, (Integer) pair.second);
                        }

                        setBackupBoxNewId(newBox.getId()); //edit backup to new id
                        data.set(i, newBox);

                        deleteBackEvents.onNotifyBoxChanged(i);
                    }
                }
                i++;
            } //loop through boxes

            //chose how to delete alerts for this header
            if (!header.isExpanded()) {
                if (header.isMarked()) {
                    //backup header with all children
                    setBackupDay(header);

                    // inDay is set to the full remaining day count, so a day of 12 gives inDay 12
                    // and the header is removed below.
                    inDay = header.getDayData().getCount();
                    whole.put(header.getId());
                    reloadDay = true;
                } else if (header.getBckMarkedCount() > 0) {
                    setBackupDay(header);

                    inDay = header.getBckMarkedCount();
                    for (Map.Entry<String, Integer> entry : header.getBckMarked().entrySet()) {
                        String alarmId = entry.getKey();
                        int type = entry.getValue();
                        if (type == 0) {
                            tStamps.put(alarmId);
                            reloadDay = true;
                        } else if (type == 1) {
                            tVideos.put(alarmId);
                        }
                    }
                    header.resetBckMarked();
                }
            }

            //adjust count of alerts left
            header.getDayData().setCount(header.getDayData().getCount() - inDay);
            // When no box remains after the header, i equals headerPos + 1, so i - 1 is the header
            // itself. i is then decremented so that headerPos moves to the item that followed it.
            if (header.getDayData().getCount() <= 0) {
                //delete this date
                Log2.rootTree.d("Deleting empty header %s", header.getId());
                data.remove(i - 1);
                deleteBackEvents.onNotifyHeaderRemoved(i - 1);
                i--;
            } else {
                //just reload date
                if (inDay > 0) deleteBackEvents.onNotifyHeaderChanged(headerPos);
            }
            headerPos = i;

            //remember if there was a photo in this day
            if (reloadDay) {
                // Only days that lost images, or were deleted whole, are listed, keyed by the
                // source their images came from. Other sources add nothing.
                if (header.getDayData().getSourceImages() == AlarmMediaViewModel.AlarmQuerySource.RTDB_IMAGES) {
                    rtdb.put(header.getId());
                } else if (header.getDayData().getSourceImages() == AlarmMediaViewModel.AlarmQuerySource.RTDB_MEDIA) {
                    rtdbM.put(header.getId());
                }
            }

            removedCount += inDay;
        }

        // Arrays are added only when non-empty, so a run with nothing marked leaves just cameraId
        // and monitorId.
        if (tStamps.length() > 0) CameraUtils.jsonPut(jsonFunc, "timeStamps", tStamps);
        if (tVideos.length() > 0) CameraUtils.jsonPut(jsonFunc, "videoTimeStamps", tVideos);
        if (whole.length() > 0) CameraUtils.jsonPut(jsonFunc, "wholeDays", whole);
        if (rtdb.length() > 0) CameraUtils.jsonPut(jsonFunc, "rtdbDays", rtdb);
        if (rtdbM.length() > 0) CameraUtils.jsonPut(jsonFunc, "rtdbDaysMedia", rtdbM);
    }

    /**
     * Removes the single record at indexInBox from previewedBox, snapshotting its day and box
     * first. A missing box or an out-of-range index is reported rather than thrown, and jsonFunc
     * then holds only the ids.
     */
    private void removeAlarmsPreview() throws SCException {
        Log2.rootTree.d("Removing deleted in preview");
        jsonFunc = new JSONObject();
        CameraUtils.jsonPut(jsonFunc, "cameraId", cameraId);
        CameraUtils.jsonPut(jsonFunc, "monitorId", gNotifier.getMonitorId());

        List<MediaRecord> list;
        int i = data.indexOf(previewedBox);
        if (i >= 0) {
            if (indexInBox < previewedBox.getAlarmsData().size()) {
                //find header
                int j = i - 1;
                while (j >= 0 && !(data.get(j) instanceof DayHeader)) j--;
                // The nearest DayHeader above the box is its day. Since j is below i, removing the
                // box at i later does not shift it.
                if (j < 0) {
                    throw new SCException("header was not found in data for box " + previewedBox.getId());
                }
                DayHeader header = (DayHeader) data.get(j);

                //backup day
                setBackupDay(header);
                setBackupBox(previewedBox);

                //timeline boxes get a copy of the list, the box is recreated afterwards
                if (previewedBox instanceof ImageBox) {
                    list = previewedBox.getAlarmsData();
                } else {
                    list = new ArrayList<>(previewedBox.getAlarmsData());
                }
                MediaRecord record = list.get(indexInBox);

                //backup alarm record
                setBackupAlarm(record);

                Pair pair = null;
                if (previewedBox instanceof AlarmTimeline) {
                    pair = ((AlarmTimeline) previewedBox).getPositionIdAndDiff();
                }

                Log2.rootTree.d("Removing alarm %s", record.getId());
                // Removes in place for image boxes. For timelines it only shortens the copy that
                // feeds the rebuilt box.
                list.remove(indexInBox);

                // A marked record leaving the box lowers its mark count, which the rebuilt
                // timeline inherits below.
                if (record.marked) previewedBox.markedCount--;
                if (previewedBox instanceof ImageBox) {
                    deleteBackEvents.onNotifyImageRemoved(i, indexInBox);
                    if (previewedBox.alertPosition > indexInBox) previewedBox.alertPosition--;
                    if (previewedBox.alertPosition >= list.size())
                        previewedBox.alertPosition = list.size() - 1;
                }

                if (list.isEmpty()) {
                    //delete empty box
                    Log2.rootTree.d("Removing box %s", previewedBox.getId());
                    // As in the other paths, the listener is notified around the box removal.
                    deleteBackEvents.onNotifyBeforeBoxRemoved(i);
                    data.remove(i);
                    deleteBackEvents.onNotifyBoxRemoved(i);
                } else {
                    if (previewedBox instanceof AlarmTimeline) {
                        //make new timeline
                        Log2.rootTree.d("+++ recreating M3U8 list, thread %d", Thread.currentThread().getId());
                        AlarmTimeline newBox = new AlarmTimeline((List) list, ((AlarmTimeline) previewedBox).getMinImageRatio());
                        if (pair != null) {
                            newBox.setPositionIdAndDiff((String) pair.first, (Integer) pair.second);
                        }
                        //keep marks
                        newBox.markedCount = previewedBox.markedCount;

                        setBackupBoxNewId(newBox.getId()); //edit backup to new id

                        data.set(i, newBox);
                        // previewedBox follows the replacement, so later preview calls and
                        // restoreBoxToExisting see the box that is now in data.
                        previewedBox = newBox;

                        deleteBackEvents.onNotifyBoxChanged(i);
                    }
                }

                //adjust count of alerts left
                header.getDayData().setCount(header.getDayData().getCount() - 1);
                // The header is removed after the box. Because j < i, the earlier removal did not
                // move it.
                if (header.getDayData().getCount() <= 0) {
                    //delete this date
                    Log2.rootTree.d("Deleting empty header %s", header.getId());
                    data.remove(j);
                    deleteBackEvents.onNotifyHeaderRemoved(j);
                } else {
                    //just reload date
                    deleteBackEvents.onNotifyHeaderChanged(j);
                }

                removedCount = 1;
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(record.getId());

                // The request key depends on the record type. A removed snapshot also lists its
                // day under rtdbDays or rtdbDaysMedia when the day's images came from one of those
                // sources.
                if (record instanceof MotionSnapshot) {
                    CameraUtils.jsonPut(jsonFunc, "timeStamps", jsonArray);
                    jsonArray = new JSONArray();
                    jsonArray.put(header.getId());
                    if (header.getDayData().getSourceImages() == AlarmMediaViewModel.AlarmQuerySource.RTDB_IMAGES) {
                        CameraUtils.jsonPut(jsonFunc, "rtdbDays", jsonArray);
                    } else if (header.getDayData().getSourceImages() == AlarmMediaViewModel.AlarmQuerySource.RTDB_MEDIA) {
                        CameraUtils.jsonPut(jsonFunc, "rtdbDaysMedia", jsonArray);
                    }
                } else if (record instanceof VideoMedia) {
                    CameraUtils.jsonPut(jsonFunc, "videoTimeStamps", jsonArray);
                }
            } else {
                ErrorReporter.report("index in box is higher then size");
            }
        } else {
            ErrorReporter.report("box was not found in data");
        }
    }

    /**
     * Removes every record in previewedBox at once. It is called with a negative indexInBox, so
     * the size check below passes for any box.
     */
    private void removeAlarmsPreviewAll() throws SCException {
        Log2.rootTree.d("Removing all deleted in preview");
        jsonFunc = new JSONObject();
        CameraUtils.jsonPut(jsonFunc, "cameraId", cameraId);
        CameraUtils.jsonPut(jsonFunc, "monitorId", gNotifier.getMonitorId());
        JSONArray tStamps = new JSONArray();

        int i = data.indexOf(previewedBox);
        if (i >= 0) {
            if (indexInBox < previewedBox.getAlarmsData().size()) {
                //find header
                int j = i - 1;
                while (j >= 0 && !(data.get(j) instanceof DayHeader)) j--;
                if (j < 0) {
                    throw new SCException("header was not found in data for box " + previewedBox.getId());
                }
                DayHeader header = (DayHeader) data.get(j);

                //backup day
                setBackupDay(header);
                setBackupBox(previewedBox);

                // removedCount is the box size before clearing. For example, a box of 5 lowers the
                // day count by 5.
                removedCount = previewedBox.getAlarmsData().size();
                // The records are appended to the backup's own list, so clearing the box's list
                // below leaves the backup intact.
                for (int x = 0; x < previewedBox.getAlarmsData().size(); x++) {
                    setBackupAlarm(previewedBox.getAlarmsData().get(x));
                    tStamps.put(previewedBox.getAlarmsData().get(x).getId());
                }

                // The before-removal notice goes out while the box still holds its records.
                deleteBackEvents.onNotifyBeforeBoxRemoved(i);

                //delete empty box
                previewedBox.getAlarmsData().clear();
                previewedBox.markedCount = 0;
                Log2.rootTree.d("Removing box %s", previewedBox.getId());
                data.remove(i);

                deleteBackEvents.onNotifyBoxRemoved(i);

                //adjust count of alerts left
                header.getDayData().setCount(header.getDayData().getCount() - removedCount);
                if (header.getDayData().getCount() <= 0) {
                    //delete this date
                    Log2.rootTree.d("Deleting empty header %s", header.getId());
                    data.remove(j);
                    deleteBackEvents.onNotifyHeaderRemoved(j);
                } else {
                    //just reload day
                    deleteBackEvents.onNotifyHeaderChanged(j);
                }

                // Image boxes send timeStamps plus their day for RTDB cleanup. Timeline boxes send
                // the same ids as videoTimeStamps.
                if (previewedBox instanceof ImageBox) {
                    CameraUtils.jsonPut(jsonFunc, "timeStamps", tStamps);
                    JSONArray whole = new JSONArray();
                    whole.put(header.getId());
                    //check if photo was also in RTDB
                    if (header.getDayData().getSourceImages() == AlarmMediaViewModel.AlarmQuerySource.RTDB_IMAGES) {
                        CameraUtils.jsonPut(jsonFunc, "rtdbDays", whole);
                    } else if (header.getDayData().getSourceImages() == AlarmMediaViewModel.AlarmQuerySource.RTDB_MEDIA) {
                        CameraUtils.jsonPut(jsonFunc, "rtdbDaysMedia", whole);
                    }
                } else if (previewedBox instanceof AlarmTimeline) {
                    CameraUtils.jsonPut(jsonFunc, "videoTimeStamps", tStamps);
                }
            } else {
                ErrorReporter.report("index in box is higher then size");
            }
        } else {
            ErrorReporter.report("box was not found in data");
        }
    }

    //endregion

    //region restoring

    private void restoreBoxToExisting(BoxBackup boxBck, int i) {
        // Merges backed-up records into a box that still exists at i. The first record is placed
        // by binary search on its id; the rest, stored in their original ascending order, are
        // placed by scanning forward from there. Example: box [b, d] with backup [a, c]; a goes to
        // 0, giving [a, b, d] and index 1, then c skips b and lands at 2, giving [a, b, c, d].
        if (BoxBackup.getAlarms(boxBck).size() == 0) {
            return;
        }
        Log2.rootTree.d("Updating current box at position " + i + ", thread %s", Thread.currentThread().getId());
        AlertsGroup box = (AlertsGroup) data.get(i);
        // A box found under the same id but of the other kind is left untouched.
        if (BoxBackup.getBoxType(boxBck) == BoxBackup.BoxType.IMAGES && !(box instanceof ImageBox) || BoxBackup.getBoxType(boxBck) == BoxBackup.BoxType.VIDEOS && !(box instanceof AlarmTimeline)) {
            ErrorReporter.report("Cannot restore box to different class");
            return;
        }
        List<MediaRecord> list;
        if (box instanceof ImageBox) {
            list = box.getAlarmsData();
        } else {
            //timeline boxes get a copy of the list, the box is recreated afterwards
            list = new ArrayList<>(box.getAlarmsData());
        }

        MediaRecord alarmRecord = BoxBackup.getAlarms(boxBck).get(0);
        int properIndex = 0;
        if (alarmRecord.marked) {
            box.markedCount++;
            restoredMarkedCount++;
        }
        // A negative search result is the encoded insertion point: -1 decodes to 0 and -3 to 2.
        properIndex = Collections.binarySearch(list, alarmRecord.getId());
        if (properIndex < 0) {
            properIndex = -1 * properIndex - 1;
        }
        list.add(properIndex, alarmRecord);
        deleteBackEvents.onNotifyImageInserted(i, properIndex);
        // Because scanning starts after the first insert, each later record only needs to move
        // past smaller ids.
        properIndex++;

        for (int j = 1; j < BoxBackup.getAlarms(boxBck).size(); j++) {
            alarmRecord = BoxBackup.getAlarms(boxBck).get(j);
            if (alarmRecord.marked) {
                box.markedCount++;
                restoredMarkedCount++;
            }
            while (properIndex < list.size() && list.get(properIndex).getId().compareTo(alarmRecord.getId()) < 0)
                properIndex++; //finding from previous insert
            list.add(properIndex, alarmRecord);
            deleteBackEvents.onNotifyImageInserted(i, properIndex);
        }

        //update box, timeline is recreated
        if (BoxBackup.getBoxType(boxBck) == BoxBackup.BoxType.IMAGES) {
            box.alertPosition = BoxBackup.getAlertPosition(boxBck);
            deleteBackEvents.onNotifyBoxChanged(i, "adapterImagesInserted");
        } else if (BoxBackup.getBoxType(boxBck) == BoxBackup.BoxType.VIDEOS) {
            AlarmTimeline newBox = new AlarmTimeline((List) list, ((AlarmTimeline) box).getMinImageRatio());
            newBox.setTimelinePosition(BoxBackup.getTimelinePosition(boxBck));
            newBox.alertPosition = BoxBackup.getAlertPosition(boxBck);
            newBox.markedCount = ((AlarmTimeline) box).markedCount;
            data.set(i, newBox);
            if (previewedBox != null) previewedBox = newBox;
            deleteBackEvents.onNotifyBoxChanged(i);
        }

        // In preview mode the animation targets properIndex - 1, which for a single restored
        // record is its insert position. Otherwise the whole box is animated.
        if (previewedBox != null) {
            deleteBackEvents.onImageAddedAnimationRequest(properIndex - 1);
        } else {
            deleteBackEvents.onBoxAnimationRequest(i);
        }
    }

    /**
     * index is a negative search result, so -4 decodes to position 3. A new box of the backed-up
     * kind is built from the backup's records, with its saved positions and mark count.
     */
    private void restoreBoxToNew(BoxBackup boxBck, int index) {
        int indexNegative = -1 * index - 1;
        Log2.rootTree.d("Restoring box at position %s", indexNegative);
        AlertsGroup box;
        if (BoxBackup.getBoxType(boxBck) == BoxBackup.BoxType.IMAGES) {
            box = new ImageBox((List) BoxBackup.getAlarms(boxBck), BoxBackup.getMinImageRatio(boxBck));
            box.alertPosition = BoxBackup.getAlertPosition(boxBck);
        } else {
            box = new AlarmTimeline((List) BoxBackup.getAlarms(boxBck), BoxBackup.getMinImageRatio(boxBck));
            ((AlarmTimeline) box).setTimelinePosition(BoxBackup.getTimelinePosition(boxBck));
            box.alertPosition = BoxBackup.getAlertPosition(boxBck);
        }
        // The mark count is the one captured when the box was first snapshotted, before any record
        // left it.
        box.markedCount = BoxBackup.getMarkedCount(boxBck);
        restoredMarkedCount += BoxBackup.getMarkedCount(boxBck);
        data.add(indexNegative, box);
        deleteBackEvents.onNotifyBoxInserted(indexNegative);
    }

    /**
     * The header still exists, so only its count is set back to the snapshot value and its
     * bckMarked map is reinstated. Its expanded and marked state are left as they are.
     */
    private void restoreDayToExisting(DayBackup day, int i) {
        Log2.rootTree.d("Updating current header at position %s", i);
        DayHeader header = (DayHeader) data.get(i);
        header.getDayData().setCount(DayBackup.getCount(day));
        header.setBckMarked(DayBackup.getMarkedImages(day));
        deleteBackEvents.onNotifyHeaderChanged(i);
    }

    /**
     * The header was removed, so a new one is built from the snapshot's summary fields and flags
     * and inserted at the decoded position.
     */
    private void restoreDayToNew(DayBackup day, int index) {
        int negative = -1 * index - 1;
        Log2.rootTree.d("Restoring header at position %s", negative);
        MediaSummary mediaSummary = new MediaSummary(DayBackup.getHeaderId(day), DayBackup.getCount(day), DayBackup.getLastTimeStamp(day), DayBackup.getSourceImages(day), DayBackup.getSourceVideos(day));
        DayHeader header = new DayHeader(mediaSummary);
        header.setExpanded(DayBackup.isExpanded(day));
        header.setMarked(DayBackup.isMarked(day));
        header.setBckMarked(DayBackup.getMarkedImages(day));
        data.add(negative, header);
        deleteBackEvents.onNotifyHeaderInserted(negative);
    }

    //endregion

    //region backup

    private void setBackupAlarm(MediaRecord record) {
        // Appends to the current box of the current day, so setBackupDay and setBackupBox must
        // already have run for this record's day and box.
        BoxBackup backupBox = DayBackup.getCurrentBox(currentDay);
        Log2.rootTree.d("+++ backup to box id=%1$s alarm=%2$s", BoxBackup.getBoxId(backupBox), record.getId());
        BoxBackup.getAlarms(backupBox).add(record);
    }

    /**
     * Only the current box of the current day is compared, so calling this again for the same box
     * adds nothing. The snapshot captures positions and mark count before any removal.
     */
    private void setBackupBox(AlertsGroup box) {
        if (DayBackup.getCurrentBox(currentDay) != null && BoxBackup.getBoxId(DayBackup.getCurrentBox(currentDay)).equals(box.getId()))
            return;
        BoxBackup.BoxType type;
        if (box instanceof ImageBox) type = BoxBackup.BoxType.IMAGES;
        else type = BoxBackup.BoxType.VIDEOS;
        Log2.rootTree.d("+++ backup box id=%s", box.getId());
        BoxBackup backup = new BoxBackup(type, box.getId(), box.alertPosition, box.getTimelinePosition(), box.getMinImageRatio(), box.markedCount);
        DayBackup.addBoxToDay(currentDay, backup);
    }

    /**
     * Records the id of a rebuilt timeline so restoreAlarms can find the box under that id.
     */
    private void setBackupBoxNewId(String newId) {
        if (DayBackup.getCurrentBox(currentDay) == null) return;
        BoxBackup.setBoxNewId(DayBackup.getCurrentBox(currentDay), newId);
    }

    /**
     * Only the latest day is compared, so repeated calls for one header share a snapshot. It is
     * taken before the day's count is lowered, and that earlier count is what restoreDayToExisting
     * puts back.
     */
    private void setBackupDay(DayHeader header) {
        if (currentDay != null && DayBackup.getHeaderId(currentDay).equals(header.getId()))
            return;
        DayBackup day = new DayBackup(header);
        backupDays.add(day);
        currentDay = day;
    }
    //endregion

    //region mass functions

    public void deleteAlarms() {
        // Commits the last removal. It returns early when nothing is backed up, which includes the
        // case after restoreAlarms.
        if (backupDays == null || backupDays.isEmpty()) {
            return;
        }
        Log2.rootTree.d("Deleting alarms");

        //remove listeners of headers that no longer exist
        for (DayBackup dayBckThr : backupDays) {
            // A backed-up header no longer found in data was deleted by the removal, so the
            // listener is asked to drop what is attached to it.
            if (findHeaderPosition(DayBackup.getHeaderId(dayBckThr)) < 0) {
                //header has been existing before and was deleted now
                deleteBackEvents.onRemoveHeaderListenerRequest(DayBackup.getHeaderId(dayBckThr));
            }
        }

        //delete from server
        NetWheel.getInstance(context)
                .sendToCallable("alarmsMassDeleteC", jsonFunc, 120)
                .addOnFailureListener(e -> Log2.rootTree.e(e, "Error deleting alarms: %s", e.getMessage()));

        //delete videos from GDrive
        long[] vTimeStamps = new long[10];
        int i;
        int j = 0;
        // Only video boxes are scanned, and only records stored on GDrive; each id is converted
        // through timeStampToDate. The buffer starts at 10 and doubles up to a cap of 700 (10, 20,
        // 40 … 640, 700). When 700 slots are filled, that batch is queued and the buffer is
        // refilled from slot 0.
        for (DayBackup backupDay : backupDays) {
            for (BoxBackup backupBox : DayBackup.getBoxes(backupDay)) {
                if (BoxBackup.getBoxType(backupBox) == BoxBackup.BoxType.IMAGES) continue;
                for (MediaRecord alarm : BoxBackup.getAlarms(backupBox)) {
                    if (alarm.isStoredGDrive()) {
                        i = j;
                        j++;
                        try {
                            vTimeStamps[i] = CameraUtils.timeStampToDate(alarm.getId()).getTime();
                            if (j >= vTimeStamps.length) {
                                if (vTimeStamps.length >= 700) {
                                    //stop here
                                    deleteVideosAtGDrive(vTimeStamps);
                                    j = 0;
                                } else {
                                    //enlarge array
                                    long[] enlarged = new long[Math.min(vTimeStamps.length * 2, 700)];
                                    System.arraycopy(vTimeStamps, 0, enlarged, 0, vTimeStamps.length);
                                    vTimeStamps = enlarged;
                                }
                            }
                        } catch (Exception e) {
                            Log2.rootTree.e(e, "Error starting delete videos from GDrive batch: %s", e.getMessage());
                        }
                    }
                }
            }
        }
        // Whatever remains after the last full batch is sent trimmed to its used length. For
        // example, 705 videos give one batch of 700 and one of 5.
        if (j > 0) {
            //trim array to the used length
            long[] cut = new long[j];
            System.arraycopy(vTimeStamps, 0, cut, 0, j);
            deleteVideosAtGDrive(cut);
        }
    }

    /**
     * Includes whole-day counts for marked collapsed headers and the bckMarked counts used for
     * collapsed days.
     */
    public int getRemovedCount() {
        return removedCount;
    }

    public int getRestoredMarkedCount() {
        return restoredMarkedCount;
    }

    /**
     * Removes every marked record in data and replaces the backup request in jsonFunc.
     */
    public void removeMarkedAlarms() throws SCException {
        removeAlarmsNormal();
    }

    /**
     * A non-negative index removes that one record from box; a negative index removes the whole
     * box.
     */
    public void removePreviewAlarms(AlertsGroup box, int indexToRemove) throws SCException {
        previewedBox = box;
        indexInBox = indexToRemove;
        if (indexToRemove >= 0) {
            removeAlarmsPreview();
        } else {
            removeAlarmsPreviewAll();
        }
    }

    /**
     * Replays each day snapshot in order. The header comes first, because the boxes' search
     * positions depend on it being in data. Each box is then matched by its old id, then by the
     * new id of a rebuilt timeline, and otherwise inserted as a new box at the decoded insertion
     * point.
     */
    public void restoreAlarms() {
        Log2.rootTree.d("Restoring alarms...");
        restoredMarkedCount = 0;
        if (backupDays == null) return;
        DayBackup backupDay;
        BoxBackup backupBox;
        for (int i = 0; i < backupDays.size(); i++) {
            backupDay = backupDays.get(i);
            int index = findHeaderPosition(DayBackup.getHeaderId(backupDay));
            if (index >= 0) {
                restoreDayToExisting(backupDay, index);
            } else {
                restoreDayToNew(backupDay, index);
            }

            for (int j = 0; j < DayBackup.getBoxes(backupDay).size(); j++) {
                backupBox = DayBackup.getBoxes(backupDay).get(j);
                int boxIndex = findBoxPosition(BoxBackup.getBoxId(backupBox));
                if (boxIndex >= 0) {
                    restoreBoxToExisting(backupBox, boxIndex);
                } else {
                    if (BoxBackup.getNewBoxId(backupBox) != null) {
                        //box may have been recreated under a new id
                        int newIndex = findBoxPosition(BoxBackup.getNewBoxId(backupBox));
                        if (newIndex >= 0) {
                            restoreBoxToExisting(backupBox, newIndex);
                        } else {
                            //just restore box to right position
                            restoreBoxToNew(backupBox, boxIndex);
                        }
                    } else {
                        //just restore box to right position
                        restoreBoxToNew(backupBox, boxIndex);
                    }
                }
            }
        }
        //clear backup
        backupDays = null;
    }

    /**
     * Replaces the listener that receives all later change notifications.
     */
    public void setEventsListener(BoxEventListener boxEventListener) {
        deleteBackEvents = boxEventListener;
    }

    //endregion

    //region types

    public static class BoxBackup {
        /**
         * Snapshot of one box taken before its records are removed, together with those records.
         * It is read only through the static accessors.
         */
        private final BoxType boxType;
        private final String boxId;
        /**
         * Position of alert in this box (see {@link AlertsGroup#alertPosition})
         */
        private final int alertPosition;
        /**
         * Position in timeline (see {@link AlarmTimeline#getTimelinePosition})
         */
        private final long timelinePosition;
        private final float minImageRatio;
        /**
         * Removed records in the order they left the box, which restoreBoxToExisting relies on
         * being ascending by id.
         */
        private final List<MediaRecord> alarms;
        /**
         * Mark count at snapshot time, applied when the box has to be recreated.
         */
        private final int markedCount;
        /**
         * Set only when a timeline is rebuilt under a new id; it stays null otherwise.
         */
        private String newBoxId;

        private BoxBackup(BoxType boxType, String boxId, int alertPosition, long timelinePosition, float minAspectRatio, int markedCount) {
            this.boxType = boxType;
            this.boxId = boxId;
            this.alertPosition = alertPosition;
            this.timelinePosition = timelinePosition;
            minImageRatio = minAspectRatio;
            alarms = new ArrayList<>();
            this.markedCount = markedCount;
            newBoxId = null;
        }

        public static List<MediaRecord> getAlarms(BoxBackup box) {
            return box.alarms;
        }

        public static int getAlertPosition(BoxBackup box) {
            return box.alertPosition;
        }

        public static String getBoxId(BoxBackup box) {
            return box.boxId;
        }

        public static BoxType getBoxType(BoxBackup box) {
            return box.boxType;
        }

        public static int getMarkedCount(BoxBackup box) {
            return box.markedCount;
        }

        public static float getMinImageRatio(BoxBackup box) {
            return box.minImageRatio;
        }

        public static String getNewBoxId(BoxBackup box) {
            return box.newBoxId;
        }

        public static long getTimelinePosition(BoxBackup box) {
            return box.timelinePosition;
        }

        public static void setBoxNewId(BoxBackup box, String newId) {
            box.setNewBoxId(newId);
        }

        private void setNewBoxId(String newId) {
            newBoxId = newId;
        }

        public enum BoxType {
            IMAGES, VIDEOS
        }
    }

    /**
     * Snapshot of a day header taken before its count changes, together with the box snapshots
     * made under it.
     */
    public static class DayBackup {
        private final String headerId;
        private final String lastTimeStamp;
        private final int count; ///< holds total day count
        private final List<BoxBackup> boxes;
        /**
         * The most recently added box, which setBackupAlarm writes into.
         */
        private BoxBackup currentBox;
        private final boolean expanded;
        private final boolean marked;
        private final HashMap<String, Integer> markedImages;
        private final AlarmMediaViewModel.AlarmQuerySource sourceImages;
        private final AlarmMediaViewModel.MediaDaySource sourceVideos;

        public DayBackup(DayHeader header) {
            headerId = header.getId();
            lastTimeStamp = header.getDayData().getLastTimeStamp();
            count = header.getDayData().getCount();
            boxes = new ArrayList<>();
            currentBox = null;
            expanded = header.isExpanded();
            marked = header.isMarked();
            // A copy is kept, so the header's resetBckMarked call after the snapshot does not
            // empty the backup's map.
            markedImages = new HashMap<>(header.getBckMarked());
            sourceImages = header.getDayData().getSourceImages();
            sourceVideos = header.getDayData().getSourceVideos();
        }

        public static List<BoxBackup> getBoxes(DayBackup day) {
            return day.boxes;
        }

        public static void addBoxToDay(DayBackup day, BoxBackup boxBackup) {
            day.addBox(boxBackup);
        }

        private void addBox(BoxBackup backupBox) {
            boxes.add(backupBox);
            currentBox = backupBox;
        }

        public static int getCount(DayBackup day) {
            return day.count;
        }

        public static BoxBackup getCurrentBox(DayBackup day) {
            return day.currentBox;
        }

        public static boolean isExpanded(DayBackup day) {
            return day.expanded;
        }

        public static String getHeaderId(DayBackup day) {
            return day.headerId;
        }

        public static String getLastTimeStamp(DayBackup day) {
            return day.lastTimeStamp;
        }

        public static boolean isMarked(DayBackup day) {
            return day.marked;
        }

        public static HashMap<String, Integer> getMarkedImages(DayBackup day) {
            return day.markedImages;
        }

        public static AlarmMediaViewModel.AlarmQuerySource getSourceImages(DayBackup day) {
            return day.sourceImages;
        }

        public static AlarmMediaViewModel.MediaDaySource getSourceVideos(DayBackup day) {
            return day.sourceVideos;
        }
    }

    //endregion

}
