package unnamed;

import android.os.IBinder;

/**
 * Binder proxy for a remote service interface.
 */
public final class InvalidationServiceProxy extends BaseBinderProxy implements RemoteService {

  /**
   * Remote binder and descriptor go unchanged to the base proxy; this class adds no behaviour.
   */
  public InvalidationServiceProxy(IBinder remote, String interfaceDesc) {
    super(remote, interfaceDesc);
  }
}
