/*
 * Two-argument function type: takes a value and signature, returns an object.
 */
package unnamed;

public interface BinaryInvoker extends FunctionBase {

  Object invoke(Object value, Object signature);
}
