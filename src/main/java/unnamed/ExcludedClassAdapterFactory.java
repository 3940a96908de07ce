/*
 * Adapter factory that singles out local and anonymous non-enum classes. For such a type, create
 * returns an ExcludingAdapter; for any other type it returns null after checking that both stored
 * lists are empty. EMPTY is a shared instance whose two lists are the same empty list. clone makes
 * a shallow copy that shares the lists.
 */
package unnamed;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class ExcludedClassAdapterFactory implements AdapterFactory, Cloneable {
    public static final ExcludedClassAdapterFactory EMPTY;

    static {
        EMPTY = new ExcludedClassAdapterFactory();
        EMPTY.secondary = EMPTY.primary = Collections.emptyList();
    }

    public List primary;
    public List secondary;

    /**
     * Static nested classes are never excluded because of the modifier bit check. An anonymous
     * Runnable returns true, while an enum constant's body class returns false.
     */
    public static boolean isLocalOrAnonymous(Class<?> c) {
        return !Enum.class.isAssignableFrom(c)
                && (c.getModifiers() & 8 /* Modifier.STATIC */) == 0
                && (c.isAnonymousClass() || c.isLocalClass());
    }

    @Override
    public final ValueAdapter create(JsonMapper mapper, TypeDescriptor type) {
        Class<?> rawType = type.rawType;
        boolean skipSerialize = isLocalOrAnonymous(rawType);
        if (!skipSerialize) {
            assertEmpty(true);
        }
        // skipDeserialize always equals skipSerialize, so the second check runs exactly when the
        // first one did.
        boolean skipDeserialize = skipSerialize;
        if (!skipDeserialize) {
            assertEmpty(false);
        }
        if (skipSerialize || skipDeserialize) {
            return new ExcludingAdapter(this, skipSerialize, mapper, type);
        }

        return null; // no exclusion applies to this type
    }

    /**
     * Throws the failure built from the chosen list's first entry if that list is non-empty, and
     * returns normally when it is empty.
     */
    public final void assertEmpty(boolean primary) {
        for (Iterator iterator = primary ? this.primary.iterator() : secondary.iterator(); iterator.hasNext(); ) {
            throw MessageFormatter.nextFailure(iterator);
        }
    }

    @Override
    public final Object clone() {
        try {
            return (ExcludedClassAdapterFactory) super.clone();
        } catch (CloneNotSupportedException e) {
            ErrorUtils.propagate(e);
            return null;
        }
    }
}
