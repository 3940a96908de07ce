package unnamed;

/**
 * Holds the delegate before a real policy is chosen: errors become TRANSIENT_FAILURE, resolved
 * addresses are rejected, and shutdown does nothing.
 */
public final class GracefulSwitchBalancer extends Transport {
    public final SwitchingBalancer delegate;

    public GracefulSwitchBalancer(SwitchingBalancer delegate) {
        super(0);
        this.delegate = delegate;
    }

    @Override
    public final void handleError(ConnectivityStatus error) {
        BalancerHelper helper = delegate.helper;
        ErrorPicker picker = new ErrorPicker(0, error);
        helper.updateState(ChannelState.TRANSIENT_FAILURE, picker);
    }

    @Override
    public final void handleResolvedAddresses(AddressUpdate addresses) {
        throw new IllegalStateException("GracefulSwitchLoadBalancer must switch to a load balancing policy before handling ResolvedAddresses");
    }

    @Override
    public final void shutdown() {}
}
