/*
 * Abstract writer that emits a value through a JsonWriter and may throw IOException.
 */
package unnamed;

import java.io.IOException;

public abstract class ProtoWriter {
    public abstract void write(JsonWriter jsonWriter, Object value) throws IOException;
}
