/*
 * Declares one callback that receives the changed data as an untyped Object.
 */
package unnamed;

public interface ValueListener2 {

  public abstract void onChanged(Object data);
}
