/*
 * Contract for adding and removing listeners for configuration changes.
 */
package unnamed;

public interface ConfigurationChangeRegistry {
    void addOnConfigurationChangedListener(ConfigurationListener listener);
    void removeOnConfigurationChangedListener(ConfigurationListener listener);
}
