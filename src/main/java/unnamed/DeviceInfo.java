/*
 * Gathers device state for the app: network type and online checks, Wi-Fi signal as a 0–1
 * fraction, heap headroom, a server clock offset and a per-user PiP flag in shared preferences.
 * Most helpers are static. The singleton only owns one ConnectivityReceiver, which is created with
 * the first listener and released when the last listener is removed or release is called. The
 * receiver registers a ConnectivityManager callback, keeps the last known online state and
 * notifies its listeners only when that state flips.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import cz.renrotix.securitycamera.common.AppSettings;

public class DeviceInfo {

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile DeviceInfo instance;

    /**
     * Null until the first listener is added, and null again after release or after the last
     * listener is removed.
     */
    private ConnectivityReceiver connectivityReceiver;

    /**
     * Local clock minus server clock, in seconds; it stays 0 until setServerTimestamp runs.
     */
    private static long timeDeltaSecs = 0;

    public enum BatteryState {
        FULL,
        DISCHARGING,
        CHARGING,
        UNKNOWN;
    }

    /**
     * Matches the exact, case-sensitive constant name, so "CHARGING" gives CHARGING while
     * "charging" or any other text falls back to UNKNOWN.
     */
    public static BatteryState getBattScore(String batteryState) {
        try {
            return BatteryState.valueOf(batteryState);
        } catch (IllegalArgumentException e) {
            return BatteryState.UNKNOWN;
        }
    }

    public enum NetworkType {
        WIFI,
        MOBILE,
        OTHER,
        NONE
    }

    /**
     * Reports a transport only for a network that is both internet-capable and validated; anything
     * else, including no active network, gives NONE. Wi-Fi is tested before cellular, so a network
     * carrying both reports WIFI.
     */
    public static NetworkType getConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return NetworkType.NONE;
        }
        NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (nc == null) {
            return NetworkType.NONE;
        }
        if (nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return NetworkType.WIFI;
            }
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return NetworkType.MOBILE;
            }
            return NetworkType.OTHER;
        } else {
            return NetworkType.NONE;
        }
    }

    /**
     * Returns how many more megabytes the heap may still grow by, not free system RAM: max heap
     * minus used heap, each truncated to whole MB first. Example: max 256 MB, total 100 MB and
     * free 40 MB give used 60 MB and a result of 196.
     */
    public static int getFreeRamMB() {
        Runtime rt = Runtime.getRuntime();
        long allocated = rt.totalMemory() - rt.freeMemory();
        long allocated_mb = (allocated / 1024) / 1024;
        long maxMemory = rt.maxMemory();
        long maxMemory_mb = (maxMemory / 1024) / 1024;
        int availible = (int)(maxMemory_mb - allocated_mb);

        Log2.rootTree.d("+++ RAM max: %1$dMB, used: %2$dMB, remaining: %3$dMB", maxMemory_mb, allocated_mb, availible);
        return availible;
    }

    private DeviceInfo() {
    }

    /**
     * Creates the single instance lazily; the second null check inside the lock stops two racing
     * threads from both constructing one.
     */
    public static DeviceInfo getInstance() {
        if (instance == null) {
            synchronized (DeviceInfo.class) {
                if (instance == null) {
                    instance = new DeviceInfo();
                }
            }
        }
        return instance;
    }

    /**
     * The receiver takes the context from the first call only and keeps its application context;
     * later contexts are ignored. Adding a listener that is already present has no effect.
     */
    public void addConnectivityListener(Context context, ConnectivityListener connListener) {
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver(context);
        }
        connectivityReceiver.addConnectivityListener(connListener);
    }

    /**
     * Unregisters the network callback and drops every listener at once, whatever the listener
     * count is.
     */
    public void release() {
        if (connectivityReceiver != null) {
            connectivityReceiver.release();
            connectivityReceiver = null;
        }
    }

    /**
     * Removing the last listener unregisters the callback, so a later add builds a fresh receiver
     * that re-reads the current online state.
     */
    public void removeConnectivityListener(ConnectivityListener connListener) {
        if (connectivityReceiver != null) {
            connectivityReceiver.removeConnectivityListener(connListener);
            if (connectivityReceiver.getListenersCount() == 0) {
                connectivityReceiver.release();
                connectivityReceiver = null;
            }
        }
    }

    /**
     * Bridges ConnectivityManager callbacks to ConnectivityListener objects by turning capability
     * updates and network losses into online/offline transitions.
     */
    public static class ConnectivityReceiver {

        private final Context context;

        private final List<ConnectivityListener> connectivityListeners;

        /**
         * Holds the callback most recently built by either getter; release unregisters this
         * instance.
         */
        private ConnectivityManager.NetworkCallback connectivityManagerCallback;

        private BroadcastReceiver networkReceiver;

        /**
         * The last state passed to listeners. It is seeded from the live state at construction, so
         * a first callback that only confirms that state sends nothing.
         */
        private boolean isOnline;

        private ConnectivityReceiver(Context context) {
            // Keeps the application context, which release uses again to look up
            // ConnectivityManager.
            this.context = context.getApplicationContext();
            this.connectivityListeners = new ArrayList<>();
            ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            isOnline = DeviceInfo.isOnline(cm);

            // From API 24 the default-network callback is used. Older levels register the same
            // kind of callback against a request for cellular, Wi-Fi, Bluetooth and Ethernet
            // transports.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cm.registerDefaultNetworkCallback(getConnectivityMarshmallowManagerCallback());
            } else {
                marshmallowNetworkAvailableRequest(cm);
            }
        }

        private void addConnectivityListener(ConnectivityListener listener) {
            if (!connectivityListeners.contains(listener)) {
                connectivityListeners.add(listener);
            }
        }

        private ConnectivityManager.NetworkCallback getConnectivityLollipopManagerCallback() {
            connectivityManagerCallback = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    onOnlineStateChanged(true);
                }
                @Override public void onLost(Network network) {
                    onOnlineStateChanged(false);
                }
            };
            return connectivityManagerCallback;
        }

        /**
         * Online is reported only from capability updates that show internet plus validated.
         * Updates without both change nothing, and only onLost reports offline.
         */
        private ConnectivityManager.NetworkCallback getConnectivityMarshmallowManagerCallback() {
            connectivityManagerCallback = new ConnectivityManager.NetworkCallback() {
                @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                    boolean hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                    if (hasInternet) {
                        onOnlineStateChanged(true);
                    }
                }

                @Override public void onLost(Network network) {
                    onOnlineStateChanged(false);
                }
            };
            return connectivityManagerCallback;
        }

        private int getListenersCount() {
            return connectivityListeners.size();
        }

        private void lollipopNetworkAvailableRequest(ConnectivityManager cm) {
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH)
                    .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                    .build();
            cm.registerNetworkCallback(request, getConnectivityLollipopManagerCallback());
        }

        private void marshmallowNetworkAvailableRequest(ConnectivityManager cm) {
           NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH)
                .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                .build();
            cm.registerNetworkCallback(request, getConnectivityMarshmallowManagerCallback());
        }

        /**
         * Skips repeats, so listeners hear each flip once; for example, two onCapabilitiesChanged
         * calls with validated internet notify only on the first.
         */
        private void onOnlineStateChanged(boolean online) {
            if (isOnline != online) {
                isOnline = online;
                Log2.rootTree.d("Connectivity changed to %s", online ? "online" : "offline");
                for (ConnectivityListener connectivityListener : connectivityListeners) {
                    connectivityListener.onConnectivityChange(isOnline);
                }
            }
        }

        /**
         * The caller drops its reference right after this call, so each receiver's callback is
         * unregistered once.
         */
        private void release() {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.unregisterNetworkCallback(connectivityManagerCallback);
            connectivityListeners.clear();
        }

        private void removeConnectivityListener(ConnectivityListener listener) {
            connectivityListeners.remove(listener);
        }
    }
    /**
     * Returns the signal level as a fraction from 0 to 1. From API 30 the level is scaled by the
     * platform's own maximum. Before that, RSSI is bucketed into 5 levels (0–4) and divided by 4,
     * so level 3 gives 0.75. With no Wi-Fi manager or no connection info the result is 0.
     */
    public static float getWiFiSignalStrength(Context context) {
        Context appContext = context.getApplicationContext();
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    return (float)wifiManager.calculateSignalLevel(wifiInfo.getRssi()) / wifiManager.getMaxSignalLevel();
                } else {
                    return (float)WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5) / 4;
                }
            }
        }
        return 0;
    }

    /**
     * A missing ConnectivityManager counts as offline.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        return isOnline(cm);
    }

    /**
     * Online means the active network has both the internet and the validated capability; no
     * active network or no capabilities gives false.
     */
    public static boolean isOnline(ConnectivityManager cm) {
        boolean isOnline = false;
        NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (nc != null) {
            isOnline = nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        return isOnline;
    }

    public static long getTimeDeltaSecs() {
        return timeDeltaSecs;
    }

    /**
     * Example: a local clock of 1,000,100 s and a server timestamp of 1,000,000 s store a delta of
     * 100, meaning the device is ahead. The server value must be in seconds.
     */
    public static void setServerTimestamp(long serverTimstamp) {
        timeDeltaSecs = System.currentTimeMillis() / 1000L - serverTimstamp;
        Log2.rootTree.d("Time delta comparing to server is %s seconds", timeDeltaSecs);
    }

    /**
     * Writes the flag under key monRtcCallPip in a preferences file named after the user, so each
     * user keeps a separate value; a null user id stores nothing. apply() writes to disk
     * asynchronously.
     */
    public static void storeIsMonRtcCallInPiP(Context context, String userId, boolean isMonRtcInPip) {
        if (userId == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("monRtcCallPip", isMonRtcInPip);
        editor.apply();
    }

    /**
     * Takes the current user id from AppSettings; if that id is null, nothing is stored.
     */
    public static void storeIsMonRtcCallInPiP(Context context, boolean isMonRtcInPiP) {
        AppSettings appSet = AppSettings.getInstance(context);
        storeIsMonRtcCallInPiP(context, appSet.getUserId(), isMonRtcInPiP);
    }
}
