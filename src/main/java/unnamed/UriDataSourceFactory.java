package unnamed;

import android.net.Uri;

import java.io.IOException;

/**
 * Opens a source for a URI with load options, possibly throwing IOException.
 */
public interface UriDataSourceFactory {
    ArgFunction openSource(Uri uri, LoadOptions loadOptions) throws IOException;
}
