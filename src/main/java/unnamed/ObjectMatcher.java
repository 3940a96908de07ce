/*
 * Predicate over any object; DEFAULT is one shared IndexedMatcher created with 13.
 */
package unnamed;

public interface ObjectMatcher {
    IndexedMatcher DEFAULT = new IndexedMatcher(13);

    boolean matches(Object object);
}
