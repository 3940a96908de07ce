/*
 * Abstract base for numeric types that adds nothing to java.lang.Number itself.
 */
package unnamed;

public abstract class AbstractNumber extends Number {}
