/*
 * Client-side proxy that forwards a service request across a binder to a remote broker.
 * requestService packs the interface token, the callback binder and the request into a Parcel,
 * makes a blocking call with transaction code 46, and rethrows any exception the remote side wrote
 * into the reply.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;

public final class ServiceBrokerProxy implements ServiceBroker {

    public final IBinder remote;

    public ServiceBrokerProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    public final void requestService(ServiceCallbacks callbacks, ServiceRequest request) {
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.common.internal.IGmsServiceBroker");
                data.writeStrongBinder(callbacks.asBinder());
                // The 1 marks that a non-null request follows, as AIDL-generated proxies do.
                data.writeInt(1);
                ParcelWriter.writeToParcel(request, data, 0);
                this.remote.transact(46, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Throwable thrown) {
            // A RemoteException from transact leaves this method as it is, without being wrapped.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable (including checked ones) without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
