// Stand-in for com.google.firebase.storage.FirebaseStorage (firebase-storage is not served here).
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

/**
 * Stand-in for com.google.firebase.storage.FirebaseStorage (firebase-storage is not served): one
 * in-process bucket per run, shared by camera and monitor code.
 */
public class FirebaseStorage {
    private static FirebaseStorage instance;
    final String bucket = "stand-in.appspot.com";
    private long maxUploadRetry = 600000, maxDownloadRetry = 600000, maxOperationRetry = 120000;

    private FirebaseStorage() {}

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) instance = new FirebaseStorage();
        return instance;
    }

    /**
     * The URL and app arguments are ignored and the one shared instance is returned, where the
     * library keeps a separate instance for each app and bucket.
     */
    public static FirebaseStorage getInstance(String url) { return getInstance(); }

    public static FirebaseStorage getInstance(FirebaseApp app) { return getInstance(); }

    public static FirebaseStorage getInstance(FirebaseApp app, String url) { return getInstance(); }

    /** Stand-in only (tests and launcher): deletes every stored file. */
    public static void resetStandIn() { StorageStore.reset(); }

    /** Stand-in only: the bytes stored at a path, or null. */
    public static byte[] readStandIn(String path) {
        StorageStore.Blob b = StorageStore.get(StorageReference.normalize(path));
        return b == null ? null : b.bytes.clone();
    }

    public StorageReference getReference() { return new StorageReference(this, ""); }

    public StorageReference getReference(String location) { return new StorageReference(this, location); }

    public StorageReference getReferenceFromUrl(String fullUrl) {
        String p = fullUrl.replaceFirst("^gs://[^/]*", "");
        if (fullUrl.startsWith("http")) {
            int i = fullUrl.indexOf("/o/");
            p = i < 0 ? "" : android.net.Uri.decode(fullUrl.substring(i + 3).replaceFirst("\\?.*$", ""));
        }
        return new StorageReference(this, p);
    }

    public FirebaseApp getApp() { return FirebaseApp.getInstance(); }

    public long getMaxUploadRetryTimeMillis() { return maxUploadRetry; }

    public void setMaxUploadRetryTimeMillis(long v) { maxUploadRetry = v; }

    public long getMaxDownloadRetryTimeMillis() { return maxDownloadRetry; }

    public void setMaxDownloadRetryTimeMillis(long v) { maxDownloadRetry = v; }

    public long getMaxOperationRetryTimeMillis() { return maxOperationRetry; }

    public void setMaxOperationRetryTimeMillis(long v) { maxOperationRetry = v; }

    /**
     * Does nothing here, where the library sends later requests to the emulator at this host and
     * port.
     */
    public void useEmulator(String host, int port) { }
}
