/*
 * Pairs a name with a count. It also defines two constant field keys, "0" and "1", which are the
 * numbers 0 and 1 written in base 36.
 */
package unnamed;

public final class EntryId {
    public static final String FIELD_ZERO;
    public static final String FIELD_ONE;
    public final String name;
    public final int count;

    static {
        String deviceInfo = MediaUtil.DEVICE_INFO;
        FIELD_ZERO = Integer.toString(0, 36);
        FIELD_ONE = Integer.toString(1, 36);
    }

    public EntryId(String name, int count) {
        this.name = name;
        this.count = count;
    }
}
