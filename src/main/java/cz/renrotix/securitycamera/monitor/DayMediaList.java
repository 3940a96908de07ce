package cz.renrotix.securitycamera.monitor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.FirestoreAlarmImage;
import unnamed.Log2;
import unnamed.NamedValue;
import unnamed.Pair2;
import unnamed.RtdbAlarmImage;
import unnamed.StringHolder;

// media items of one day, each paired with its change type
public class DayMediaList implements Iterable<Pair2> {
    public enum MediaKind {
        IMAGES, VIDEOS
    }

    private final String dayId;

    private final MediaKind media;

    private final List<Pair2> alarmsMediaData;

    public DayMediaList(String dayId, MediaKind media) {
        this.dayId = dayId;
        this.media = media;
        this.alarmsMediaData = new ArrayList<>();
    }

    /**
     * Rejected for video lists, where the entry would be of the wrong media type.
     */
    public void add(String fileId, NamedValue alarmValue, AlarmMediaViewModel.ChangeType changeType) {
        if (media == MediaKind.VIDEOS) {
            String messageError = "Cannot add rtdb image 158 to live data of type VIDEOS";
            Object[] objectArray = {};
            Log2.logger.e(messageError, objectArray);
            return;
        }
        alarmsMediaData.add(new Pair2(new MotionSnapshot(fileId, alarmValue), changeType));
    }

    /**
     * Only video lists accept this value type; it builds a VideoMedia, which throws on a malformed
     * string.
     */
    public void add(String fileId, StringHolder alarmValue, AlarmMediaViewModel.ChangeType changeType) {
        if (media == MediaKind.IMAGES) {
            String messageError = "Cannot add rtdb video to live data of type IMAGES";
            Object[] objectArray = {};
            Log2.logger.e(messageError, objectArray);
            return;
        }
        alarmsMediaData.add(new Pair2(new VideoMedia(fileId, alarmValue), changeType));
    }

    public void add(String fileId, FirestoreAlarmImage firestoreImage, AlarmMediaViewModel.ChangeType changeType) {
        if (media == MediaKind.VIDEOS) {
            String messageError = "Cannot add firestore image to live data of type VIDEOS";
            Object[] objectArray = {};
            Log2.logger.e(messageError, objectArray);
            return;
        }

        alarmsMediaData.add(new Pair2(new MotionSnapshot(fileId, firestoreImage), changeType));
    }

    public void add(String fileId, RtdbAlarmImage rtdbImage, AlarmMediaViewModel.ChangeType changeType) {
        if (media == MediaKind.VIDEOS) {
            String messageError = "Cannot add rtdb image to live data of type VIDEOS";
            Object[] objectArray = {};
            Log2.logger.e(messageError, objectArray);
            return;
        }
        alarmsMediaData.add(new Pair2(new MotionSnapshot(fileId, rtdbImage), changeType));
    }

    public String getDayId() {
        return dayId;
    }

    public MediaKind getMedia() {
        return media;
    }

    @Override
    public Iterator<Pair2> iterator() {
        return alarmsMediaData.iterator();
    }

    public int size() {
        return alarmsMediaData.size();
    }
}
