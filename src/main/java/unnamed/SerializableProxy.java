/*
 * Lightweight serialized form of a persisted entry that holds only two flags and a key/value pair.
 * On deserialization it is turned back into a PersistedEntry, so readers never receive the proxy
 * itself.
 */
package unnamed;

import java.io.ObjectStreamException;
import java.io.Serializable;

import org.json.JSONException;

public final class SerializableProxy implements Serializable {
    public final boolean enabled;
    public final String key;
    public final boolean persistent;
    public final String value;

    public SerializableProxy(boolean enabled, boolean persistent, String key, String value) {
        this.key = key;
        this.value = value;
        this.enabled = enabled;
        this.persistent = persistent;
    }

    // Replaces the proxy with the full entry on deserialization
    private final Object readResolve() throws JSONException, ObjectStreamException {
        // The arguments are passed in the same order as this class's constructor: enabled,
        // persistent, key, value.
        PersistedEntry persistedEntry = new PersistedEntry(this.enabled, this.persistent, this.key, this.value);
        return persistedEntry;
    }
}
