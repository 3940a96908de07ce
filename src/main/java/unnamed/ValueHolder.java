package unnamed;

import java.util.Objects;

public final class ValueHolder {
    public final String text;
    /**
     * Set by the constructor used. The byte-array form leaves text null.
     */
    public final int kind; // 0 = text, 1 = bytes

    public ValueHolder(String text) {
        this.text = text;
        this.kind = 0;
    }

    public ValueHolder(byte[] value) {
        Objects.requireNonNull(value);
        this.text = null;
        this.kind = 1;
    }
}
