/*
 * Describes one recorded alarm video, built either from the semicolon-separated string stored with
 * the alarm or from a Parcel. The string constructor parses resolution, duration, a millisecond
 * time offset, a flags field and optional per-block motion values. The Parcel constructor reads
 * the same fields back in the order writeToParcel writes them. Both constructors shift the date
 * from getDate by the time offset, and only the offset itself goes into the parcel.
 */
package cz.renrotix.securitycamera.monitor;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import unnamed.AlarmDataCodec;
import unnamed.CameraUtils;
import unnamed.StringHolder;

@SuppressWarnings("WeakerAccess")
public class VideoMedia extends MediaRecord implements Parcelable {
    /**
     * Required by Parcelable; it rebuilds instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<VideoMedia> CREATOR =
            new Parcelable.Creator<VideoMedia>() {
                public VideoMedia createFromParcel(Parcel in) {
                    return new VideoMedia(in);
                }

                public VideoMedia[] newArray(int size) {
                    return new VideoMedia[size];
                }
            };

    private final float duration;
    @SuppressWarnings("FieldCanBeLocal")
    private final int resolutionX, resolutionY;
    /**
     * Null when the source string has no fifth field; the parcel encodes that case as a count of
     * -1.
     */
    private final List<AlarmDataCodec.VideoBlockData> blockValuesList;
    private final int timeDiffMs;

    public VideoMedia(String videoId, StringHolder alarmValue) {
        super(videoId);

        // parse other info that is stored in RTDB string value
        String[] splitValues = alarmValue.getValue().split(";");
        String[] resolution = splitValues[0].split("x");
        resolutionX = Integer.parseInt(resolution[0]);
        resolutionY = Integer.parseInt(resolution[1]);
        duration = Float.parseFloat(splitValues[1]);
        timeDiffMs = Integer.parseInt( splitValues[2]);
        getDate().setTime(getDate().getTime() + timeDiffMs);
        encrypted = splitValues[3].charAt(0) != '0';
        // The three storage flags come from the same fourth field, read by
        // isBooleanFeatureInString with masks 1, 2 and 4.
        storedGDrive = CameraUtils.isBooleanFeatureInString(splitValues[3], 1, (byte)1, false);
        storedLocally = CameraUtils.isBooleanFeatureInString(splitValues[3], 1, (byte)2, false);
        notStoredFbStorage = CameraUtils.isBooleanFeatureInString(splitValues[3], 1, (byte)4, false);
        blockValuesList = (splitValues.length >= 5) ? AlarmDataCodec.parseVideoBlocksValuesRtdbStr(splitValues[4]) : null;
        // Videos built from a string always start unmarked; only the parcel carries a marked
        // state.
        marked = false;
    }

    /**
     * Must read fields in the order writeToParcel writes them.
     */
    public VideoMedia(Parcel in) {
        super(in.readString());
        resolutionX = in.readInt();
        resolutionY = in.readInt();
        duration = in.readFloat();
        timeDiffMs = in.readInt();
        // The parcel holds only timeDiffMs, so the shift applied by the string constructor is
        // repeated here.
        getDate().setTime(getDate().getTime() + timeDiffMs);
        encrypted = (in.readInt() == 1);
        marked = (in.readInt() == 1);
        storedGDrive = (in.readInt() == 1);
        storedLocally = (in.readInt() == 1);
        notStoredFbStorage = (in.readInt() == 1);
        // Block entries are preceded by their count in the parcel; -1 means there is no list.
        int blockCount = in.readInt();
        if (blockCount >= 0) {
            blockValuesList = new ArrayList<>();
            for (int i = 0; i < blockCount; i++) {
                long timeDiff = in.readLong();
                long timeSt = in.readLong();
                int maxVal = in.readInt();
                int blx = in.readInt();
                int bly = in.readInt();
                // readIntArray needs an array of exactly the written length, so each written
                // entry's values must hold blx times bly elements.
                int[] values = new int[blx * bly];
                in.readIntArray(values);
                blockValuesList.add(new AlarmDataCodec.VideoBlockData(new Point(blx, bly), maxVal, timeDiff, timeSt, values));
            }
        } else {
            blockValuesList = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public List<AlarmDataCodec.VideoBlockData> getBlockValuesList() {
        return blockValuesList;
    }

    public float getDuration() {
        return duration;
    }

    public int getResolutionX() {
        return resolutionX;
    }

    public int getResolutionY() {
        return resolutionY;
    }

    public int getTimeDiffMs() {
        return timeDiffMs;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(resolutionX);
        dest.writeInt(resolutionY);
        dest.writeFloat(duration);
        dest.writeInt(timeDiffMs);
        dest.writeInt(encrypted ? 1 : 0);
        dest.writeInt(marked ? 1 : 0);
        dest.writeInt(storedGDrive ? 1 : 0);
        dest.writeInt(storedLocally ? 1 : 0);
        dest.writeInt(notStoredFbStorage ? 1 : 0);
        // A null list is written as -1 with no entries and an empty list as 0, so the reader can
        // tell them apart.
        dest.writeInt(blockValuesList != null ? blockValuesList.size() : -1);
        if (blockValuesList != null) {
            for (AlarmDataCodec.VideoBlockData bvd : blockValuesList) {
                dest.writeLong(bvd.timeDiff);
                dest.writeLong(bvd.timeStampMs);
                dest.writeInt(bvd.maxAlarmValue);
                dest.writeInt(bvd.blockCount.x);
                dest.writeInt(bvd.blockCount.y);
                dest.writeIntArray(bvd.blockValues);
            }
        }
    }
}
