/*
 * Receives bind and unbind callbacks for one connection of a GmsServiceClient, tagged with
 * connectionId. On connect it installs a service broker on the client under the client's broker
 * lock and then posts a binding result. On disconnect it clears the broker under the same lock and
 * sends a message to the client's handler.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;

public final class ServiceConnectionListener implements ServiceConnection {
    public final int connectionId;
    public final GmsServiceClient client;

    public ServiceConnectionListener(GmsServiceClient client, int connectionId) {
        this.client = client;
        this.connectionId = connectionId;
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        GmsServiceClient client = this.client;
        if (iBinder == null) {
            // A null binder is reported as a connection error with a fixed code, and no broker is
            // installed.
            client.reportConnectionError(16);
            return;
        }
        synchronized (client.getServiceBrokerLock()) {
            GmsServiceClient client2 = this.client;
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.IGmsServiceBroker");
            // A broker object from the same process is used directly; otherwise the binder is
            // wrapped in ServiceBrokerProxy for cross-process calls.
            client2.setServiceBroker((queryLocalInterface == null || !(queryLocalInterface instanceof GmsServiceBroker)) ? new ServiceBrokerProxy(iBinder) : (GmsServiceBroker) queryLocalInterface);
        }
        this.client.postServiceBindingResult(0, null, this.connectionId);
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName componentName) {
        GmsServiceClient client = this.client;
        synchronized (client.getServiceBrokerLock()) {
            client.setServiceBroker(null);
        }
        GmsServiceClient client2 = this.client;
        int i = this.connectionId;
        Handler handler = client2.handler;
        // The message carries connectionId as arg1 and 1 as arg2.
        handler.sendMessage(handler.obtainMessage(6, i, 1));
    }
}
