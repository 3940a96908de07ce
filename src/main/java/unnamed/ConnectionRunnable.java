/*
 * Performs one of three actions on a ConnectionAttempt, chosen by type. Type 0 connects after a
 * backoff, type 1 connects only if the attempt is idle, and any other value terminates the
 * attempt.
 */
package unnamed;

public final class ConnectionRunnable implements Runnable {

  public final int type;
  public final ConnectionAttempt target;

  public ConnectionRunnable(ConnectionAttempt attempt, int type) {
    this.type = type;
    this.target = attempt;
  }

  @Override
  public final void run() {
    switch (type) {
      case 0:
        // Clears the pending backoff reference, since this run is that backoff task firing.
        target.backoffTask = null;
        target.logger.log(2, "CONNECTING after backoff");
        ConnectionAttempt.setState(target, ConnectionState.CONNECTING);
        ConnectionAttempt.startConnecting(target);
        return;
      case 1:
        if (target.stateInfo.state == ConnectionState.IDLE) {
          target.logger.log(2, "CONNECTING as requested");
          ConnectionAttempt.setState(target, ConnectionState.CONNECTING);
          ConnectionAttempt.startConnecting(target);
        }
        return;
      default: {
        target.logger.log(2, "Terminated");
        // The attempt is removed from its pool's list and from the id registry, then the pool
        // checks whether it has fully terminated. The listener must be a PoolListener, or the cast
        // throws.
        ConnectionPool pool = ((PoolListener) target.config.listener).pool;
        pool.attempts.remove(target);
        pool.registry.entries.remove(Long.valueOf(target.getId().value));
        ConnectionPool.checkTerminated(pool);
        return;
      }
    }
  }
}
