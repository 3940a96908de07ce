// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (firebase-config is not served here).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (firebase-config is not
 * served): in-app defaults, plus the values a test or the launcher publishes as the "server"
 * template; fetchAndActivate makes the published values active.
 */
public class FirebaseRemoteConfig {
    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_DEFAULT = 1;
    public static final int VALUE_SOURCE_REMOTE = 2;
    public static final String DEFAULT_VALUE_FOR_STRING = "";
    public static final long DEFAULT_VALUE_FOR_LONG = 0L;
    public static final double DEFAULT_VALUE_FOR_DOUBLE = 0.0;
    public static final boolean DEFAULT_VALUE_FOR_BOOLEAN = false;

    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE = Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseRemoteConfig instance;
    private static final Map<String, String> published = new HashMap<>();

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /**
     * The app argument is ignored, so every app shares one instance; the real method returns a
     * separate instance for each FirebaseApp.
     */
    public static FirebaseRemoteConfig getInstance(com.google.firebase.FirebaseApp app) { return getInstance(); }

    /** Stand-in only: forgets defaults, published and active values. */
    public static synchronized void resetStandIn() {
        published.clear();
        instance = null;
    }

    /** Stand-in only: the server template that the next fetch returns. */
    public static synchronized void publishStandIn(Map<String, ?> values) {
        published.clear();
        for (Map.Entry<String, ?> e : values.entrySet()) published.put(e.getKey(), String.valueOf(e.getValue()));
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaultsMap) {
        defaults.clear();
        for (Map.Entry<String, Object> e : defaultsMap.entrySet())
            defaults.put(e.getKey(), e.getValue() instanceof byte[] ? new String((byte[]) e.getValue(), StandardCharsets.UTF_8) : String.valueOf(e.getValue()));
        return Tasks.forResult(null);
    }

    /** Reads the defaults xml (entries of key/value) from the app's resources. */
    public synchronized Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, Object> map = new HashMap<>();
        try {
            android.content.res.XmlResourceParser p = com.google.firebase.FirebaseApp.getInstance().getApplicationContext().getResources().getXml(resourceId);
            String tag = null, key = null, value = null;
            for (int ev = p.getEventType(); ev != org.xmlpull.v1.XmlPullParser.END_DOCUMENT; ev = p.next()) {
                if (ev == org.xmlpull.v1.XmlPullParser.START_TAG) tag = p.getName();
                else if (ev == org.xmlpull.v1.XmlPullParser.TEXT) {
                    if ("key".equals(tag)) key = p.getText();
                    else if ("value".equals(tag)) value = p.getText();
                } else if (ev == org.xmlpull.v1.XmlPullParser.END_TAG) {
                    if ("entry".equals(p.getName()) && key != null) {
                        map.put(key, value == null ? "" : value);
                        key = value = null;
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        return setDefaultsAsync(map);
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    public Task<Void> ensureInitialized() { return Tasks.forResult(null); }

    /**
     * Copies the published values on every call. Neither the stored settings nor an interval
     * passed to fetch(long) is consulted, whereas the real fetch keeps serving its cached result
     * until the minimum fetch interval has passed.
     */
    public synchronized Task<Void> fetch() {
        synchronized (FirebaseRemoteConfig.class) {
            fetched = new HashMap<>(published);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> fetch(long minimumFetchIntervalInSeconds) { return fetch(); }

    public synchronized Task<Boolean> activate() {
        if (fetched == null || fetched.equals(active)) return Tasks.forResult(false);
        active.clear();
        active.putAll(fetched);
        return Tasks.forResult(true);
    }

    public Task<Boolean> fetchAndActivate() {
        fetch();
        return activate();
    }

    private synchronized String raw(String key) {
        if (active.containsKey(key)) return active.get(key);
        return defaults.get(key);
    }

    private synchronized int source(String key) {
        return active.containsKey(key) ? VALUE_SOURCE_REMOTE : defaults.containsKey(key) ? VALUE_SOURCE_DEFAULT : VALUE_SOURCE_STATIC;
    }

    public String getString(String key) {
        String v = raw(key);
        return v == null ? DEFAULT_VALUE_FOR_STRING : v;
    }

    /**
     * An active value that fails to parse gives 0 here without looking at the defaults. The real
     * getter tries the active value, then the default, and only then returns 0; the same holds for
     * getDouble and getBoolean.
     */
    public long getLong(String key) {
        String v = raw(key);
        try {
            return v == null ? DEFAULT_VALUE_FOR_LONG : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_VALUE_FOR_LONG;
        }
    }

    public double getDouble(String key) {
        String v = raw(key);
        try {
            return v == null ? DEFAULT_VALUE_FOR_DOUBLE : Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_VALUE_FOR_DOUBLE;
        }
    }

    public boolean getBoolean(String key) {
        String v = raw(key);
        if (v == null) return DEFAULT_VALUE_FOR_BOOLEAN;
        if (TRUE.matcher(v).matches()) return true;
        return false;
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        final String v = raw(key);
        final int src = source(key);
        return new FirebaseRemoteConfigValue() {
            // Reads the key again when called and gives 0 for a value that is not a number. The
            // real value converts the string it was made with and throws IllegalArgumentException
            // when it cannot, as asBoolean does below.
            public long asLong() { return getLong(key); }
            public double asDouble() { return getDouble(key); }
            public String asString() { return v == null ? DEFAULT_VALUE_FOR_STRING : v; }
            public byte[] asByteArray() { return asString().getBytes(StandardCharsets.UTF_8); }
            public boolean asBoolean() {
                if (v == null) return false;
                if (TRUE.matcher(v).matches()) return true;
                if (FALSE.matcher(v).matches()) return false;
                throw new IllegalArgumentException("[Value: " + v + "] cannot be converted to a boolean.");
            }
            public int getSource() { return src; }
        };
    }

    public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
        Map<String, FirebaseRemoteConfigValue> out = new HashMap<>();
        for (String k : defaults.keySet()) out.put(k, getValue(k));
        for (String k : active.keySet()) out.put(k, getValue(k));
        return out;
    }

    public synchronized Task<Void> reset() {
        defaults.clear();
        active.clear();
        fetched = null;
        return Tasks.forResult(null);
    }
}
