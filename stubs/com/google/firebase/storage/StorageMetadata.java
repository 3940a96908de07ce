// Stand-in for com.google.firebase.storage.StorageMetadata (firebase-storage is not served here).
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Stand-in for com.google.firebase.storage.StorageMetadata. */
public class StorageMetadata {
    String path;
    String bucket;
    String contentType;
    String cacheControl, contentDisposition, contentEncoding, contentLanguage;
    long size;
    long created, updated;
    long generation;
    String md5Hash;
    Map<String, String> custom = new HashMap<>();
    StorageReference reference;

    public StorageMetadata() {}

    StorageMetadata copy() {
        StorageMetadata m = new StorageMetadata();
        m.path = path; m.bucket = bucket; m.contentType = contentType; m.cacheControl = cacheControl;
        m.contentDisposition = contentDisposition; m.contentEncoding = contentEncoding; m.contentLanguage = contentLanguage;
        m.size = size; m.created = created; m.updated = updated; m.generation = generation; m.md5Hash = md5Hash;
        m.custom = new HashMap<>(custom); m.reference = reference;
        return m;
    }

    public String getContentType() { return contentType; }

    public String getCustomMetadata(String key) { return custom.get(key); }

    public Set<String> getCustomMetadataKeys() { return custom.keySet(); }

    public String getPath() { return path; }

    public String getName() { return path == null ? null : path.substring(path.lastIndexOf('/') + 1); }

    public String getBucket() { return bucket; }

    public String getGeneration() { return String.valueOf(generation); }

    /**
     * Gives the same value as getGeneration, where the library reports the metageneration, which
     * advances on metadata updates while the content stays the same.
     */
    public String getMetadataGeneration() { return String.valueOf(generation); }

    public long getCreationTimeMillis() { return created; }

    public long getUpdatedTimeMillis() { return updated; }

    public long getSizeBytes() { return size; }

    public String getMd5Hash() { return md5Hash; }

    public String getCacheControl() { return cacheControl; }

    public String getContentDisposition() { return contentDisposition; }

    public String getContentEncoding() { return contentEncoding; }

    public String getContentLanguage() { return contentLanguage; }

    public StorageReference getReference() { return reference; }

    public static class Builder {
        private final StorageMetadata m;

        public Builder() { m = new StorageMetadata(); }

        public Builder(StorageMetadata original) { m = original.copy(); }

        public Builder setContentType(String contentType) { m.contentType = contentType; return this; }

        public Builder setCacheControl(String v) { m.cacheControl = v; return this; }

        public Builder setContentDisposition(String v) { m.contentDisposition = v; return this; }

        public Builder setContentEncoding(String v) { m.contentEncoding = v; return this; }

        public Builder setContentLanguage(String v) { m.contentLanguage = v; return this; }

        public Builder setCustomMetadata(String key, String value) { m.custom.put(key, value); return this; }

        public StorageMetadata build() { return m.copy(); }
    }
}
