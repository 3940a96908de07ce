// Stand-in for com.google.firebase.storage.StreamDownloadTask (firebase-storage is not served here).
package com.google.firebase.storage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Stand-in for com.google.firebase.storage.StreamDownloadTask: streams a stored file. */
public class StreamDownloadTask extends StorageTask<StreamDownloadTask.TaskSnapshot> {
    public interface StreamProcessor {
        void doInBackground(TaskSnapshot state, InputStream stream) throws IOException;
    }

    private final StorageReference ref;
    private final StreamProcessor processor;

    StreamDownloadTask(StorageReference ref, StreamProcessor processor) {
        this.ref = ref;
        this.processor = processor;
    }

    @Override
    StorageReference getStorage() { return ref; }

    @Override
    TaskSnapshot run() {
        StorageStore.Blob blob = StorageStore.get(ref.key());
        if (blob == null) return new TaskSnapshot(StorageException.notFound(), 0, null);
        // The stored file is served from memory in one piece, where the library reads it from the
        // network as it arrives.
        TaskSnapshot state = new TaskSnapshot(null, blob.bytes.length, new ByteArrayInputStream(blob.bytes));
        if (processor != null) {
            try {
                processor.doInBackground(state, new ByteArrayInputStream(blob.bytes));
            } catch (Exception e) {
                return new TaskSnapshot(StorageException.unknown(e), 0, null);
            }
        }
        return state;
    }

    public class TaskSnapshot extends StorageTask<StreamDownloadTask.TaskSnapshot>.SnapshotBase {
        private final long bytes;
        private final InputStream stream;

        TaskSnapshot(Exception error, long bytes, InputStream stream) {
            super(error);
            this.bytes = bytes;
            this.stream = stream;
        }

        public long getBytesTransferred() { return bytes; }

        public long getTotalByteCount() { return bytes; }

        public InputStream getStream() { return stream; }
    }
}
