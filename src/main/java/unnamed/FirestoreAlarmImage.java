/*
 * Holds one alarm image document for DocumentSnapshot.toObject, which needs the public no-argument
 * constructor and matches document fields to the getter and setter pairs by name.
 */
package unnamed;

/**
 * One alarm image document of the old Firestore layout (alarms/{user}/cameras/{camera}/images/{id}),
 * read with DocumentSnapshot.toObject(FirestoreAlarmImage.class).
 */
public class FirestoreAlarmImage {
    private int alarmValue;
    private boolean nv;
    /**
     * Block count, small image size and block values are kept as the strings read from the
     * document.
     */
    private String blockCount;
    private String smallImageSize;
    private String blockValues;

    public FirestoreAlarmImage() {}

    public int getAlarmValue() { return alarmValue; }
    public void setAlarmValue(int alarmValue) { this.alarmValue = alarmValue; }
    /**
     * Named getNv instead of isNv; either way the mapped property is "nv".
     */
    public boolean getNv() { return nv; }
    public void setNv(boolean nv) { this.nv = nv; }
    public String getBlockCount() { return blockCount; }
    public void setBlockCount(String blockCount) { this.blockCount = blockCount; }
    public String getSmallImageSize() { return smallImageSize; }
    public void setSmallImageSize(String smallImageSize) { this.smallImageSize = smallImageSize; }
    public String getBlockValues() { return blockValues; }
    public void setBlockValues(String blockValues) { this.blockValues = blockValues; }
}
