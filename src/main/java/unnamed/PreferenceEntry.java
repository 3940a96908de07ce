/*
 * Immutable key and Long value pair with value-based equality and hashing. Both fields must be
 * non-null, because equals and hashCode call methods on them.
 */
package unnamed;

public final class PreferenceEntry {
    public final String key;
    public final Long value;

    public PreferenceEntry(String key, Long value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof PreferenceEntry)) {
            return false;
        }

        PreferenceEntry preferenceEntry2 = (PreferenceEntry) other;
        // Equal only when both key and value match, the same fields hashCode uses, so equal
        // entries hash alike.
        return this.key.equals(preferenceEntry2.key) && this.value.equals(preferenceEntry2.value);
    }

    @Override
    public final int hashCode() {
        // Computes key.hashCode() * 31 + value.hashCode(). For key "a" (97) and value 5L (5), that
        // gives 97 * 31 + 5 = 3012.
        return this.value.hashCode() + (this.key.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Preference(key=" + this.key + ", value=" + this.value + ")";
    }
}
