/*
 * Keeps one process-wide custom tabs client in static fields, created when the service connects.
 * On connection the service is warmed up, ignoring RemoteException. The passed client is stored as
 * the session, and under connectionLock a new session is made from it only if no client exists
 * yet, so later connections keep the first client.
 */
package unnamed;

import android.content.ComponentName;
import android.os.RemoteException;

import java.util.concurrent.locks.ReentrantLock;

public final class CustomTabsConnection extends CustomTabsServiceConnection {

	public static final ReentrantLock connectionLock = new ReentrantLock();

	public static CustomTabsClient customTabsClient;
	public static CustomTabsSession customTabsSession;

	@Override
	public final void onCustomTabsServiceConnected (ComponentName name,
			CustomTabsServiceClient client) {
		warmupServiceForFurtherRequests(client);
		customTabsSession = (CustomTabsSession) client;

		connectionLock.lock();
		if (customTabsClient == null && customTabsSession != null) {
			customTabsClient = customTabsSession.newSession(null);
		}
		connectionLock.unlock();
	}

	@Override
	public final void onServiceDisconnected (ComponentName name) {
	}

	private static void warmupServiceForFurtherRequests (CustomTabsServiceClient client) {
		try {
			((ICustomTabsService) client.service).warmup();
		} catch (RemoteException ignored) {
		}
	}

}
