/*
 * Gives subclasses a toString that serializes the object through ElementWriter into a lenient
 * JsonWriter over a StringWriter, returning the collected text.
 */
package unnamed;

import java.io.IOException;
import java.io.StringWriter;

public abstract class JsonWritable {

    @Override
    public final String toString() {
        try {
            // keeps the IOException handler reachable for the compiler
            if (false) {
                throw (IOException) null;
            }
            StringWriter sw = new StringWriter();
            JsonWriter jw = new JsonWriter(sw);
            jw.lenient = true;
            ElementAdapter adapter = ElementAdapters.element;
            ElementWriter.write(jw, this);
            return sw.toString();
        } catch (IOException e) {
            // Any IOException is handed to ErrorUtils.propagate; null is returned only if that
            // call comes back.
            ErrorUtils.propagate(e);
            return null;
        }
    }
}
