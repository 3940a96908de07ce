/*
 * Loads one resource through a byte-counting source and hands its URI and opened input to a
 * parser, storing what the parser returns.
 */
package unnamed;

import android.net.Uri;

import java.io.IOException;

public final class DataLoadTask implements Loadable {
    public final long loadId;
    public final CountingSource dataSource;
    public final LoadSpec dataSpec;
    public final UriDataSourceFactory parser;
    public final int priority;

    /**
     * Volatile, so a thread other than the loader sees the parser's output once load finishes.
     */
    public volatile Object result;

    public DataLoadTask(UriSource dataSource2, LoadSpec dataSpec2, UriDataSourceFactory parser2) {
        dataSource = new CountingSource(dataSource2);
        dataSpec = dataSpec2;
        priority = 4;
        parser = parser2;
        // Taken from a shared atomic counter, so each task gets a different id.
        loadId = PreferenceOwner.loadIdCounter.getAndIncrement();
    }

    @Override
    public final void cancelLoad() {
    }

    @Override
    public final void load() throws IOException {
        // Zeroes the byte count so it covers only this attempt.
        dataSource.bytesRead = 0L;
        LoadOptions input = new LoadOptions(dataSource, dataSpec);
        try {
            input.open();
            Uri uri = ((UriSource) dataSource.source).getUri();
            // Throws NullPointerException when the source has no URI.
            uri.getClass();
            result = parser.openSource(uri, input);
        } finally {
            String str = Utils.buildInfo;
            try {
                // Close failures are swallowed, so an exception from open or parsing is the one
                // that propagates.
                input.close();
            } catch (IOException unused) {
            }
        }
    }
}
