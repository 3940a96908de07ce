// Stand-in for com.google.firebase.storage.StorageReference (firebase-storage is not served here).
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Stand-in for com.google.firebase.storage.StorageReference: a path in the in-process bucket. */
public class StorageReference implements Comparable<StorageReference> {
    private final FirebaseStorage storage;
    private final String path; // no leading or trailing slash; "" = root

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = normalize(path);
    }

    static String normalize(String p) {
        StringBuilder sb = new StringBuilder();
        for (String s : (p == null ? "" : p).split("/")) {
            if (s.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(s);
        }
        return sb.toString();
    }

    public StorageReference child(String pathString) {
        if (pathString == null || pathString.isEmpty()) throw new IllegalArgumentException("childName cannot be null or empty");
        return new StorageReference(storage, path + "/" + pathString);
    }

    public StorageReference getParent() {
        if (path.isEmpty()) return null;
        int i = path.lastIndexOf('/');
        return new StorageReference(storage, i < 0 ? "" : path.substring(0, i));
    }

    public StorageReference getRoot() { return new StorageReference(storage, ""); }

    public String getName() { return path.substring(path.lastIndexOf('/') + 1); }

    public String getPath() { return "/" + path; }

    public String getBucket() { return storage.bucket; }

    public FirebaseStorage getStorage() { return storage; }

    String key() { return path; }

    // ------------------------------------------------------------------ upload

    public UploadTask putBytes(byte[] bytes) { return putBytes(bytes, null); }

    public UploadTask putBytes(byte[] bytes, StorageMetadata metadata) {
        byte[] copy = bytes.clone();
        return (UploadTask) new UploadTask(this, () -> copy, metadata).start();
    }

    public UploadTask putFile(Uri uri) { return putFile(uri, null); }

    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        return (UploadTask) new UploadTask(this, () -> UploadTask.readAll(open(uri)), metadata).start();
    }

    /**
     * The existing session URI is ignored and the whole file is uploaded again, where the library
     * resumes the upload from that session.
     */
    public UploadTask putFile(Uri uri, StorageMetadata metadata, Uri existingUploadUri) { return putFile(uri, metadata); }

    public UploadTask putStream(InputStream stream) { return putStream(stream, null); }

    public UploadTask putStream(InputStream stream, StorageMetadata metadata) {
        return (UploadTask) new UploadTask(this, () -> UploadTask.readAll(stream), metadata).start();
    }

    private static InputStream open(Uri uri) throws Exception {
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) return new java.io.FileInputStream(uri.getPath());
        android.content.Context c = com.google.firebase.FirebaseApp.getInstance().getApplicationContext();
        return c.getContentResolver().openInputStream(uri);
    }

    // ------------------------------------------------------------------ download

    public FileDownloadTask getFile(File destinationFile) {
        return (FileDownloadTask) new FileDownloadTask(this, () -> new FileOutputStream(destinationFile)).start();
    }

    public FileDownloadTask getFile(Uri destinationUri) {
        return (FileDownloadTask) new FileDownloadTask(this, () -> {
            if ("file".equals(destinationUri.getScheme())) return new FileOutputStream(destinationUri.getPath());
            return com.google.firebase.FirebaseApp.getInstance().getApplicationContext().getContentResolver().openOutputStream(destinationUri);
        }).start();
    }

    public StreamDownloadTask getStream() { return getStream(null); }

    public StreamDownloadTask getStream(StreamDownloadTask.StreamProcessor processor) {
        return (StreamDownloadTask) new StreamDownloadTask(this, processor).start();
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        StorageStore.Blob blob = StorageStore.get(path);
        if (blob == null) return Tasks.forException(StorageException.notFound());
        if (blob.bytes.length > maxDownloadSizeBytes)
            return Tasks.forException(StorageException.unknown(new IndexOutOfBoundsException("the maximum allowed buffer size was exceeded.")));
        return Tasks.forResult(blob.bytes.clone());
    }

    /** Download URL of the stored file (the stand-in's files are served by no host; the URL names the object). */
    public Task<Uri> getDownloadUrl() {
        StorageStore.Blob blob = StorageStore.get(path);
        if (blob == null) return Tasks.forException(StorageException.notFound());
        return Tasks.forResult(Uri.parse("https://firebasestorage.googleapis.com/v0/b/" + storage.bucket + "/o/"
                + Uri.encode(path) + "?alt=media&token=" + blob.metadata.generation));
    }

    public Task<StorageMetadata> getMetadata() {
        StorageStore.Blob blob = StorageStore.get(path);
        return blob == null ? Tasks.forException(StorageException.notFound()) : Tasks.forResult(blob.metadata.copy());
    }

    public Task<StorageMetadata> updateMetadata(StorageMetadata metadata) {
        StorageStore.Blob blob = StorageStore.get(path);
        if (blob == null) return Tasks.forException(StorageException.notFound());
        // The stored metadata is rebuilt from the given one rather than patched, where the library
        // changes only the fields that were set. Content type, cache control, disposition,
        // encoding and language left unset there become null. An unset content type is guessed
        // from the name again, custom keys are merged and the generation advances.
        return Tasks.forResult(StorageStore.put(this, blob.bytes, metadata));
    }

    public Task<Void> delete() {
        return StorageStore.delete(path) ? Tasks.forResult(null) : Tasks.forException(StorageException.notFound());
    }

    // ------------------------------------------------------------------ list

    public Task<ListResult> listAll() { return Tasks.forResult(listPage(Integer.MAX_VALUE, null)); }

    public Task<ListResult> list(int maxResults) { return list(maxResults, null); }

    public Task<ListResult> list(int maxResults, String pageToken) {
        if (maxResults <= 0 || maxResults > 1000) throw new IllegalArgumentException("maxResults must be greater than zero and at most 1000");
        return Tasks.forResult(listPage(maxResults, pageToken));
    }

    /** Direct items and prefixes ("folders") under this path, in name order; the page token is the last name given. */
    private ListResult listPage(int max, String pageToken) {
        String prefix = path.isEmpty() ? "" : path + "/";
        Set<String> prefixes = new LinkedHashSet<>();
        List<String> items = new ArrayList<>();
        List<String> names = new ArrayList<>();
        synchronized (StorageStore.class) {
            for (String p : StorageStore.files.keySet()) {
                if (!p.startsWith(prefix)) continue;
                String rest = p.substring(prefix.length());
                int slash = rest.indexOf('/');
                String name = slash < 0 ? rest : rest.substring(0, slash);
                if (slash >= 0) { if (prefixes.add(name)) names.add(name); }
                else { items.add(name); names.add(name); }
            }
        }
        java.util.Collections.sort(names);
        List<StorageReference> outPrefixes = new ArrayList<>(), outItems = new ArrayList<>();
        String last = null;
        int count = 0;
        for (String n : names) {
            if (pageToken != null && n.compareTo(pageToken) <= 0) continue;
            if (count == max) return new ListResult(outPrefixes, outItems, last);
            if (prefixes.contains(n) && !outPrefixes.contains(child(n))) outPrefixes.add(child(n));
            if (items.contains(n)) outItems.add(child(n));
            last = n;
            count++;
        }
        return new ListResult(outPrefixes, outItems, null);
    }

    /**
     * Always empty here, where the library lists the uploads under this reference that are still
     * in progress.
     */
    public List<UploadTask> getActiveUploadTasks() { return new ArrayList<>(); }

    /**
     * Always empty here as well, where the library lists the unfinished downloads.
     */
    public List<FileDownloadTask> getActiveDownloadTasks() { return new ArrayList<>(); }

    @Override
    public int compareTo(StorageReference other) { return path.compareTo(other.path); }

    @Override
    public boolean equals(Object o) { return o instanceof StorageReference && ((StorageReference) o).path.equals(path); }

    @Override
    public int hashCode() { return path.hashCode(); }

    @Override
    public String toString() { return "gs://" + storage.bucket + "/" + path; }
}
