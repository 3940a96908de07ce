// Stand-in for com.google.firebase.storage.UploadTask (firebase-storage is not served here).
package com.google.firebase.storage;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Stand-in for com.google.firebase.storage.UploadTask: stores the bytes in the in-process bucket. */
public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    interface Source {
        byte[] read() throws Exception;
    }

    private final StorageReference ref;
    private final Source source;
    private final StorageMetadata metadata;

    UploadTask(StorageReference ref, Source source, StorageMetadata metadata) {
        this.ref = ref;
        this.source = source;
        this.metadata = metadata;
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    @Override
    StorageReference getStorage() { return ref; }

    @Override
    TaskSnapshot run() {
        try {
            byte[] bytes = source.read();
            StorageMetadata stored = StorageStore.put(ref, bytes, metadata);
            return new TaskSnapshot(null, bytes.length, stored);
        } catch (Exception e) {
            return new TaskSnapshot(StorageException.unknown(e), 0, null);
        }
    }

    public class TaskSnapshot extends StorageTask<UploadTask.TaskSnapshot>.SnapshotBase {
        private final long bytes;
        private final StorageMetadata metadata;

        TaskSnapshot(Exception error, long bytes, StorageMetadata metadata) {
            super(error);
            this.bytes = bytes;
            this.metadata = metadata;
        }

        public long getBytesTransferred() { return bytes; }

        public long getTotalByteCount() { return bytes; }

        public StorageMetadata getMetadata() { return metadata; }

        /**
         * Always null here, where the library gives the resumable session's URI once the upload
         * has begun, and putFile can take that URI to resume it.
         */
        public Uri getUploadSessionUri() { return null; }
    }
}
