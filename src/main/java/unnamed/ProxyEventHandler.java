/*
 * Handler for ProxyConnection events: one call takes only the connection, the other a message plus
 * two LoudnessHolder objects.
 */
package unnamed;

public interface ProxyEventHandler {
    void onOpen(ProxyConnection connection);
    void onDispatch(ProxyConnection connection, ProxyMessage message, LoudnessHolder response, LoudnessHolder record);
}
