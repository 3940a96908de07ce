/*
 * Registers RegisteredBase and RegisteredPeer with DefaultHandler on a new RegistryBuilder once,
 * at class initialization.
 */
package unnamed;

public abstract class RegisteredBase {
    public static final int DEFAULT_VALUE;
    static {
        DEFAULT_VALUE = 0;
        RegistryBuilder builder = new RegistryBuilder();
        builder.register(
                RegisteredBase.class,
                DefaultHandler.INSTANCE);
        builder.register(
                RegisteredPeer.class,
                DefaultHandler.INSTANCE);
    }
}
