/*
 * Shares one static ByteResult named after this class, plus a settable delegate.
 */
package unnamed;

public final class LoggerHolder {
    public static final ByteResult logger = new ByteResult(LoggerHolder.class.getSimpleName());
    public LoggerDelegate delegate;
}
