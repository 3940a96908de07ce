/*
 * Immutable holder for one String, set once in the constructor.
 */
package unnamed;

public class StringHolder {
    private final String value;

    public StringHolder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
