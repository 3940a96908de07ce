/*
 * Abstract EventSink that fetches its target from getDelegate() on every call and forwards
 * logging, flushing, closing, raw writes and events to it. close, writeRaw and toString are final,
 * so subclasses can decorate log, flush and onEvent but not the others.
 */
package unnamed;

public abstract class ForwardingWrapper extends EventSink {

  /** Returns the object all calls are forwarded to. */
  public abstract EventSink getDelegate();

  /* Delegating wrappers. */

  @Override public void log(String msg, Throwable th) { getDelegate().log(msg, th); }

  @Override public void flush() { getDelegate().flush(); }

  /**
   * Final, so a subclass cannot add cleanup of its own here; the close always goes straight to the
   * delegate.
   */
  @Override public final void close() { getDelegate().close(); }

  @Override public final void writeRaw(com.google.protobuf.g dataPoint) { getDelegate().writeRaw(dataPoint); }

  @Override public void onEvent(EventData event, EventMetadata metadata) { getDelegate().onEvent(event, metadata); }

  @Override public final String toString() {
    // The text shows this object's tag with the current delegate under the name "delegate".
    DebugStringBuilder helper = ConcurrencyUtils.tagOf(this);
    helper.add(getDelegate(), "delegate");
    return helper.toString();
  }
}
