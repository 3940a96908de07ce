/*
 * Single no-argument callback: an implementer learns only that pings changed and must read the
 * current data itself.
 */
package cz.renrotix.securitycamera.monitor;

public interface PingsUpdateListener {
    void onPingsUpdate();
}
