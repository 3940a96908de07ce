/*
 * Collects one day's media records of a single kind, each paired with the change type it arrived
 * with. The kind fixed at construction decides which add overloads take effect. Image sources
 * become MotionSnapshot entries only in IMAGES lists, and string sources become VideoMedia entries
 * only in VIDEOS lists; a mismatch is logged and dropped. Iteration and size read the backing list
 * in insertion order.
 */
package cz.renrotix.securitycamera.monitor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.FirestoreAlarmImage;
import unnamed.Log2;
import unnamed.NamedValue;
import androidx.core.util.Pair;
import unnamed.RtdbAlarmImage;
import unnamed.StringHolder;

// media items of one day, each paired with its change type
public class DayMediaList implements Iterable<Pair<MediaRecord, AlarmMediaViewModel.ChangeType>> {
    public enum MediaKind {
        IMAGES, VIDEOS
    }

    private final String dayId;

    private final MediaKind media;

    /**
     * Keeps insertion order and does not filter out repeated fileIds.
     */
    private final List<Pair<MediaRecord, AlarmMediaViewModel.ChangeType>> alarmsMediaData;

    public DayMediaList(String dayId, MediaKind media) {
        this.dayId = dayId;
        this.media = media;
        this.alarmsMediaData = new ArrayList<>();
    }

    public void add(String fileId, NamedValue alarmValue, AlarmMediaViewModel.ChangeType changeType) {
        if (media == MediaKind.VIDEOS) {
            Log2.rootTree.e("Cannot add rtdb image 158 to live data of type VIDEOS");
            return;
        }
        alarmsMediaData.add(new Pair<>(new MotionSnapshot(fileId, alarmValue), changeType));
    }

    /**
     * This is the only overload that builds a VideoMedia, so it is the only one a VIDEOS list
     * accepts. The VideoMedia constructor parses the string at once and throws on a malformed
     * value.
     */
    public void add(String fileId, StringHolder alarmValue, AlarmMediaViewModel.ChangeType changeType) {
        if (media == MediaKind.IMAGES) {
            Log2.rootTree.e("Cannot add rtdb video to live data of type IMAGES");
            return;
        }
        alarmsMediaData.add(new Pair<>(new VideoMedia(fileId, alarmValue), changeType));
    }

    public void add(String fileId, FirestoreAlarmImage firestoreImage, AlarmMediaViewModel.ChangeType changeType) {
        if (media == MediaKind.VIDEOS) {
            Log2.rootTree.e("Cannot add firestore image to live data of type VIDEOS");
            return;
        }

        alarmsMediaData.add(new Pair<>(new MotionSnapshot(fileId, firestoreImage), changeType));
    }

    public void add(String fileId, RtdbAlarmImage rtdbImage, AlarmMediaViewModel.ChangeType changeType) {
        if (media == MediaKind.VIDEOS) {
            Log2.rootTree.e("Cannot add rtdb image to live data of type VIDEOS");
            return;
        }
        alarmsMediaData.add(new Pair<>(new MotionSnapshot(fileId, rtdbImage), changeType));
    }

    public String getDayId() {
        return dayId;
    }

    public MediaKind getMedia() {
        return media;
    }

    @Override
    public Iterator<Pair<MediaRecord, AlarmMediaViewModel.ChangeType>> iterator() {
        // Returns the backing list's own iterator, so removing through it changes this list.
        return alarmsMediaData.iterator();
    }

    public int size() {
        return alarmsMediaData.size();
    }
}
