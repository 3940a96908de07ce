/*
 * Declares an abstract class that implements Defaults and adds no members of its own.
 */
package unnamed;

public abstract class AbstractSink implements Defaults {}
