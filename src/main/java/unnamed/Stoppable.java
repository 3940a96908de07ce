/*
 * Declares stop(); its toString() declaration is met by Object's implementation.
 */
package unnamed;

public interface Stoppable {
    void stop();

    public String toString();
}
