/*
 * Pairs a connectivity state with a status and gives the pair value semantics. withState builds
 * the common pairing with an OK status, while the constructor accepts any state but requires a
 * non-null status.
 */
package unnamed;

public final class ConnectivityStatePair {
    public final ConnectivityState state;
    public final ConnectivityStatus status;

    public ConnectivityStatePair(ConnectivityState connectivityState, ConnectivityStatus status2) {
        this.state = connectivityState;
        Preconditions4.checkNotNull(status2, "status is null");
        this.status = status2;
    }

    public static ConnectivityStatePair withState(ConnectivityState connectivityState) {
        // This shortcut always attaches OK, so TRANSIENT_FAILURE is refused here and must go
        // through the constructor with its own status.
        Preconditions4.checkArgument(connectivityState != ConnectivityState.TRANSIENT_FAILURE, "state is TRANSIENT_ERROR. Use forError() instead");
        return new ConnectivityStatePair(connectivityState, ConnectivityStatus.OK);
    }

    public final boolean equals(Object o) {
        if (!(o instanceof ConnectivityStatePair)) {
            return false;
        }
        ConnectivityStatePair other = (ConnectivityStatePair) o;
        // States compare with equals but statuses by identity, so two distinct status objects make
        // the pairs unequal even when they print alike.
        if (this.state.equals(other.state) && this.status == other.status) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        return this.state.hashCode() ^ this.status.hashCode();
    }

    public final String toString() {
        // With an OK status the text is just the state; otherwise the status follows in
        // parentheses.
        if (this.status.isOk()) {
            return this.state.toString();
        }
        return this.state + "(" + this.status + ")";
    }
}
