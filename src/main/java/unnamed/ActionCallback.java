/*
 * Declares a single callback contract: apply receives a WorkRecord together with a
 * CompletionCallback.
 */
package unnamed;

public interface ActionCallback {

  void apply(WorkRecord record, CompletionCallback callback);

}
