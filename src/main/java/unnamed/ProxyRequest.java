/*
 * Holds an immutable proxied-request description and writes it into a Parcel as numbered fields
 * inside an object header. Reading back is delegated to the IndexedCreator built with 17.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class ProxyRequest extends ParcelableBase {
    public static final Parcelable.Creator<ProxyRequest> CREATOR = new IndexedCreator(17);

    public final int version;
    public final String url;
    public final int method;
    public final long timeoutMillis;
    public final byte[] body;
    public final Bundle extras;

    public ProxyRequest(int version, String url, int method, long timeoutMillis, byte[] body, Bundle extras) {
        this.version = version;
        this.url = url;
        this.method = method;
        this.timeoutMillis = timeoutMillis;
        this.body = body;
        this.extras = extras;
    }

    @Override
    public final String toString() {
        // Body, extras, timeout and version are left out of the text.
        return "ProxyRequest[ url: " + url + ", method: " + method + " ]";
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The returned start position is handed to finishObjectHeader after the last field, so
        // every field write must sit between these two calls.
        int begin = ParcelWriter.beginObjectHeader(20293, out);
        ParcelWriter.writeString(out, 1, url, false);
        // The header declares field 2 with a 4-byte size, and the raw int follows immediately.
        ParcelWriter.writeHeader(out, 2, 4);  // size of int field for method
        out.writeInt(method);

        // A long takes 8 bytes, so this header declares 8.
        ParcelWriter.writeHeader(out, 3, 8);  // size of long field for timeoutMillis
        out.writeLong(timeoutMillis);

        ParcelWriter.writeByteArray(out, 4, body, false);
        ParcelWriter.writeBundle(out, 5, extras, false);
        // Version goes under field 1000, apart from the request fields 1 to 5.
        ParcelWriter.writeHeader(out, 1000, 4);
        out.writeInt(version);

        ParcelWriter.finishObjectHeader(begin, out);
    }
}
