/*
 * Handles a socket connection's open or close event on whatever thread runs it. Action 0 treats
 * the connection as opened and any other action as closed, and both read the connection from
 * socketHolder.target.
 */
package unnamed;

public final class WebSocketTask implements Runnable {
    public final int action;
    public final TaskAction socketHolder;

    public WebSocketTask(TaskAction socketHolder, int i) {
        this.action = i;
        this.socketHolder = socketHolder;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                SocketConnection connection = (SocketConnection) this.socketHolder.target;
                // The connect timeout is cancelled before opened is set and afterOpen runs.
                connection.connectTimeout.cancel(false);
                SocketConnection openedConnection = (SocketConnection) this.socketHolder.target;
                openedConnection.opened = true;
                if (openedConnection.logger.isDebugEnabled()) {
                    openedConnection.logger.log(null, "websocket opened");
                }
                openedConnection.afterOpen();
                return;
            default:
                SocketConnection closedConnection = (SocketConnection) this.socketHolder.target;
                if (closedConnection.logger.isDebugEnabled()) {
                    closedConnection.logger.log(null, "closed");
                }
                // Close handling is delegated to the static handler after the optional debug log.
                SocketConnection.handleClosed(closedConnection);
                return;
        }
    }
}
