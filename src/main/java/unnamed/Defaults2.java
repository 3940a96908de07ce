/*
 * Holds one process-wide ThreadPool, created once when the class loads.
 */
package unnamed;

public abstract class Defaults2 {

    public static final ThreadPool defaultInstance = new ThreadPool(9);
}
