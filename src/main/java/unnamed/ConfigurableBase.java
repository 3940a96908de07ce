/*
 * Declares an abstract subtype of AbstractMediaSource with no members of its own.
 */
package unnamed;

public abstract class ConfigurableBase extends AbstractMediaSource {

}
