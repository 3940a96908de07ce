/*
 * Adds no members of its own and only extends ListenerBase.
 */
package unnamed;

public interface ListenerExtension extends ListenerBase {
}
