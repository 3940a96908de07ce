/*
 * Holds a URI together with a length and an index in final fields.
 */
package unnamed;

import android.net.Uri;

public final class UriEntry
{
    public final Uri uri;
    public final long length;
    public final int index;
    
    public UriEntry(final Uri uri, final long length, final int index) {
        this.uri = uri;
        this.length = length;
        this.index = index;
    }
}
