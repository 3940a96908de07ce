/*
 * Runs one connection state change on a ConnectionManager, chosen by the action code given at
 * construction, so that the change can be queued as a Runnable. Actions 0 to 4 reset, restart,
 * reconnect, shut down or stop the owner, and any other code restarts the connection when a holder
 * is present.
 */
package unnamed;

public final class ConnectionStateTask implements Runnable {
    public final int action;
    public final ConnectionManager owner;

    public ConnectionStateTask(ConnectionManager owner, int action) {
        this.action = action;
        this.owner=owner;
    }

    @Override
    public final void run() {
        ConnectionManager owner;
        switch (action) {
            case 0:
                owner=this.owner;
                owner.resetConnection(true);
                break;
            case 1:
                owner=this.owner;
                // A restart is skipped while the owner is terminating or has no holder; the reset
                // with false always comes before the restart.
                if(!owner.terminating.get() && owner.holder != null){
                owner.resetConnection(false);
                ConnectionManager.restartConnection(owner);
                return;
            }
                break;
            case 2:
                owner=this.owner;
                owner.updateState();
                if(owner.callback!=null){
                    owner.callback.getClass();
                }
                
                // The holder is read once into a local, so the null check and the connect call use
                // the same object.
                ConnectionHolder connectionHolder = owner.holder;
                if(null != connectionHolder){
                ((Transport)connectionHolder.connection.transport).connect();
            }
                break;
            case 3:
                owner=this.owner;
                owner.logger.log(2, "Entering SHUTDOWN state");
                owner.stateTracker.setState(ServiceState.SHUTDOWN);
                break;
            case 4:
                owner=this.owner;
                // The stopped flag guards the handler, so repeated stop tasks call handleStopped
                // only the first time.
                if(!owner.stopped){
                owner.stopped = true;
                ConnectionManager.handleStopped(owner);
            }
                break;
            // Every code other than 0 to 4 lands here, including negative ones.
            default:
                owner=this.owner;
                if(owner.holder != null){
                ConnectionManager.restartConnection(owner);
            }
        
        }
    }
}
