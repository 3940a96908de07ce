/*
 * Tracks the nesting of a JSON parse as a chain of contexts, each with a parent, at most one
 * cached child, a position and the current field name. Entering an array or object reuses the
 * cached child and resets it rather than allocating anew, so each depth keeps one context object.
 * When a DuplicateDetector is attached, setting a field name checks it and throws
 * JsonParseException on a repeat.
 */
package unnamed;

import com.fasterxml.jackson.core.JsonParseException;

import java.io.Closeable;

public final class JsonParseContext extends n62 {
    public final JsonParseContext parent;
    public final DuplicateDetector parser;
    public JsonParseContext child;
    public String currentName;
    public int line;
    public int column;

    public JsonParseContext(JsonParseContext parent, DuplicateDetector parser, int type, int line, int column) {
        this.parent = parent;
        this.parser = parser;
        this.a = type;
        this.line = line;
        this.column = column;
        this.b = -1;
    }

    /**
     * Creates the child on first use, giving it a fresh DuplicateDetector over the same source
     * only if this context has one; later calls reset that child in place.
     */
    public final JsonParseContext createChildArrayContext(int line, int column) {
        JsonParseContext ctxt = this.child;
        if (ctxt == null) {
            DuplicateDetector dups = null;
            DuplicateDetector parser = this.parser;
            if (parser != null) {
                dups = new DuplicateDetector((Closeable) parser.source); }
            this.child = ctxt = new JsonParseContext(this, dups, 1, line, column);
            return ctxt;
        } else {
            ctxt.a = 1;
            ctxt.b = -1;
            ctxt.line = line;
            ctxt.column = column;
            // The name and the detector's recorded names are cleared so a reused context does not
            // report names from an earlier array or object as duplicates.
            ctxt.currentName = null;
            DuplicateDetector dups = ctxt.parser;
            if (dups != null) {
                dups.firstName = null;
                dups.secondName = null;
                dups.otherNames = null;
            }
            return ctxt;
        }
    }

    public final JsonParseContext createChildObjectContext(int line, int column) {
        JsonParseContext ctxt = this.child;
        if (ctxt == null) {
            DuplicateDetector dups = null;
            DuplicateDetector parser = this.parser;
            if (parser != null) {
                dups = new DuplicateDetector((Closeable) parser.source); }
            this.child = ctxt = new JsonParseContext(this, dups, 2, line, column);
            return ctxt;
        } else {
            // Same reuse as the array case, but this stores 2 in the inherited field a where
            // arrays store 1.
            ctxt.a = 2;
            ctxt.b = -1;
            ctxt.line = line;
            ctxt.column = column;
            ctxt.currentName = null;
            DuplicateDetector dups = ctxt.parser;
            if (dups != null) {
                dups.firstName = null;
                dups.secondName = null;
                dups.otherNames = null;
            }
            return ctxt;
        }
    }

    @Override
    public final String a() { return this.currentName; }

    /**
     * The name is stored before the check, so it is already current when the duplicate exception
     * is thrown.
     */
    public final void setCurrentName(String name) {
        this.currentName = name;
        DuplicateDetector dups = this.parser;
        if ((dups != null) && dups.isDuplicate(name)) {
            Closeable closeable = (Closeable) dups.source;
            throw sneakyThrow(new JsonParseException(closeable instanceof j62 ? (j62) closeable : null, StringUtil.concat("Duplicate field '", name, "'")));
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
