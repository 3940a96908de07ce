package unnamed;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface with one remote call, dispatch, taking a string, a Bundle and a callback.
 */
public interface RemoteService2 extends IInterface {

  void dispatch(String s, Bundle bundle, RemoteCallback l)
      throws RemoteException;

}
