package unnamed;

/**
 * Empty subclass that adds nothing to its base.
 */
public final class PlaceholderSubclass extends PlaceholderBase {
}
