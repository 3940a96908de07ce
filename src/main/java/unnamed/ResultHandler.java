/*
 * Receives either a TaskResponse or an Exception; each method returns a boolean.
 */
package unnamed;

@SuppressWarnings("WeakerAccess")
public interface ResultHandler {

    public boolean handleResult(TaskResponse response);

    public boolean handleException(Exception e);

}
