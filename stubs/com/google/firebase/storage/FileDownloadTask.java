// Stand-in for com.google.firebase.storage.FileDownloadTask (firebase-storage is not served here).
package com.google.firebase.storage;

import java.io.OutputStream;

/** Stand-in for com.google.firebase.storage.FileDownloadTask: copies a stored file to a local file. */
public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    interface Sink {
        OutputStream open() throws Exception;
    }

    private final StorageReference ref;
    private final Sink sink;

    FileDownloadTask(StorageReference ref, Sink sink) {
        this.ref = ref;
        this.sink = sink;
    }

    @Override
    StorageReference getStorage() { return ref; }

    @Override
    TaskSnapshot run() {
        StorageStore.Blob blob = StorageStore.get(ref.key());
        if (blob == null) return new TaskSnapshot(StorageException.notFound(), 0);
        try (OutputStream out = sink.open()) {
            // The whole stored file is written in a single call, where the library copies it to
            // the destination in chunks as they arrive.
            out.write(blob.bytes);
        } catch (Exception e) {
            return new TaskSnapshot(StorageException.unknown(e), 0);
        }
        return new TaskSnapshot(null, blob.bytes.length);
    }

    public class TaskSnapshot extends StorageTask<FileDownloadTask.TaskSnapshot>.SnapshotBase {
        private final long bytes;

        TaskSnapshot(Exception error, long bytes) {
            super(error);
            this.bytes = bytes;
        }

        public long getBytesTransferred() { return bytes; }

        public long getTotalByteCount() { return bytes; }
    }
}
