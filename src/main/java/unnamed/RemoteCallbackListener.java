/*
 * Binder interface with two remote calls, one passing an AdResponseInfoParcel and one with no
 * data. Both may throw RemoteException.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

public interface RemoteCallbackListener extends IInterface {
    abstract void setCallback(AdResponseInfoParcel adResponseInfoParcel) throws RemoteException;

    abstract void onInitialize() throws RemoteException;

}
