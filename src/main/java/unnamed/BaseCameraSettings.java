/*
 * Holds a camera's identity fields plus two loosely typed maps, settings and status, whose values
 * arrive as whatever type the store produced. The typed readers therefore accept a Number or its
 * text form and fall back to a default when a key is missing. Several settings pack positional
 * fields ("uni") or bit flags ("ga", "ip") into one text value, which is split or patched in
 * place, and setters write only to the local maps. Instances cross process boundaries as a
 * Parcelable with a custom map encoding that flags Timestamps. Maps are saved to app files by Java
 * serialization, with Timestamps swapped for Dates on write and restored on read.
 */
package unnamed;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.Pair;

import com.google.firebase.Timestamp;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One camera as the monitor sees it: the "cameras/{id}" document (owner, device, the camera's
 * settings map and its status map), read from Firestore or built by the demo camera. Settings and
 * status values are read by key with defaults; "uni" values are ";"-separated lists.
 */
public class BaseCameraSettings implements Parcelable {
    private String userId;
    private String fbToken;
    private String name;
    private String owner;
    private String model;
    private String manufacturer;
    private Timestamp created;
    /**
     * Never null: the field initializer, setSettings and the map constructor keep an empty map
     * when given null or a non-map value, and the parcel path always builds a new map, so readers
     * can call get without a null check.
     */
    private HashMap<String, Object> settings = new HashMap<>();
    private HashMap<String, Object> status = new HashMap<>();
    /**
     * Neither copied from the params map nor written to the parcel, so it is lost on both of those
     * paths.
     */
    private Object sharings;

    /** For Firestore's toObject: the fields are filled through the setters. */
    public BaseCameraSettings() {}

    /** From a map with the keys userId, fbToken, owner, model, manufacturer, cameraName, created, settings, status. */
    @SuppressWarnings("unchecked")
    public BaseCameraSettings(HashMap<String, Object> params) {
        userId = (String) params.get("userId");
        fbToken = (String) params.get("fbToken");
        owner = (String) params.get("owner");
        model = (String) params.get("model");
        manufacturer = (String) params.get("manufacturer");
        // cameraName takes priority over name whenever the key exists, even if its value is null.
        name = (String) (params.containsKey("cameraName") ? params.get("cameraName") : params.get("name"));
        // A value that is neither a Firebase Timestamp nor null throws ClassCastException here.
        created = (Timestamp) params.get("created");
        Object s = params.get("settings");
        // The nested maps are copied, so later changes to params do not reach this object; a value
        // that is not a map leaves the empty default.
        if (s instanceof Map) settings = new HashMap<>((Map<String, Object>) s);
        Object st = params.get("status");
        if (st instanceof Map) status = new HashMap<>((Map<String, Object>) st);
    }

    // ------------------------------------------------------------ document fields

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getFbToken() { return fbToken; }
    public void setFbToken(String fbToken) { this.fbToken = fbToken; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getOwner() { return owner; }
    public void setOwner(String owner) { this.owner = owner; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public String getManufacturer() { return manufacturer; }
    public void setManufacturer(String manufacturer) { this.manufacturer = manufacturer; }
    public Timestamp getCreated() { return created; }
    public void setCreated(Timestamp created) { this.created = created; }
    public Object getSharings() { return sharings; }
    public void setSharings(Object sharings) { this.sharings = sharings; }

    /**
     * Returns the live map, so writes through it change this object.
     */
    public HashMap<String, Object> getSettings() { return settings; }

    @SuppressWarnings("unchecked")
    public void setSettings(Map<String, Object> settings) {
        // Copies the input, so the uni and flag setters never change the caller's map.
        this.settings = settings == null ? new HashMap<>() : new HashMap<>(settings);
    }

    public HashMap<String, Object> getStatus() { return status; }

    public void setStatus(Map<String, Object> status) {
        this.status = status == null ? new HashMap<>() : new HashMap<>(status);
    }

    // ------------------------------------------------------------ typed access

    public boolean hasSettingsKey(String key) {
        return settings.containsKey(key);
    }

    public String getSettingsString(String key) {
        return getSettingsString(key, null);
    }

    public String getSettingsString(String key, String def) {
        Object v = settings.get(key);
        // Any non-null value is turned into text, so a stored number 5 reads as "5".
        return v == null ? def : v.toString();
    }

    public int getSettingsInt(String key, int def) {
        return toInt(settings.get(key), def);
    }

    public boolean getSettingsBoolean(String key) {
        Object v = settings.get(key);
        // Accepts a Boolean or its text form. parseBoolean ignores case and returns false for
        // anything other than "true", so "yes" or the number 1 read as false.
        return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString());
    }

    public String getStatusString(String key) {
        return getStatusString(key, null);
    }

    public String getStatusString(String key, String def) {
        Object v = status.get(key);
        return v == null ? def : v.toString();
    }

    public int getStatusInt(String key, int def) {
        return toInt(status.get(key), def);
    }

    public long getStatusLong(String key, long def) {
        Object v = status.get(key);
        // Numbers are truncated, so a double 3.9 gives 3. Text is parsed, and text that is not a
        // whole number falls back to def.
        if (v instanceof Number) return ((Number) v).longValue();
        if (v != null) {
            try {
                return Long.parseLong(v.toString());
            } catch (NumberFormatException ignored) {
            }
        }
        return def;
    }

    /** null when the status has no number under the key. */
    public Double getStatusDouble(String key) {
        Object v = status.get(key);
        // Unlike the int and long readers, this does not parse text, so "2.5" stored as a string
        // gives null.
        return v instanceof Number ? ((Number) v).doubleValue() : null;
    }

    private static int toInt(Object v, int def) {
        // intValue wraps a Long beyond int range: 3,000,000,000 becomes -1,294,967,296.
        if (v instanceof Number) return ((Number) v).intValue();
        if (v != null) {
            try {
                return Integer.parseInt(v.toString());
            } catch (NumberFormatException ignored) {
            }
        }
        return def;
    }

    private static Date toDate(Object v) {
        // Firestore timestamps and plain dates both yield a Date; any other type, such as a number
        // of milliseconds, gives null.
        if (v instanceof Timestamp) return ((Timestamp) v).toDate();
        if (v instanceof Date) return (Date) v;
        return null;
    }

    // ------------------------------------------------------------ "uni" lists

    private static String[] uniValues(String uni) {
        // The limit -1 keeps empty trailing fields, so "a;;" gives three entries and each field
        // keeps its position; null gives an empty array.
        return uni == null ? new String[0] : uni.split(";", -1);
    }

    public static int getUniValueAsInt(String[] values, int index, int def) {
        // An index past the end, or a value that is not a whole number (including an empty field),
        // gives def.
        if (values == null || index >= values.length) return def;
        try {
            return Integer.parseInt(values[index].trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public String getSettingsUniValue(int index) {
        String[] v = uniValues(getSettingsString("uni"));
        // An index past the end gives null, but an empty field gives "" and not null.
        return index < v.length ? v[index] : null;
    }

    /** null when the value is missing or no number. */
    public Integer getSettingsUniValueAsInt(int index) {
        // The value is trimmed before parsing, so " 5" gives 5, while an empty field ends in null
        // through the NumberFormatException.
        String v = getSettingsUniValue(index);
        if (v == null) return null;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void setSettingsUniValue(int index, String value) {
        String[] v = uniValues(getSettingsString("uni"));
        // Pads with empty fields up to the index so that earlier fields keep their positions: uni
        // "1;2" with index 4 becomes "1;2;;;value".
        if (v.length <= index) {
            String[] longer = new String[index + 1];
            for (int i = 0; i < longer.length; i++) longer[i] = i < v.length ? v[i] : "";
            v = longer;
        }
        v[index] = value;
        // Only the local settings map changes; nothing is sent anywhere from here.
        settings.put("uni", String.join(";", v));
    }

    public boolean getSettingsUniBooleanFeature(int index, byte feature, boolean def) {
        // CameraUtils reads and writes the feature bits on the text of the whole "uni" value; this
        // class checks neither the index nor the bit.
        return CameraUtils.isBooleanFeatureInString(getSettingsString("uni"), index, feature, def);
    }

    public void setSettingsUniBooleanFeature(int index, byte feature, boolean value) {
        settings.put("uni", CameraUtils.setBooleanFeatureInString(getSettingsString("uni"), index, feature, value));
    }

    /** Status "uni": block state; hardware error; missing permissions code; day limit reached; available app version. */
    public String[] getStatusUniValues() {
        return uniValues(getStatusString("uni"));
    }

    public String getStatusUniValue(int index) {
        String[] v = getStatusUniValues();
        return index < v.length ? v[index] : null;
    }

    // ------------------------------------------------------------ settings

    public int getCameraNo() { return getSettingsInt("cameraNo", 0); }
    public boolean isMotionTurnedOn() { return getSettingsBoolean("turnedOn"); }
    public boolean isSchedulerOn() { return getSettingsBoolean("schedulerOn"); }
    public boolean isHomeDetection() { return getSettingsBoolean("homeDetection"); }
    public boolean isOverHeatShow() { return getSettingsBoolean("overheatShow"); }
    /**
     * The battery temperature display shares the overheatShow flag with the overheat display.
     */
    public boolean isShowBattTemp() { return isOverHeatShow(); }
    public int getOverheatTemp() { return getSettingsInt("overheatTemp", -100); }
    public int getSiren() { return getSettingsInt("siren", 0); }
    public String getSirenCustomName() { return getSettingsString("sext"); }
    public String getAlarmStorageStr() { return getSettingsString("ishr", "L,,C"); }

    /** The sensitivity step of the camera's alarm threshold. */
    public int getMotionSensitivity() {
        // When alarmMaxBlockValue is missing, 1448 is converted instead.
        return CameraUtils.alarmValueToSensitivity(getSettingsInt("alarmMaxBlockValue", 1448));
    }

    public boolean isZoomSupported() {
        // Only the presence of the key counts, whatever its value.
        return hasSettingsKey("cameraZoomRatios");
    }

    /** Zoom to any point (zoomX/zoomY, in percent of the picture). */
    public boolean isFreeZoom() {
        return hasSettingsKey("zoomX") && hasSettingsKey("zoomY");
    }

    /** Zoom in percent (100 = no zoom). */
    public int getZoomValue() { return getSettingsInt("zoom", 100); }

    /** The small (preview) picture size as {width, height}. */
    public int[] getSmallImageSize() {
        // 480 by 270 is passed as the fallback size.
        android.graphics.Point p = CameraUtils.parseSizeStr(getSettingsString("smallImageSize"), 480, 270);
        return new int[]{p.x, p.y};
    }

    public float getZoomX() { return toFloat(settings.get("zoomX")); }
    public float getZoomY() { return toFloat(settings.get("zoomY")); }

    private static float toFloat(Object v) {
        // A missing or non-numeric coordinate reads as 50, the middle of the picture on the
        // percent scale.
        return v instanceof Number ? ((Number) v).floatValue() : 50f;
    }

    /** "ga": bit 1 enabled (on by default), bit 2 PIN required. */
    public boolean isSmarthomeEnabled() { return CameraUtils.isBooleanFeatureInString(getSettingsString("ga"), 0, (byte) 1, true); }
    /**
     * Writes start from "1" when ga is missing, so the other bit keeps the reader's default. For
     * example, setSmarthomePinRequired(true) on a camera without ga keeps smarthome enabled.
     */
    public void setSmarthomeEnabled(boolean v) { settings.put("ga", CameraUtils.setBooleanFeatureInString(getSettingsString("ga", "1"), 0, (byte) 1, v)); }
    public boolean isSmarthomePinRequired() { return CameraUtils.isBooleanFeatureInString(getSettingsString("ga"), 0, (byte) 2, false); }
    public void setSmarthomePinRequired(boolean v) { settings.put("ga", CameraUtils.setBooleanFeatureInString(getSettingsString("ga", "1"), 0, (byte) 2, v)); }

    /** "ip": bit 1 enabled, bit 2 password required, bit 4 external address. */
    public boolean isIpCamEnabled() { return CameraUtils.isBooleanFeatureInString(getSettingsString("ip"), 0, (byte) 1, false); }
    /**
     * Writes start from "0" when ip is missing, so untouched bits stay off, which matches the
     * readers' false defaults.
     */
    public void setIpCamEnabled(boolean v) { settings.put("ip", CameraUtils.setBooleanFeatureInString(getSettingsString("ip", "0"), 0, (byte) 1, v)); }
    public boolean isIpPwdRequired() { return CameraUtils.isBooleanFeatureInString(getSettingsString("ip"), 0, (byte) 2, false); }
    public void setIpPwdRequired(boolean v) { settings.put("ip", CameraUtils.setBooleanFeatureInString(getSettingsString("ip", "0"), 0, (byte) 2, v)); }
    public boolean isIpExternalEnabled() { return CameraUtils.isBooleanFeatureInString(getSettingsString("ip"), 0, (byte) 4, false); }
    public void setIpExternalEnabled(boolean v) { settings.put("ip", CameraUtils.setBooleanFeatureInString(getSettingsString("ip", "0"), 0, (byte) 4, v)); }

    // ------------------------------------------------------------ status

    public boolean isOn() { return Boolean.TRUE.equals(status.get("on")); }
    public boolean isOnline() { return Boolean.TRUE.equals(status.get("online")); }
    public boolean isOnAndOnline() { return isOn() && isOnline(); }
    public int getAppCodeVersion() { return getStatusInt("appCode", 0); }
    /**
     * Reads the same key as getAppCodeVersion, but as a long, so values beyond int range are kept.
     */
    public long getAppCodeVersionFull() { return getStatusLong("appCode", 0L); }
    public int getSdkVersion() { return getStatusInt("aSdk", 0); }
    public String getHealth() { return getStatusString("health"); }
    /**
     * A missing health counts as OK; any other text, including "OK" in upper case, does not.
     */
    public boolean isHealthOK() { String h = getHealth(); return h == null || "ok".equals(h); }
    public String getHotImage() { return getStatusString("hotImage"); }
    public String getIpv4() { return getStatusString("ip"); }
    public String getAtHomeDevices() { return getStatusString("atHome", ""); }

    /** The camera's offset from UTC in ms; Integer.MAX_VALUE when it did not send one. */
    public int getUtcOffset() { return getStatusInt("utcOffset", Integer.MAX_VALUE); }

    public DeviceInfo.BatteryState getBattScore() {
        String s = getStatusString("battScore");
        // A missing score gives UNKNOWN without calling DeviceInfo.
        return s == null ? DeviceInfo.BatteryState.UNKNOWN : DeviceInfo.getBattScore(s);
    }

    public long getHeartBeatMs() {
        Date d = toDate(status.get("heartBeat"));
        // Returns 0 when the heartbeat is missing or has an unreadable type.
        return d == null ? 0L : d.getTime();
    }

    /** Since when a monitor is changing the settings (epoch when nobody is). */
    public Date isSettingSince() {
        Date d = toDate(status.get("isSetting"));
        // Never null, so callers compare the date instead of checking for null.
        return d == null ? new Date(0) : d;
    }

    /** Until when motion detection is paused: seconds and nanoseconds of "mdp". */
    public Pair<Long, Integer> motionDetectionPausedUntil() {
        Object v = status.get("mdp");
        // A Timestamp keeps its nanoseconds. A plain Date is reduced to whole seconds with 0
        // nanoseconds, and a missing value gives (0, 0).
        if (v instanceof Timestamp) return new Pair<>(((Timestamp) v).getSeconds(), ((Timestamp) v).getNanoseconds());
        Date d = toDate(v);
        return new Pair<>(d == null ? 0L : d.getTime() / 1000, 0);
    }

    /** Block state 3: the camera app was terminated. */
    public boolean isAppTerminated() { return getUniValueAsInt(getStatusUniValues(), 0, 0) == 3; }

    /** The camera stopped detecting motion for today after too many alarms. */
    public boolean isMotionsDayLimitReached() { return getUniValueAsInt(getStatusUniValues(), 3, 0) == 1; }

    @SuppressWarnings("unchecked")
    private Map<String, Object> inRtc() {
        Object v = status.get("inRtc");
        // Only a nested map counts; any other value, even a non-null one, means no live view.
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    /** A live view is running on the camera. */
    public boolean isRtcBusy() { return inRtc() != null; }

    public String getRtcUserId() {
        Map<String, Object> m = inRtc();
        return m == null ? null : (String) m.get("userId");
    }

    // ------------------------------------------------------------ maps in files

    /** Reads a map stored by writeHashMapToFile; null when there is none or it cannot be read. */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> loadHashMapFromFile(Context context, String fileName) {
        // try-with-resources closes both streams even when reading fails.
        try (FileInputStream fis = context.openFileInput(fileName); ObjectInputStream in = new ObjectInputStream(fis)) {
            HashMap<String, Object> map = (HashMap<String, Object>) in.readObject();
            for (Map.Entry<String, Object> e : map.entrySet()) {
                // Dates are turned back into Timestamps, undoing writeHashMapToFile, so readers
                // see the same types as from Firestore. Only top-level values are converted.
                // setValue on an entry during iteration is allowed, unlike put.
                if (e.getValue() instanceof Date) e.setValue(new Timestamp((Date) e.getValue()));
            }
            return map;
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }

    /** Stores a map in the app's files (time stamps as dates). */
    public static void writeHashMapToFile(Context context, String fileName, HashMap<String, Object> map) {
        // Works on a copy so that the caller's map keeps its Timestamps; only top-level values are
        // swapped for Dates.
        HashMap<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = e.getValue();
            copy.put(e.getKey(), v instanceof Timestamp ? ((Timestamp) v).toDate() : v);
        }
        // MODE_PRIVATE replaces any earlier file of the same name. A value that is not
        // Serializable makes writeObject throw NotSerializableException, an IOException, which is
        // only logged here.
        try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE); ObjectOutputStream out = new ObjectOutputStream(fos)) {
            out.writeObject(copy);
        } catch (IOException e) {
            Log2.rootTree.e(e, "Cannot write %s", fileName);
        }
    }

    // ------------------------------------------------------------ Parcelable

    @SuppressWarnings("unchecked")
    protected BaseCameraSettings(Parcel in) {
        // Reads must follow the exact order of writeToParcel: six strings, the created time, then
        // settings and status.
        userId = in.readString();
        fbToken = in.readString();
        name = in.readString();
        owner = in.readString();
        model = in.readString();
        manufacturer = in.readString();
        long createdMs = in.readLong();
        // Long.MIN_VALUE is the marker writeToParcel uses for a null created time. Parts of
        // created finer than a millisecond are lost in the millisecond round trip.
        created = createdMs == Long.MIN_VALUE ? null : new Timestamp(new Date(createdMs));
        settings = readMap(in);
        status = readMap(in);
    }

    private static HashMap<String, Object> readMap(Parcel in) {
        HashMap<String, Object> map = new HashMap<>();
        // The entry count written first by writeMap tells how many key, kind and value triples
        // follow.
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            String key = in.readString();
            // Kind 1 marks epoch milliseconds that must become a Timestamp again; kind 0 is the
            // value as written.
            int kind = in.readInt();
            // The class loader lets readValue rebuild nested parcelable or serializable values of
            // app classes.
            Object v = in.readValue(BaseCameraSettings.class.getClassLoader());
            map.put(key, kind == 1 ? new Timestamp(new Date((Long) v)) : v);
        }
        return map;
    }

    private static void writeMap(Parcel dest, HashMap<String, Object> map) {
        dest.writeInt(map.size());
        for (Map.Entry<String, Object> e : map.entrySet()) {
            dest.writeString(e.getKey());
            Object v = e.getValue();
            // Timestamps are flattened to milliseconds so that writeValue gets a plain Long; only
            // top-level values are checked.
            if (v instanceof Timestamp) {
                dest.writeInt(1);
                dest.writeValue(((Timestamp) v).toDate().getTime());
            } else {
                dest.writeInt(0);
                dest.writeValue(v);
            }
        }
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(fbToken);
        dest.writeString(name);
        dest.writeString(owner);
        dest.writeString(model);
        dest.writeString(manufacturer);
        // Writes Long.MIN_VALUE in place of a null created time, the marker the parcel constructor
        // checks for.
        dest.writeLong(created == null ? Long.MIN_VALUE : created.toDate().getTime());
        // Settings are written before status, the order the parcel constructor reads them in.
        writeMap(dest, settings);
        writeMap(dest, status);
    }

    /**
     * No file descriptors are written, so the content flags are 0.
     */
    @Override public int describeContents() {
        return 0;
    }

    /**
     * Parcelable unmarshalling looks up this static CREATOR field to rebuild instances through the
     * parcel constructor.
     */
    public static final Parcelable.Creator<BaseCameraSettings> CREATOR = new Parcelable.Creator<BaseCameraSettings>() {
        @Override public BaseCameraSettings createFromParcel(Parcel in) {
            return new BaseCameraSettings(in);
        }

        @Override public BaseCameraSettings[] newArray(int size) {
            return new BaseCameraSettings[size];
        }
    };
}
