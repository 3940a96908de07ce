// Stand-in for com.google.firebase.firestore.FirebaseFirestoreSettings (firebase-firestore is not served here).
package com.google.firebase.firestore;

/** Stand-in for com.google.firebase.firestore.FirebaseFirestoreSettings (kept, not used: the store is in-process). */
public final class FirebaseFirestoreSettings {
    public static final long CACHE_SIZE_UNLIMITED = -1;
    private final boolean persistenceEnabled;
    private final long cacheSizeBytes;

    private FirebaseFirestoreSettings(Builder b) {
        persistenceEnabled = b.persistenceEnabled;
        cacheSizeBytes = b.cacheSizeBytes;
    }

    public boolean isPersistenceEnabled() { return persistenceEnabled; }

    public long getCacheSizeBytes() { return cacheSizeBytes; }

    public static final class Builder {
        private boolean persistenceEnabled = true;
        private long cacheSizeBytes = 100L * 1024 * 1024;

        public Builder() {}

        public Builder(FirebaseFirestoreSettings settings) {
            persistenceEnabled = settings.persistenceEnabled;
            cacheSizeBytes = settings.cacheSizeBytes;
        }

        public Builder setPersistenceEnabled(boolean value) { persistenceEnabled = value; return this; }

        /**
         * No minimum is checked here. The library rejects any size below 1 MiB other than
         * CACHE_SIZE_UNLIMITED.
         */
        public Builder setCacheSizeBytes(long value) { cacheSizeBytes = value; return this; }

        public FirebaseFirestoreSettings build() { return new FirebaseFirestoreSettings(this); }
    }
}
