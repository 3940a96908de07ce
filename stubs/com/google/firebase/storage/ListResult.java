// Stand-in for com.google.firebase.storage.ListResult (firebase-storage is not served here).
package com.google.firebase.storage;

import java.util.List;

/** Stand-in for com.google.firebase.storage.ListResult. */
public final class ListResult {
    private final List<StorageReference> prefixes;
    private final List<StorageReference> items;
    private final String pageToken;

    ListResult(List<StorageReference> prefixes, List<StorageReference> items, String pageToken) {
        this.prefixes = prefixes;
        this.items = items;
        this.pageToken = pageToken;
    }

    public List<StorageReference> getPrefixes() { return prefixes; }

    public List<StorageReference> getItems() { return items; }

    public String getPageToken() { return pageToken; }
}
