/*
 * Property reference for the seconds field of Options, which is read directly from the field and
 * boxed as a Long.
 */
package unnamed;

public final class SecondsProperty extends PropertyReference {
    public static final SecondsProperty SECONDS = new SecondsProperty(Options.class, "seconds", "getSeconds()J");

    public SecondsProperty(Class cls, String str, String str2) {
        super(cls, str, str2);
    }

    @Override
    public final Object getValue(Object obj) {
        return Long.valueOf(((Options) obj).seconds);
    }
}
