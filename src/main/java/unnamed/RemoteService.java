/*
 * Binder interface with one remote disconnect call, which may throw RemoteException.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

public interface RemoteService extends IInterface {
    void disconnect() throws RemoteException;
}
