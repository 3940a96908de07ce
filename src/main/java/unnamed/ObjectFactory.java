/*
 * Builds a fresh SuccessResult from Data.value, read at each call.
 */
package unnamed;

public abstract class ObjectFactory {
    public static SuccessResult create() {
        return new SuccessResult(Data.value);
    }
}
