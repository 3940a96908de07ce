/*
 * Immutable holder for a single string value, which may be null.
 */
package unnamed;

public final class NamedValue2 {
    public final String value;

    public NamedValue2(String value) {
        this.value = value;
    }
}
