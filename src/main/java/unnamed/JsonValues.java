package unnamed;

import com.google.gson.stream.MalformedJsonException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Utility methods for handling JSON values.
 */
public abstract class JsonValues {
    public static final Logger LOG = Logger.getLogger(JsonValues.class.getName());

    /**
     * Reads the next JSON value from the reader as a Java object.
     *
     * <p>Objects become read-only {@code Map<String, Object>}, arrays become read-only
     * {@code List<Object>}; strings, numbers (as {@code Double}), booleans and null are
     * returned as they are.</p>
     *
     * @param reader the reader to read from
     * @return the read value or structure. Maps and Lists are not mutable.
     * @throws MalformedJsonException if a number is NaN or infinite and the reader is not lenient
     */
    public static Object readValue(JsonTokenReader reader) throws MalformedJsonException {
        // Fails fast when no value remains, so a caller never reads past the end of the enclosing
        // array or object.
        Preconditions4.checkState(reader.hasNext(), "unexpected end of JSON");
        switch (StringUtils2.ordinal(reader.peek())) {
            // Token ordinal 0 is the start of an array; elements are read recursively until the
            // reader reports no further value.
            case 0:
                reader.beginArray();
                {
                    List<Object> list = new ArrayList<>();
                    while (reader.hasNext()) {
                        list.add(readValue(reader));
                    }
                    // After the loop the next token has to be ordinal 2, the end of the array,
                    // before endArray consumes it.
                    Preconditions4.checkState(reader.peek() == 2, "Bad token: " + reader.getPath());
                    reader.endArray();
                    return Collections.unmodifiableList(list);
                }
            case 2:
                reader.beginObject();
                {
                    // LinkedHashMap keeps the members in document order; a repeated name keeps its
                    // last value but its first position.
                    Map<String, Object> map = new LinkedHashMap<>();
                    while (reader.hasNext()) {
                        map.put(reader.nextName(), readValue(reader));
                    }
                    // The closing token for an object must be ordinal 4 before endObject consumes
                    // it.
                    Preconditions4.checkState(reader.peek() == 4, "Bad token: " + reader.getPath());
                    reader.endObject();
                    return Collections.unmodifiableMap(map);
                }
            case 5:
                return reader.nextString();
            case 6:
                {
                    // Reads the number directly from the reader's peek state
                    int peeked = reader.peeked;
                    if (peeked == 0) {
                        peeked = reader.doPeek();
                    }
                    double value;
                    // A number that was already parsed as a long converts to a double without a
                    // string step; very large longs lose precision.
                    if (peeked == 15) {
                        reader.peeked = 0;
                        reader.pathIndices[reader.stackSize - 1]++;
                        value = reader.peekedLong;
                    } else {
                        if (peeked == 16) {
                            // The raw digits are still in the buffer, so they are copied out and
                            // pos is moved past them.
                            reader.peekedString = new String(reader.buffer, reader.pos, reader.peekedNumberLength);
                            reader.pos += reader.peekedNumberLength;
                        } else if (peeked == 8 || peeked == 9) {
                            reader.peekedString = reader.nextQuotedValue(peeked == 8 ? '\'' : '"');
                        } else if (peeked == 10) {
                            reader.peekedString = reader.nextUnquotedValue();
                        } else if (peeked != 11) {
                            // Any other token is reported as an error and null is returned instead
                            // of a number.
                            ErrorReporter2.unexpectedToken(MessageFormatter.tokenName(reader.peek()),
                                    "Expected a double but was ", reader.locationString());
                            return null;
                        }
                        // Marks the string as buffered so the reader state stays consistent if
                        // parsing throws.
                        reader.peeked = 11;
                        value = Double.parseDouble(reader.peekedString);
                        // Lenient readers accept NaN and infinities; strict readers reject them
                        // here, before any state is cleared.
                        if (!reader.lenient && (Double.isNaN(value) || Double.isInfinite(value))) {
                            throw new MalformedJsonException(
                                    "JSON forbids NaN and infinities: " + value + reader.locationString());
                        }
                        reader.peekedString = null;
                        reader.peeked = 0;
                        // Moves the path index past this value, matching what the array or object
                        // branches do through their own calls.
                        reader.pathIndices[reader.stackSize - 1]++;
                    }
                    return value;
                }
            case 7:
                return reader.nextBoolean();
            case 8:
                reader.nextNull();
                return null;
            // Any other token is logged and read as null without consuming it.
            default:
                LogUtil.error("Bad token: " + reader.getPath());
                return null;
        }
    }
}
