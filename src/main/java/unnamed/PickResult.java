package unnamed;

import java.util.Arrays;

/**
 * Result of picking a subchannel for an RPC.
 */
public final class PickResult {
  /**
   * A result without a subchannel and with an OK status.
   */
  public static final PickResult NO_RESULT = new PickResult(
      null, null, ConnectivityStatus.OK, false);

  /**
   * The subchannel for this RPC, or {@code null} if none was chosen.
   */
  public final SubchannelRef subchannel;

  /**
   * The stream tracer factory to be used with this call, or {@code null}.
   */
  public final StreamTracerFactory streamTracerFactory;

  /**
   * The status associated with this result.
   */
  public final ConnectivityStatus status;

  /**
   * Set to true if the request should be dropped.
   */
  public final boolean drop;

  /**
   * subchannel and streamTracerFactory may be null. status may not.
   */
  public PickResult(
      SubchannelRef subchannel, StreamTracerFactory streamTracerFactory, ConnectivityStatus status,
      boolean drop) {
    this.subchannel = subchannel;
    this.streamTracerFactory = streamTracerFactory;
    Preconditions4.checkNotNull(status, "status");
    this.status = status;
    this.drop = drop;
  }

  /**
   * Creates a result that fails the RPC with the given status, which must not be OK.
   */
  public static PickResult withError(ConnectivityStatus error) {
    // The status must be non-OK, so an error result never equals NO_RESULT. A null error throws
    // from isOk.
    Preconditions4.checkArgument(!error.isOk(), "error status shouldn't be OK");
    return new PickResult(null, null, error, false);
  }

  /**
   * Creates an {@code PickResult} for a successful pick.
   *
   * @param subchannel the Subchannel for this RPC
   * @param streamTracerFactory the stream tracer factory this RPC should install
   * @return the result
   */
  public static PickResult withSubchannel(
      SubchannelRef subchannel, ChainedInterceptor streamTracerFactory) {
    // Only the subchannel is checked. The tracer factory may be null.
    Preconditions4.checkNotNull(subchannel, "subchannel");
    return new PickResult(
        subchannel, streamTracerFactory, ConnectivityStatus.OK, false);
  }

  @Override
  public boolean equals(Object o) {
    // instanceof also rejects null.
    if (!(o instanceof PickResult)) {
      return false;
    }
    PickResult that = (PickResult) o;
    return Preconditions3.equal(this.subchannel, that.subchannel)
        && Preconditions3.equal(this.status, that.status)
        && Preconditions3.equal(this.streamTracerFactory, that.streamTracerFactory)
        && this.drop == that.drop;
  }

  @Override
  public int hashCode() {
    // Uses the same four fields as equals, so equal results hash alike. drop is boxed into the
    // array.
    return Arrays.hashCode(
        new Object[]{subchannel, status, streamTracerFactory, drop});
  }

  @Override
  public String toString() {
    // The output lists all four fields.
    ToStringBuilder toStringHelper = ConcurrencyUtils.tagOf(this);
    toStringHelper.add(this.subchannel, "subchannel");
    toStringHelper.add(this.streamTracerFactory, "streamTracerFactory");
    toStringHelper.add(this.status, "status");
    toStringHelper.addFlag("drop", this.drop);
    return toStringHelper.toString();
  }
}
