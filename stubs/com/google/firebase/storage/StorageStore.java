// Stand-in internals (firebase-storage is not served here): the in-process backend store behind the stand-in classes of com.google.firebase.storage.
package com.google.firebase.storage;

import java.util.TreeMap;

/** Stand-in internals: the files of the in-process Storage bucket of one run, by path. */
final class StorageStore {
    private StorageStore() {}

    static final class Blob {
        final byte[] bytes;
        final StorageMetadata metadata;

        Blob(byte[] bytes, StorageMetadata metadata) {
            this.bytes = bytes;
            this.metadata = metadata;
        }
    }

    static final TreeMap<String, Blob> files = new TreeMap<>();
    private static long generation;

    static synchronized void reset() { files.clear(); }

    static synchronized Blob get(String path) { return files.get(path); }

    static synchronized StorageMetadata put(StorageReference ref, byte[] bytes, StorageMetadata given) {
        Blob old = files.get(ref.key());
        StorageMetadata m = given != null ? given.copy() : old != null ? old.metadata.copy() : new StorageMetadata();
        if (given != null && old != null) for (String k : old.metadata.custom.keySet()) m.custom.putIfAbsent(k, old.metadata.custom.get(k));
        long now = System.currentTimeMillis();
        m.path = ref.key();
        m.bucket = ref.getBucket();
        m.size = bytes.length;
        m.created = old != null ? old.metadata.created : now;
        m.updated = now;
        m.generation = ++generation;
        m.reference = ref;
        try {
            m.md5Hash = android.util.Base64.encodeToString(java.security.MessageDigest.getInstance("MD5").digest(bytes), android.util.Base64.NO_WRAP);
        } catch (java.security.NoSuchAlgorithmException e) {
            m.md5Hash = null;
        }
        if (m.contentType == null) m.contentType = guessType(ref.getName());
        files.put(ref.key(), new Blob(bytes.clone(), m));
        return m.copy();
    }

    static synchronized boolean delete(String path) { return files.remove(path) != null; }

    private static String guessType(String name) {
        String n = name.toLowerCase(java.util.Locale.ROOT);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".ts")) return "video/mp2t";
        if (n.endsWith(".txt") || n.endsWith(".log")) return "text/plain";
        if (n.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }
}
