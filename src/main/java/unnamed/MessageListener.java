/*
 * Callback that receives one text message per onMessage call.
 */
package unnamed;

public interface MessageListener {
    void onMessage(String message);
}
