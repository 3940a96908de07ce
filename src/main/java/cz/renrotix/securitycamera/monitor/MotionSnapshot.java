/*
 * Motion alarm record: small image size, a grid of block counts, per-block alarm values and a peak
 * alarm value. It can be built from a semicolon-packed string, a realtime-database record, a
 * Firestore record or a Parcel. Only the string form sets the storage flags; the two record forms
 * set encrypted and marked to false and leave the storage flags at their defaults. writeToParcel
 * and the Parcel constructor must keep the same field order.
 */
package cz.renrotix.securitycamera.monitor;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import unnamed.AlarmDataCodec;
import unnamed.CameraUtils;
import unnamed.FirestoreAlarmImage;
import unnamed.Log2;
import unnamed.NamedValue;
import unnamed.RtdbAlarmImage;

public class MotionSnapshot extends MediaRecord implements Parcelable {

    private final int smallImageSizeX;
    private final int smallImageSizeY;
    private final int blockCountX;
    private final int blockCountY;
    private final int alarmValue;
    private final int[] blocksData;
    private boolean nightVision;

    public MotionSnapshot(String id, NamedValue doc) {
        super(id);
        // Expects at least three parts: size, flag characters and block data; fewer parts throw
        // ArrayIndexOutOfBoundsException. A size part of "160x120" gives 160 and 120.
        String[] parsed = doc.getName().split(";");
        String[] smallSizes = parsed[0].split("x");
        smallImageSizeX = Integer.parseInt(smallSizes[0]);
        smallImageSizeY = Integer.parseInt(smallSizes[1]);

        // Characters 0 and 1 count as true for anything other than '0'; the flag part needs at
        // least two characters.
        encrypted = parsed[1].charAt(0) != '0';
        nightVision = parsed[1].charAt(1) != '0';
        // The helper is asked about the character at position 2 with masks 1, 2 and 4, one mask
        // per storage flag.
        storedGDrive = CameraUtils.isBooleanFeatureInString(parsed[1],2, (byte)1, false);
        storedLocally = CameraUtils.isBooleanFeatureInString(parsed[1],2, (byte)2, false);
        notStoredFbStorage = CameraUtils.isBooleanFeatureInString(parsed[1],2, (byte)4, false);

        AlarmDataCodec.ImageBlockData blocks = AlarmDataCodec.parseImageBlocksValuesRtdb158Str(parsed[2]);

        // When the block parser returns null, the snapshot falls back to a 1x1 grid with alarm
        // value 1 and a single zero block, so the block array is never null.
        blockCountX = blocks != null ? blocks.blockCountX : 1;
        blockCountY = blocks != null ? blocks.blockCountY : 1;
        alarmValue = blocks != null ? blocks.maxAlarmValue : 1;
        blocksData = blocks != null ? blocks.blockValues : new int[1];
    }

    public MotionSnapshot(String id, RtdbAlarmImage data){
        super(id);
        alarmValue = AlarmDataCodec.alarmRtdbToValue(data.getAv());
        nightVision = data.getNv();

        // Block count is "XxY"; "8x6" gives 8 columns and 6 rows. A missing "x" throws.
        String [] sizes = data.getBc().split("x");
        blockCountX = Integer.parseInt(sizes[0]);
        blockCountY = Integer.parseInt(sizes[1]);

        String [] smallSizes = data.getSi().split("x");
        smallImageSizeX = Integer.parseInt(smallSizes[0]);
        smallImageSizeY = Integer.parseInt(smallSizes[1]);

        // The storage flags stay false here, so isStoredFb reports true for this source.
        blocksData = AlarmDataCodec.alarmRtdbToValueData(data.getBv());

        encrypted = false;
        marked = false;
    }

    public MotionSnapshot(String id, FirestoreAlarmImage data){
        super(id);
        alarmValue = data.getAlarmValue();
        nightVision = data.getNv();

        String [] sizes = data.getBlockCount().split("x");
        blockCountX = Integer.parseInt(sizes[0]);
        blockCountY = Integer.parseInt(sizes[1]);

        String [] smallSizes = data.getSmallImageSize().split("x");
        smallImageSizeX = Integer.parseInt(smallSizes[0]);
        smallImageSizeY = Integer.parseInt(smallSizes[1]);

        // convert stored block values to data array
        int [] valueData;
        try {
            // Any exception while converting is caught below, so a bad block value string still
            // yields a snapshot.
            valueData = AlarmDataCodec.alarmValueFirestoreToData(data.getBlockValues());
        } catch(Exception e) {
            // fall back to full values for all blocks
            valueData = new int[blockCountX*blockCountY];
            // The grid counts are parsed above, so the fallback matches them: an 8x6 grid gets 48
            // entries, each 0xffff.
            Arrays.fill(valueData, 0xffff);
            Log2.rootTree.e(e, "Error converting block values");
        }

        blocksData = valueData;

        encrypted = false;
        marked = false;
    }

    public MotionSnapshot(Parcel p){
        super(p.readString());
        smallImageSizeX = p.readInt();
        smallImageSizeY = p.readInt();
        blockCountX = p.readInt();
        blockCountY = p.readInt();
        alarmValue = p.readInt();
        // Reads the length-prefixed array written by writeIntArray; the fields below must follow
        // in the order writeToParcel uses.
        blocksData = p.createIntArray();
        // nightVision and the storage flags follow the encrypted and marked flags.
        encrypted = p.readInt() == 1;
        marked = p.readInt() == 1;
        nightVision = p.readInt() == 1;
        storedGDrive = p.readInt() == 1;
        storedLocally = p.readInt() == 1;
        notStoredFbStorage = p.readInt() == 1;
    }

    public int getAlarmValue() {
        return alarmValue;
    }

    public int getBlockCountX() {
        return blockCountX;
    }

    public int getBlockCountY() {
        return blockCountY;
    }

    public int[] getBlocksData() {
        return blocksData;
    }

    public int getSmallImageSizeX() {
        return smallImageSizeX;
    }

    public int getSmallImageSizeY() {
        return smallImageSizeY;
    }

    public boolean isNightVision() {
        return nightVision;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must mirror the Parcel constructor; a new field has to be added at the same
        // position in both.
        dest.writeString(id);
        dest.writeInt(smallImageSizeX);
        dest.writeInt(smallImageSizeY);
        dest.writeInt(blockCountX);
        dest.writeInt(blockCountY);
        dest.writeInt(alarmValue);
        dest.writeIntArray(blocksData);
        // Booleans travel as ints, and the reader treats only 1 as true.
        dest.writeInt(encrypted ? 1 : 0);
        dest.writeInt(marked ? 1 : 0);
        dest.writeInt(nightVision ? 1 : 0);
        dest.writeInt(storedGDrive ? 1 : 0);
        dest.writeInt(storedLocally ? 1 : 0);
        dest.writeInt(notStoredFbStorage ? 1 : 0);
    }

    /**
     * Android uses this creator to rebuild snapshots, and arrays of them, from a Parcel.
     */
    public static final Creator<MotionSnapshot> CREATOR = new Creator<MotionSnapshot>() {
        @Override
        public MotionSnapshot createFromParcel(Parcel in) {
            return new MotionSnapshot(in);
        }

        @Override
        public MotionSnapshot[] newArray(int size) {
            return new MotionSnapshot[size];
        }
    };
}
