/*
 * Final ConfigBase subclass whose one-argument constructor hands an existing ConfigBase to super.
 */
package unnamed;

public final class ConfigCopy extends ConfigBase {

  public ConfigCopy() {}

  public ConfigCopy(ConfigBase settings) {
    super(settings);
  }

}
