/*
 * Abstract BaseManager subclass that declares no members of its own.
 */
package unnamed;

public abstract class BaseLogFileManager extends BaseManager {
}
