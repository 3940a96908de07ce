/*
 * Concrete BaseKind that adds no members of its own.
 */
package unnamed;

public final class DefaultKind extends BaseKind {
}
