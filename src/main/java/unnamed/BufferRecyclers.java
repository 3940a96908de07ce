package unnamed;

/**
 * Holds the optionally tracked instance and two per-thread slots.
 */
public abstract class BufferRecyclers
{
    /**
     * Non-null only when the system property is exactly "true"; otherwise it stays null.
     */
    final public static d32 a = "true".equals(System.getProperty("com.fasterxml.jackson.core.util.BufferRecyclers.trackReusableBuffers")) ?
            t94.a : null;
    
    final public static ThreadLocal b = new ThreadLocal();

    final public static ThreadLocal c = new ThreadLocal();
}
