/*
 * Callback with a single method that receives a Response.
 */
package unnamed;

public interface ResultCallback2 {
    void onResult(Response response);
}
