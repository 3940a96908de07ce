/*
 * Generic single-method callback that is handed one value of type T.
 */
package unnamed;

public interface Callback<T> {
    void invoke(T t);
}
