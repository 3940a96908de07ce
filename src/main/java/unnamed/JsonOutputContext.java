package unnamed;

import com.fasterxml.jackson.core.JsonGenerationException;

/**
 * Mutable context used while writing JSON: keeps the current field name
 * and the position inside the root, an array or an object.
 */
public final class JsonOutputContext extends StreamContext
{
    public final JsonOutputContext parent;

    public JsonOutputContext child;

    public String fieldName;

    /**
     * Flag that indicates whether the most recently added name was
     * already output or not.
     */
    public boolean expectingValue;

    public final DuplicateDetector dupDetector;

    public JsonOutputContext(int type, JsonOutputContext parent,
            DuplicateDetector dups)
    {
        this.type = type;
        this.parent = parent;
        dupDetector = dups;
        index = -1;
    }

    @Override
    public final String getCurrentName() { return fieldName; }

    // type 2 is an object, type 1 an array, anything else the root
    public final int writeFieldName(final String name) throws JsonGenerationException {
 
        if ((type != 2)
                || expectingValue) {
            return 4;
        }
        expectingValue = true;
        fieldName = name;
        // Note: can only prevent problematic duplicates from regular
        // JSON Objects.
        if (dupDetector != null) {
            if (dupDetector.isDuplicate(name)) {
                throw new JsonGenerationException("Duplicate field '"+name+"'", null, null);
            }
        }
        return (index < 0) ? 0 : 1;
    }

    public final int writeValue()
    {
        if (type == 2) { // First, object?
            if (!expectingValue) {
                return 5;
            }
            expectingValue = false;
            index++;
            return 2;
        }
        // Now, then, an array?
        if (type == 1) {
            int ix = index;
            index++;
            return (ix < 0) ? 0 : 1;
        }
        // nope, root context
        index++;
        return (index == 0) ? 0 : 3;
    }
}
