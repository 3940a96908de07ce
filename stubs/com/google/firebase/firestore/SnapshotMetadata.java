// Stand-in for com.google.firebase.firestore.SnapshotMetadata (firebase-firestore is not served here).
package com.google.firebase.firestore;

/** Stand-in for com.google.firebase.firestore.SnapshotMetadata: data always comes from the (in-process) server. */
public class SnapshotMetadata {
    private final boolean hasPendingWrites;
    private final boolean isFromCache;

    SnapshotMetadata(boolean hasPendingWrites, boolean isFromCache) {
        this.hasPendingWrites = hasPendingWrites;
        this.isFromCache = isFromCache;
    }

    public boolean hasPendingWrites() { return hasPendingWrites; }

    public boolean isFromCache() { return isFromCache; }

    @Override
    public boolean equals(Object o) {
        return o instanceof SnapshotMetadata && ((SnapshotMetadata) o).hasPendingWrites == hasPendingWrites
                && ((SnapshotMetadata) o).isFromCache == isFromCache;
    }

    @Override
    public int hashCode() { return (hasPendingWrites ? 1 : 0) + (isFromCache ? 2 : 0); }
}
