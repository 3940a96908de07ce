// Stand-in for com.google.firebase.database.FirebaseDatabase (firebase-database is not served here).
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for com.google.firebase.database.FirebaseDatabase (firebase-database is not served):
 * one in-process tree per run shared by all instances and references.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    final String url;
    final Map<Object, DatabaseStore.Registration> listeners = new HashMap<>();

    private FirebaseDatabase(String url) { this.url = url; }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase("https://stand-in-default-rtdb.firebaseio.com");
        return instance;
    }

    /**
     * The url is ignored here, as are the app arguments of the next two overloads, so every call
     * returns the one shared instance; the real library keeps a separate instance per app and
     * database URL.
     */
    public static FirebaseDatabase getInstance(String url) { return getInstance(); }

    public static FirebaseDatabase getInstance(FirebaseApp app) { return getInstance(); }

    public static FirebaseDatabase getInstance(FirebaseApp app, String url) { return getInstance(); }

    /** Stand-in only (tests and launcher): empties the tree and drops all listeners. */
    public static synchronized void resetStandIn() {
        DatabaseStore.reset();
        if (instance != null) instance.listeners.clear();
    }

    public DatabaseReference getReference() { return new DatabaseReference(this, new ArrayList<>()); }

    public DatabaseReference getReference(String path) { return getReference().child(path); }

    public DatabaseReference getReferenceFromUrl(String url) {
        String p = url.startsWith(this.url) ? url.substring(this.url.length()) : url.replaceFirst("^https?://[^/]*", "");
        return getReference(p);
    }

    public void setPersistenceEnabled(boolean isEnabled) { }

    public void setPersistenceCacheSizeBytes(long cacheSizeInBytes) { }

    public void goOnline() { }

    public void goOffline() { }

    public void purgeOutstandingWrites() { }

    public void useEmulator(String host, int port) { }
}
