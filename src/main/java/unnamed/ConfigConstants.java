/*
 * Publishes ConfigDefaults.DEFAULT as a shared constant for other code to read.
 */
package unnamed;

public abstract class ConfigConstants {
    public static final ConfigDefaults DEFAULT_VALUE = ConfigDefaults.DEFAULT;

    static {
        int runtime = RuntimeConfig.VALUE;
    }
}
