/*
 * Media data source that reads from a SeekableStream and tracks the read position, so it seeks
 * only when a read asks for a different position. getSize reports -1 and close does nothing. An
 * I/O failure or an end-of-stream read sets the position to -1 and returns -1.
 */
package unnamed;

import android.media.MediaDataSource;

import java.io.IOException;
import java.io.InputStream;

public final class InputStreamMediaSource extends MediaDataSource {
	public final SeekableStream stream;
	public long position;

	public InputStreamMediaSource(SeekableStream stream) {
		this.stream = stream;
	}

	@Override
	public final void close() {
	}

	@Override
	public final long getSize() {
		return -1L;
	}

	@Override
	public final int readAt(long position, byte[] buffer, int offset, int size) {
		InputStream clientInputStream = this.stream.inputStream;
		if (size == 0) {
			return 0;
		} else {
			try {
				if (position < 0L) {
					return -1;
				}

				long s = this.position;
				if (s != position) {
					// A forward jump past the bytes currently available counts as end of data: at
					// position 100 with 50 available, a read at 150 returns -1.
					if (s >= 0L && position >= s + (long)clientInputStream.available()) {
						return -1;
					}

					this.stream.seek(position);
					this.position = position;
				}

				// Each read asks for at most available() bytes, so it can return fewer than size.
				int read = this.stream.read(buffer, offset, size > clientInputStream.available() ? clientInputStream.available() : size);
				if (read >= 0) {
					this.position += (long)read;
					return read;
				}
			} catch (IOException e) {
			}

			this.position = -1L;
			return -1;
		}
	}
}
